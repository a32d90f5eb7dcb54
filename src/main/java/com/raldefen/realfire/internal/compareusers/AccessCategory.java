/*
 * Defines the compared access kinds, each with a tab label and a search noun, and derives their
 * behavior from the constant itself. That behavior covers whether a kind maps to a
 * SetupEntityType, whether it is a plain assigned/unassigned kind, whether it has a proset source,
 * and which empty access item it creates. Setup entity kinds are matched by constant name, so
 * renaming a constant changes how it behaves.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.compareusers.model.CompareUsersFieldAccessItem;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersObjectAccessItem;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersSetupEntityAccessItem;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersSysPermsAccessItem;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersTabsAccessItem;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

/**
 * The kinds of access compared between users, one tab each in the Compare Users view. The setup
 * entity kinds carry the name of their SetupEntityType.
 */
public enum AccessCategory {
	details("Details", "User Fields"),
	objects("Objects", "Objects"),
	fields("Fields", "Fields"),
	/**
	 * getEntityType pairs these constants with SetupEntityType by name(). A change in case or
	 * spelling makes isSetupEntity and isAssignable return false, while createAccess still returns
	 * a setup entity item through its default branch.
	 */
	ApexClass("Apex Classes", "Apex Classes"),
	ApexPage("Visualforce Pages", "Visualforce Pages"),
	ConnectedApplication("Connected Apps", "Connected Apps"),
	CustomPermission("Custom Permissions", "Custom Permissions"),
	ExternalDataSource("External Data Sources", "External Data Sources"),
	ExternalSocialAccount("Social Accounts", "Social Accounts"),
	NamedCredential("Named Credentials", "Named Credentials"),
	Network("Communities", "Communities"),
	Tabs("Tabs", "Tabs"),
	SystemPerms("System Permissions", "System Permissions");

	private final String label;
	private final String displayName;

	private AccessCategory(String label, String displayName) {
		this.label = label;
		this.displayName = displayName;
	}

	/** Tab title and the plural noun of the view's summary. */
	public String getLabel() {
		return label;
	}

	/** Noun of the search field ("Search ..."). */
	public String getDisplayName() {
		return displayName;
	}

	/** True for the kinds granted through SetupEntityAccess. */
	public boolean isSetupEntity() {
		return getEntityType() != null;
	}

	/** The matching SetupEntityType, or null when this is not a setup entity kind. */
	public SetupEntityType getEntityType() {
		for (SetupEntityType type : SetupEntityType.values()) {
			// A linear scan comparing exact, case-sensitive names, redone on every call;
			// isSetupEntity and isAssignable both run it.
			if (type.name().equals(name()))
				return type;
		}
		return null;
	}

	/** True for kinds that are only assigned or not (codes "A" and "U"). */
	public boolean isAssignable() {
		// SystemPerms always qualifies; any other kind qualifies only through a SetupEntityType of
		// the same name.
		return this == SystemPerms || isSetupEntity();
	}

	/**
	 * True when the access comes from the user's profile and permsets, so the grid can show which
	 * of them give it. User details have no such source.
	 */
	public boolean hasAccessSource() {
		return this != details;
	}

	/**
	 * A new, empty access item of this kind (no access), or null for user details, whose values
	 * are plain field values.
	 */
	public Object createAccess() {
		// Each call returns a new instance, so callers can fill it without sharing state.
		switch (this) {
		case details:
			return null;
		case objects:
			return new CompareUsersObjectAccessItem();
		case fields:
			return new CompareUsersFieldAccessItem();
		case Tabs:
			return new CompareUsersTabsAccessItem();
		case SystemPerms:
			return new CompareUsersSysPermsAccessItem();
		// Every kind not listed above, i.e. the setup entity kinds, gets the setup entity item. A
		// constant added to the enum later also lands here unless it is given its own case.
		default:
			return new CompareUsersSetupEntityAccessItem();
		}
	}
}
