/*
 * Holds one entry of a Salesforce REST error response as a plain bean whose setters return this,
 * so an entry can be built or filled in one chained expression.
 */
package com.raldefen.common.sfdc.exception;

import java.util.List;

/**
 * One entry of a Salesforce REST error response: [{"message": "...", "errorCode": "...",
 * "fields": [...]}].
 */
public class SfdcError {
	private String message;
	private String errorCode;
	private List<String> fields;

	public String getMessage() {
		return message;
	}

	public SfdcError setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public SfdcError setErrorCode(String errorCode) {
		this.errorCode = errorCode;
		return this;
	}

	public List<String> getFields() {
		return fields;
	}

	public SfdcError setFields(List<String> fields) {
		this.fields = fields;
		return this;
	}
}
