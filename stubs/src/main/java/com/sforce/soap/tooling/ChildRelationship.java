/*
 * Stand-in for the Salesforce Tooling API client (force-tooling-api; not served by Maven Central):
 * ChildRelationship, read from the SOAP response by element name (see ToolingXml). Only the members this
 * project calls.
 */
package com.sforce.soap.tooling;

public class ChildRelationship extends ToolingType {

	private boolean cascadeDelete;
	private String childSObject;
	private boolean deprecatedAndHidden;
	private String field;
	private String relationshipName;
	private boolean restrictedDelete;

	public boolean getCascadeDelete() {
		return cascadeDelete;
	}

	public String getChildSObject() {
		return childSObject;
	}

	public boolean getDeprecatedAndHidden() {
		return deprecatedAndHidden;
	}

	public String getField() {
		return field;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public boolean getRestrictedDelete() {
		return restrictedDelete;
	}
}
