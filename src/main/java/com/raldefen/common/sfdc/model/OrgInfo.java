/*
 * Plain holder for an org's identity and settings, filled through chained setters that each return
 * the instance. It does no validation or derivation of its own; every getter returns exactly what
 * was set.
 */
package com.raldefen.common.sfdc.model;

/**
 * Details of the org read from its Organization record; orgType is the edition (OrganizationType,
 * e.g. "Developer Edition").
 */
public class OrgInfo {
	private String id;
	private String name;
	private String instance;
	private String namespace;
	private String defaultLocaleId;
	private String languageLocaleId;
	/**
	 * readonly and sandbox are boxed, so null means the value was never set. Unboxing such a
	 * getter result into a boolean throws a NullPointerException.
	 */
	private Boolean readonly;
	private Boolean sandbox;
	/**
	 * Holds the edition as free text and is unrelated to the OrgType enum used for login.
	 */
	private String orgType;

	public String getId() {
		return id;
	}

	public OrgInfo setId(String id) {
		this.id = id;
		return this;
	}

	public String getName() {
		return name;
	}

	public OrgInfo setName(String name) {
		this.name = name;
		return this;
	}

	public String getInstance() {
		return instance;
	}

	public OrgInfo setInstance(String instance) {
		this.instance = instance;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public OrgInfo setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public String getDefaultLocaleId() {
		return defaultLocaleId;
	}

	public OrgInfo setDefaultLocaleId(String defaultLocaleId) {
		this.defaultLocaleId = defaultLocaleId;
		return this;
	}

	public String getLanguageLocaleId() {
		return languageLocaleId;
	}

	public OrgInfo setLanguageLocaleId(String languageLocaleId) {
		this.languageLocaleId = languageLocaleId;
		return this;
	}

	public Boolean getReadonly() {
		return readonly;
	}

	public OrgInfo setReadonly(Boolean readonly) {
		this.readonly = readonly;
		return this;
	}

	public Boolean getSandbox() {
		return sandbox;
	}

	public OrgInfo setSandbox(Boolean sandbox) {
		this.sandbox = sandbox;
		return this;
	}

	public String getOrgType() {
		return orgType;
	}

	public OrgInfo setOrgType(String orgType) {
		this.orgType = orgType;
		return this;
	}
}
