/*
 * Fixed table of metadata per setup entity type, read only through getters. Each constant carries
 * singular and plural display labels, the column names of its name, namespace and label, and a
 * page section name.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

/**
 * Setup entities whose access is granted through SetupEntityAccess. The constant name is the
 * sObject name and the SetupEntityType value; the fields name the columns read for each entity.
 */
public enum SetupEntityType {
	/**
	 * A null namespaceField or labelField means the entity has no such column, so those getters
	 * can return null. For example, ConnectedApplication and Network have neither.
	 */
	ApexClass("Apex Class", "Apex Classes", "Name", "NamespacePrefix", null, "ApexClassAccess"),
	ApexPage("Visualforce Page", "Visualforce Pages", "Name", "NamespacePrefix", "MasterLabel", "ApexPageAccess"),
	ConnectedApplication("Connected App", "Connected Apps", "Name", null, null, "ConnectedAppAccess"),
	/**
	 * DeveloperName is the name column for most constants. ApexClass, ApexPage,
	 * ConnectedApplication and Network use Name instead.
	 */
	CustomPermission("Custom Permission", "Custom Permissions", "DeveloperName", "NamespacePrefix", "MasterLabel", "CustomPermissionAccess"),
	ExternalDataSource("External Data Source", "External Data Sources", "DeveloperName", "NamespacePrefix", "MasterLabel", "ExternalDataSourceAccess"),
	ExternalSocialAccount("Social Account", "Social Accounts", "DeveloperName", null, "MasterLabel", "ExternalSocialAccountAccess"),
	NamedCredential("Named Credential", "Named Credentials", "DeveloperName", "NamespacePrefix", "MasterLabel", "NamedCredentialAccess"),
	Network("Community", "Communities", "Name", null, null, "NetworkAccess");

	private final String label;
	private final String pluralLabel;
	private final String nameField;
	private final String namespaceField;
	private final String labelField;
	/**
	 * Each value ends in "Access", e.g. ApexClass gives "ApexClassAccess".
	 */
	private final String sfdcUIPageName;

	private SetupEntityType(String label, String pluralLabel, String nameField, String namespaceField, String labelField,
			String sfdcUIPageName) {
		this.label = label;
		this.pluralLabel = pluralLabel;
		this.nameField = nameField;
		this.namespaceField = namespaceField;
		this.labelField = labelField;
		this.sfdcUIPageName = sfdcUIPageName;
	}

	public String getLabel() {
		return label;
	}

	public String getPluralLabel() {
		return pluralLabel;
	}

	public String getNameField() {
		return nameField;
	}

	public String getNamespaceField() {
		return namespaceField;
	}

	public String getLabelField() {
		return labelField;
	}

	/**
	 * Section of the profile/permset page in the Salesforce UI, sent as the "s" parameter.
	 */
	public String getSfdcUIPageName() {
		return sfdcUIPageName;
	}
}
