/*
 * Holds a source's type, name and step-source mode; each setter returns this instance so calls can
 * be chained.
 */
package com.raldefen.dataloader.common.model;

import com.raldefen.common.core.utils.Properties;

/**
 * A non-file source named by the steps of a dataload, passed to the dataloader in its run config
 * file with the connection details (session_id, server_url, org_type) as extra properties.
 */
public class DataSource extends Properties<DataSource> {

	/**
	 * All three start null, and nothing here checks that they are set or that they agree with each
	 * other.
	 */
	private DataSourceType type;
	private String name;
	private StepSourceMode mode;

	public DataSourceType getType() {
		return type;
	}

	public DataSource setType(DataSourceType type) {
		this.type = type;
		return this;
	}

	public String getName() {
		return name;
	}

	public DataSource setName(String name) {
		this.name = name;
		return this;
	}

	public StepSourceMode getMode() {
		return mode;
	}

	public DataSource setMode(StepSourceMode mode) {
		this.mode = mode;
		return this;
	}
}
