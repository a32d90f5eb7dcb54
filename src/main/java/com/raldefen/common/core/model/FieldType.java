/*
 * Constants map to lower-case codes, and both toString and fromCode use the code rather than the
 * constant name.
 */
package com.raldefen.common.core.model;

/**
 * Data type of a field. The code is the lower case type name used in Salesforce describes and in
 * mapping definitions ("boolean", "int", "datetime" ...).
 */
public enum FieldType {
	string("string"),
	/**
	 * The underscore is needed because boolean, int and double are Java keywords; valueOf still
	 * needs "boolean_", while fromCode and toString use "boolean".
	 */
	boolean_("boolean"),
	int_("int"),
	double_("double"),
	currency("currency"),
	percent("percent"),
	date("date"),
	datetime("datetime"),
	reference("reference"),
	address("address"),
	textarea("textarea"),
	phone("phone"),
	email("email"),
	url("url"),
	picklist("picklist"),
	multipicklist("multipicklist"),
	combobox("combobox");

	private final String code;

	FieldType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The type with the code, ignoring case; null for a null or unknown code.
	 */
	public static FieldType fromCode(String code) {
		// The code is trimmed and compared ignoring case, so " DateTime " gives datetime; the
		// first matching constant wins.
		if (code != null) {
			for (FieldType type : values()) {
				if (type.code.equalsIgnoreCase(code.trim())) {
					return type;
				}
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return code;
	}
}
