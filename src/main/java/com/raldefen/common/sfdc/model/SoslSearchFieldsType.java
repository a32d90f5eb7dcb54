/*
 * Lists the SOSL field groups; getSoslKeyword turns name_fields into NAME FIELDS.
 */
package com.raldefen.common.sfdc.model;

public enum SoslSearchFieldsType {
	all_fields, name_fields, email_fields, phone_fields;

	/** The SOSL search group of the IN clause, e.g. ALL FIELDS. */
	public String getSoslKeyword() {
		return name().replace('_', ' ').toUpperCase();
	}
}

