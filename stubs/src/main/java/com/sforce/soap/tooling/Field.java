/*
 * Stand-in for the Salesforce Tooling API client (force-tooling-api; not served by Maven Central):
 * Field, read from the SOAP response by element name (see ToolingXml). Only the members this
 * project calls.
 * The enumerations of the schema (type, soapType) are kept as their XML text.
 */
package com.sforce.soap.tooling;

/**
 * Boolean properties here have only getX accessors and no setters, whereas the generated client
 * class also offers isX accessors and setters, so code calling those will not compile against this
 * stub.
 */
public class Field extends ToolingType {

	private boolean aggregatable;
	private boolean autoNumber;
	private int byteLength;
	private boolean calculated;
	private boolean cascadeDelete;
	private boolean caseSensitive;
	private String compoundFieldName;
	private String controllerName;
	private boolean createable;
	private boolean custom;
	private Object defaultValue;
	private String defaultValueFormula;
	private boolean defaultedOnCreate;
	private boolean dependentPicklist;
	private boolean deprecatedAndHidden;
	private int digits;
	private boolean displayLocationInDecimal;
	private boolean encrypted;
	private boolean externalId;
	private String extraTypeInfo;
	private boolean filterable;
	private boolean groupable;
	private boolean highScaleNumber;
	private boolean htmlFormatted;
	private boolean idLookup;
	private String inlineHelpText;
	private String label;
	private int length;
	private String mask;
	private String maskType;
	private String name;
	private boolean nameField;
	private boolean namePointing;
	private boolean nillable;
	private boolean permissionable;
	private PicklistEntry[] picklistValues = new PicklistEntry[0];
	private int precision;
	private String referenceTargetField;
	private String[] referenceTo = new String[0];
	private String relationshipName;
	private int relationshipOrder;
	private boolean restrictedDelete;
	private boolean restrictedPicklist;
	private int scale;
	private String soapType;
	private boolean sortable;
	private String type;
	private boolean unique;
	private boolean updateable;
	private boolean writeRequiresMasterRead;

	public boolean getAggregatable() {
		return aggregatable;
	}

	public boolean getAutoNumber() {
		return autoNumber;
	}

	public int getByteLength() {
		return byteLength;
	}

	public boolean getCalculated() {
		return calculated;
	}

	public boolean getCascadeDelete() {
		return cascadeDelete;
	}

	public boolean getCaseSensitive() {
		return caseSensitive;
	}

	public String getCompoundFieldName() {
		return compoundFieldName;
	}

	public String getControllerName() {
		return controllerName;
	}

	public boolean getCreateable() {
		return createable;
	}

	public boolean getCustom() {
		return custom;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public String getDefaultValueFormula() {
		return defaultValueFormula;
	}

	public boolean getDefaultedOnCreate() {
		return defaultedOnCreate;
	}

	public boolean getDependentPicklist() {
		return dependentPicklist;
	}

	public boolean getDeprecatedAndHidden() {
		return deprecatedAndHidden;
	}

	public int getDigits() {
		return digits;
	}

	public boolean getDisplayLocationInDecimal() {
		return displayLocationInDecimal;
	}

	public boolean getEncrypted() {
		return encrypted;
	}

	public boolean getExternalId() {
		return externalId;
	}

	public String getExtraTypeInfo() {
		return extraTypeInfo;
	}

	public boolean getFilterable() {
		return filterable;
	}

	public boolean getGroupable() {
		return groupable;
	}

	public boolean getHighScaleNumber() {
		return highScaleNumber;
	}

	public boolean getHtmlFormatted() {
		return htmlFormatted;
	}

	public boolean getIdLookup() {
		return idLookup;
	}

	public String getInlineHelpText() {
		return inlineHelpText;
	}

	public String getLabel() {
		return label;
	}

	public int getLength() {
		return length;
	}

	public String getMask() {
		return mask;
	}

	public String getMaskType() {
		return maskType;
	}

	public String getName() {
		return name;
	}

	public boolean getNameField() {
		return nameField;
	}

	public boolean getNamePointing() {
		return namePointing;
	}

	public boolean getNillable() {
		return nillable;
	}

	public boolean getPermissionable() {
		return permissionable;
	}

	public PicklistEntry[] getPicklistValues() {
		return picklistValues;
	}

	public int getPrecision() {
		return precision;
	}

	public String getReferenceTargetField() {
		return referenceTargetField;
	}

	public String[] getReferenceTo() {
		return referenceTo;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public int getRelationshipOrder() {
		return relationshipOrder;
	}

	public boolean getRestrictedDelete() {
		return restrictedDelete;
	}

	public boolean getRestrictedPicklist() {
		return restrictedPicklist;
	}

	public int getScale() {
		return scale;
	}

	public String getSoapType() {
		return soapType;
	}

	public boolean getSortable() {
		return sortable;
	}

	/**
	 * Returns the type as a String, where the generated client returns a FieldType enum, so
	 * callers compare the schema's text (the same holds for getSoapType and its SoapType enum).
	 */
	public String getType() {
		return type;
	}

	public boolean getUnique() {
		return unique;
	}

	public boolean getUpdateable() {
		return updateable;
	}

	public boolean getWriteRequiresMasterRead() {
		return writeRequiresMasterRead;
	}
}
