/*
 * One condition of a table filter: a field, an operator that defaults to equals, and a raw value
 * that may hold several alternatives separated by '|'. getValues splits that value on first use
 * and caches the parts until setValue clears the cache.
 */
package com.raldefen.realfire.internal.common.datatable.filter.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.filter.FilterOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DatatableFilterItem {
	private String field;
	private FilterOperator operator = FilterOperator.equals;
	private String value;
	private List<String> values;

	public DatatableFilterItem() {

	}

	public DatatableFilterItem(String field, FilterOperator operator, String value) {
		this.field = field;
		this.operator = operator;
		this.value = value;
	}

	public String getField() {
		return field;
	}

	public DatatableFilterItem setField(String field) {
		this.field = field;
		return this;
	}

	public FilterOperator getOperator() {
		return operator;
	}

	public DatatableFilterItem setOperator(FilterOperator operator) {
		this.operator = operator;
		return this;
	}

	public String getValue() {
		return value;
	}

	public DatatableFilterItem setValue(String value) {
		this.value = value;
		// Clears the cached split so the next getValues call parses the new value.
		values = null;
		return this;
	}

	/**
	 * StringUtils.split drops empty tokens, so "a||b" yields [a, b] and "open|closed" yields
	 * [open, closed]; that list from Arrays.asList is fixed-size, while a value Dtils finds blank
	 * yields an empty ArrayList.
	 */
	public List<String> getValues() {
		if (values == null) {
			if (Dtils.isNotBlank(value)) {
				values = Arrays.asList(StringUtils.split(value, "|"));
			} else {
				values = new ArrayList<>();
			}
		}
		return values;
	}
}
