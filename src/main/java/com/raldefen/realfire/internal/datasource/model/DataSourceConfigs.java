/*
 * Wrapper around a list of data source configurations; getConfigs hands out the held list itself,
 * and setConfigs swaps it and returns this for chaining.
 */
package com.raldefen.realfire.internal.datasource.model;

import java.util.ArrayList;
import java.util.List;

public class DataSourceConfigs {
	private List<DataSourceConfig> configs = new ArrayList<>();

	public List<DataSourceConfig> getConfigs() {
		return configs;
	}

	public DataSourceConfigs setConfigs(List<DataSourceConfig> configs) {
		this.configs = configs;
		return this;
	}
}
