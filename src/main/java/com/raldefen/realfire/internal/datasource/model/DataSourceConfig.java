/*
 * Mutable description of one data source: its type, a name and a property set. Setters return the
 * same instance so calls can be chained, e.g. new DataSourceConfig().setType(t).setName(n).
 */
package com.raldefen.realfire.internal.datasource.model;

import com.raldefen.common.core.utils.Properties;
import com.raldefen.dataloader.common.model.DataSourceType;

public class DataSourceConfig {
	private DataSourceType type;

	private String name;

	/**
	 * Starts as an empty property set, so getProperties returns non-null until setProperties
	 * replaces it.
	 */
	private Properties<DataSourceConfig> properties = new Properties<>();

	public DataSourceType getType() {
		return type;
	}

	public DataSourceConfig setType(DataSourceType type) {
		this.type = type;
		return this;
	}

	public Properties<DataSourceConfig> getProperties() {
		return properties;
	}

	public DataSourceConfig setProperties(Properties<DataSourceConfig> properties) {
		this.properties = properties;
		return this;
	}

	public String getName() {
		return name;
	}

	public DataSourceConfig setName(String name) {
		this.name = name;
		return this;
	}
}
