/*
 * Stand-in for the Salesforce Tooling API client (force-tooling-api; not served by Maven Central):
 * PicklistEntry, read from the SOAP response by element name (see ToolingXml). Only the members this
 * project calls.
 */
package com.sforce.soap.tooling;

public class PicklistEntry extends ToolingType {

	private boolean active;
	private boolean defaultValue;
	private String label;
	private byte[] validFor;
	private String value;

	public boolean getActive() {
		return active;
	}

	public boolean getDefaultValue() {
		return defaultValue;
	}

	public String getLabel() {
		return label;
	}

	public byte[] getValidFor() {
		return validFor;
	}

	public String getValue() {
		return value;
	}
}
