/*
 * Stand-in for the Salesforce Tooling API client (force-tooling-api; not served by Maven Central):
 * DescribeSObjectResult, read from the SOAP response by element name (see ToolingXml). Only the members this
 * project calls.
 */
package com.sforce.soap.tooling;

/**
 * Boolean properties here have only getX accessors and no setters, whereas the generated client
 * class also offers isX accessors and setters, so code calling those will not compile against this
 * stub.
 */
public class DescribeSObjectResult extends ToolingType {

	private boolean activateable;
	private ChildRelationship[] childRelationships = new ChildRelationship[0];
	private boolean createable;
	private boolean custom;
	private boolean customSetting;
	private boolean deletable;
	private boolean deprecatedAndHidden;
	private boolean feedEnabled;
	private Field[] fields = new Field[0];
	private boolean hasSubtypes;
	private boolean isSubtype;
	private String keyPrefix;
	private String label;
	private String labelPlural;
	private boolean layoutable;
	private boolean listviewable;
	private boolean lookupLayoutable;
	private boolean mergeable;
	private boolean mruEnabled;
	private String name;
	private String networkScopeFieldName;
	private boolean queryable;
	private boolean replicateable;
	private boolean retrieveable;
	private boolean searchLayoutable;
	private boolean searchable;
	private boolean triggerable;
	private boolean undeletable;
	private boolean updateable;

	public boolean getActivateable() {
		return activateable;
	}

	public ChildRelationship[] getChildRelationships() {
		return childRelationships;
	}

	public boolean getCreateable() {
		return createable;
	}

	public boolean getCustom() {
		return custom;
	}

	public boolean getCustomSetting() {
		return customSetting;
	}

	public boolean getDeletable() {
		return deletable;
	}

	public boolean getDeprecatedAndHidden() {
		return deprecatedAndHidden;
	}

	public boolean getFeedEnabled() {
		return feedEnabled;
	}

	public Field[] getFields() {
		return fields;
	}

	public boolean getHasSubtypes() {
		return hasSubtypes;
	}

	public boolean getIsSubtype() {
		return isSubtype;
	}

	public String getKeyPrefix() {
		return keyPrefix;
	}

	public String getLabel() {
		return label;
	}

	public String getLabelPlural() {
		return labelPlural;
	}

	public boolean getLayoutable() {
		return layoutable;
	}

	public boolean getListviewable() {
		return listviewable;
	}

	public boolean getLookupLayoutable() {
		return lookupLayoutable;
	}

	public boolean getMergeable() {
		return mergeable;
	}

	public boolean getMruEnabled() {
		return mruEnabled;
	}

	public String getName() {
		return name;
	}

	public String getNetworkScopeFieldName() {
		return networkScopeFieldName;
	}

	public boolean getQueryable() {
		return queryable;
	}

	public boolean getReplicateable() {
		return replicateable;
	}

	public boolean getRetrieveable() {
		return retrieveable;
	}

	public boolean getSearchLayoutable() {
		return searchLayoutable;
	}

	public boolean getSearchable() {
		return searchable;
	}

	public boolean getTriggerable() {
		return triggerable;
	}

	public boolean getUndeletable() {
		return undeletable;
	}

	public boolean getUpdateable() {
		return updateable;
	}
}
