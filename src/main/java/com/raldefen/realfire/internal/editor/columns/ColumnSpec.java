/*
 * Describes one column of an editing grid: its header, the metadata name it maps to, its cell type
 * and width, and optional rules such as required, maximum length, multiline and a fixed set of
 * choices. The setters return the same instance, so a spec can be built in one chained expression.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.google.common.collect.BiMap;

public class ColumnSpec {
	private String header;
	private String apiName;

	private ColumnType type;
	private Integer maxLength;
	/**
	 * Keys are the stored values and values are the labels shown. Because this is a BiMap, a
	 * chosen label can be mapped back to its stored value, and every label must be distinct.
	 */
	private BiMap<String, String> valueMap;

	/**
	 * The constructor always overwrites this default.
	 */
	private int width = 150;

	private boolean multiline;

	private boolean required;

	private Class enumClass;
	
	private boolean editable = true;
	private boolean exportable = true;
	private boolean visible = true;

	public ColumnSpec(String header, String apiName, ColumnType type, int width, Integer maxLength) {
		this.header = header;
		this.apiName = apiName;
		this.type = type;
		this.width = width;
		this.maxLength = maxLength;
	}

	public String getHeader() {
		return header;
	}

	public ColumnType getType() {
		return type;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public ColumnSpec setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
		return this;
	}

	public BiMap<String, String> getValueMap() {
		return valueMap;
	}

	public ColumnSpec setValueMap(BiMap<String, String> valueMap) {
		this.valueMap = valueMap;
		return this;
	}

	public int getWidth() {
		return width;
	}

	public boolean isMultiline() {
		return multiline;
	}

	public ColumnSpec setMultiline(boolean multiline) {
		this.multiline = multiline;
		return this;
	}

	public boolean isRequired() {
		return required;
	}

	public ColumnSpec setRequired(boolean required) {
		this.required = required;
		return this;
	}

	public String getApiName() {
		return apiName;
	}

	public Class getEnumClass() {
		return enumClass;
	}

	public ColumnSpec setEnumClass(Class enumClass) {
		this.enumClass = enumClass;
		return this;
	}

}
