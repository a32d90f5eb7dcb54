/*
 * Reads the columns of a ValidationRule row by their exact API field names; getValidationName
 * reads its own column, separate from the name that SfdcRecord provides.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A ValidationRule row of a query; id and name are read through SfdcRecord.
 */
public class ValidationRuleRecord extends SfdcRecord {

	public String getValidationName() {
		return getString("ValidationName");
	}

	public String getNamespace() {
		return getString("NamespacePrefix");
	}

	public Boolean isActive() {
		return getBoolean("Active");
	}

	public String getErrorDisplayField() {
		return getString("ErrorDisplayField");
	}

	public String getErrorMessage() {
		return getString("ErrorMessage");
	}
}
