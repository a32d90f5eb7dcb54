/*
 * Stand-in for the Salesforce Tooling API client (force-tooling-api; not served by Maven Central):
 * Error, read from the SOAP response by element name (see ToolingXml). Only the members this
 * project calls.
 * The status code (an enumeration in the schema) is kept as its XML text.
 */
package com.sforce.soap.tooling;

public class Error extends ToolingType {

	private String[] fields = new String[0];
	private String message;
	private String statusCode;

	public String[] getFields() {
		return fields;
	}

	public String getMessage() {
		return message;
	}

	public String getStatusCode() {
		return statusCode;
	}
}
