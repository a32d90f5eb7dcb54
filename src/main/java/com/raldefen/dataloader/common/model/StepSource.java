/*
 * Wraps a source URL and derives its type, name and Url object from it on demand. The derived
 * getters are JSON-ignored, so only the URL and the inherited properties are written out.
 */
package com.raldefen.dataloader.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.utils.Properties;

/**
 * The input or output of a dataload step: its source URL plus the options of that source (soql,
 * sql, api_type, bulk_job_id, write_batch_size ...), which are written as plain JSON properties.
 */
public class StepSource extends Properties<StepSource> {

	private String url;

	public String getUrl() {
		return url;
	}

	public StepSource setUrl(String url) {
		this.url = url;
		return this;
	}

	@JsonIgnore
	public Url getUrlObj() {
		// Builds a new Url on every call with no caching; getName builds one too.
		return url == null ? null : new Url(url);
	}

	/**
	 * The source type named by the URL, null without a URL.
	 */
	@JsonIgnore
	public DataSourceType getType() {
		// "sfdc:prod" gives sfdc, while "ftp:x" gives null, so isSfdc is false for unknown schemes
		// and for a missing URL.
		return DataSourceType.fromUrl(url);
	}

	/**
	 * The connection name or path of the URL, null without a URL.
	 */
	@JsonIgnore
	public String getName() {
		return url == null ? null : getUrlObj().getName();
	}

	@JsonIgnore
	public boolean isSfdc() {
		return getType() == DataSourceType.sfdc;
	}

	@Override
	public String toString() {
		return url + " " + super.toString();
	}
}
