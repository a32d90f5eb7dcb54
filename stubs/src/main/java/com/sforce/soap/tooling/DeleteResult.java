/*
 * Stand-in for the Salesforce Tooling API client (force-tooling-api; not served by Maven Central):
 * DeleteResult, read from the SOAP response by element name (see ToolingXml). Only the members this
 * project calls.
 */
package com.sforce.soap.tooling;

public class DeleteResult extends ToolingType {

	private Error[] errors = new Error[0];
	private String id;
	private boolean success;

	public Error[] getErrors() {
		return errors;
	}

	public String getId() {
		return id;
	}

	public boolean getSuccess() {
		return success;
	}

	public boolean isSuccess() {
		return success;
	}
}
