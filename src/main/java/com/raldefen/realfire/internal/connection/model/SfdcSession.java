/*
 * Mutable record of one login, set field by field through chained setters. The endpoint fields
 * give the API clients an address for each kind of call, and the user and org fields describe who
 * logged in. The clients share this one instance, so a new login is applied with setNewSession
 * rather than by replacing the object. Any field added here must also be copied in setNewSession,
 * or it keeps its old value after a re-login.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.sfdc.model.OrgType;

import java.time.ZonedDateTime;

/**
 * A logged-in Salesforce session: the session id, the endpoints of every API for it and the
 * user/org details of the login. serverUrl is the instance base URL (scheme and host, e.g.
 * https://na1.salesforce.com) to which REST paths such as nextRecordsUrl are appended.
 *
 * The API clients keep a reference to this object, so a re-login copies the new session into it
 * (setNewSession) instead of replacing it.
 */
public class SfdcSession {
	/**
	 * Replaced along with all the endpoints when setNewSession takes over a newer session.
	 */
	private String sessionId;
	private String serverUrl;
	/**
	 * One field per API (partner SOAP, Metadata, Tooling SOAP, Apex SOAP, REST and Tooling REST),
	 * so each kind of call has its own endpoint.
	 */
	private String partnerUrl;
	private String metadataUrl;
	private String toolingSoapUrl;
	private String apexUrl;
	private String restUrl;
	private String toolingRestUrl;
	private String instanceId;
	/**
	 * Stored as a double, so it is handled as a number rather than as text.
	 */
	private double version;
	private OrgType orgType;
	/**
	 * Kept with its zone, so the creation moment is exact wherever it is read.
	 */
	private ZonedDateTime createdAt;
	/**
	 * The user and org details of the login are copied again by setNewSession along with the
	 * endpoints.
	 */
	private String userId;
	private String username;
	private String email;
	private String firstName;
	private String lastName;
	private String language;
	private String locale;
	private String orgId;
	private String orgName;
	private String timezoneId;
	private String userType;
	/**
	 * Starts true, so a session counts as having Metadata API access until something sets it
	 * false. setNewSession leaves this flag as it is, so a value set on this object outlives a
	 * re-login.
	 */
	private boolean hasMetadataApiAccess = true;

	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Every setter returns this, so a session can be built in one chain.
	 */
	public SfdcSession setSessionId(String sessionId) {
		this.sessionId = sessionId;
		return this;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public SfdcSession setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
		return this;
	}

	public String getPartnerUrl() {
		return partnerUrl;
	}

	public SfdcSession setPartnerUrl(String partnerUrl) {
		this.partnerUrl = partnerUrl;
		return this;
	}

	public String getMetadataUrl() {
		return metadataUrl;
	}

	public SfdcSession setMetadataUrl(String metadataUrl) {
		this.metadataUrl = metadataUrl;
		return this;
	}

	public String getToolingSoapUrl() {
		return toolingSoapUrl;
	}

	public SfdcSession setToolingSoapUrl(String toolingSoapUrl) {
		this.toolingSoapUrl = toolingSoapUrl;
		return this;
	}

	public String getApexUrl() {
		return apexUrl;
	}

	public SfdcSession setApexUrl(String apexUrl) {
		this.apexUrl = apexUrl;
		return this;
	}

	public String getRestUrl() {
		return restUrl;
	}

	public SfdcSession setRestUrl(String restUrl) {
		this.restUrl = restUrl;
		return this;
	}

	public String getToolingRestUrl() {
		return toolingRestUrl;
	}

	public SfdcSession setToolingRestUrl(String toolingRestUrl) {
		this.toolingRestUrl = toolingRestUrl;
		return this;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public SfdcSession setInstanceId(String instanceId) {
		this.instanceId = instanceId;
		return this;
	}

	public double getVersion() {
		return version;
	}

	public SfdcSession setVersion(double version) {
		this.version = version;
		return this;
	}

	public OrgType getOrgType() {
		return orgType;
	}

	public SfdcSession setOrgType(OrgType orgType) {
		this.orgType = orgType;
		return this;
	}

	public ZonedDateTime getCreatedAt() {
		return createdAt;
	}

	public SfdcSession setCreatedAt(ZonedDateTime createdAt) {
		this.createdAt = createdAt;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public SfdcSession setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public SfdcSession setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getEmail() {
		return email;
	}

	public SfdcSession setEmail(String email) {
		this.email = email;
		return this;
	}

	public String getFirstName() {
		return firstName;
	}

	public SfdcSession setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public String getLastName() {
		return lastName;
	}

	public SfdcSession setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	public String getLanguage() {
		return language;
	}

	public SfdcSession setLanguage(String language) {
		this.language = language;
		return this;
	}

	public String getLocale() {
		return locale;
	}

	public SfdcSession setLocale(String locale) {
		this.locale = locale;
		return this;
	}

	public String getOrgId() {
		return orgId;
	}

	public SfdcSession setOrgId(String orgId) {
		this.orgId = orgId;
		return this;
	}

	public String getOrgName() {
		return orgName;
	}

	public SfdcSession setOrgName(String orgName) {
		this.orgName = orgName;
		return this;
	}

	public String getTimezoneId() {
		return timezoneId;
	}

	public SfdcSession setTimezoneId(String timezoneId) {
		this.timezoneId = timezoneId;
		return this;
	}

	public String getUserType() {
		return userType;
	}

	public SfdcSession setUserType(String userType) {
		this.userType = userType;
		return this;
	}

	public boolean isHasMetadataApiAccess() {
		return hasMetadataApiAccess;
	}

	/**
	 * setNewSession does not copy this flag, so only this setter changes it in the code shown.
	 */
	public SfdcSession setHasMetadataApiAccess(boolean hasMetadataApiAccess) {
		this.hasMetadataApiAccess = hasMetadataApiAccess;
		return this;
	}


	/**
	 * Takes over every value of a newer session of the same connection (after a re-login), so
	 * that the clients holding this object use the new session id and endpoints.
	 */
	public synchronized SfdcSession setNewSession(SfdcSession other) {
		// Synchronized on this object, so two re-logins copying into it run one after the other.
		// The source's fields are read directly without taking its lock. Passing this object
		// itself changes nothing, and a null source fails here.
		this.sessionId = other.sessionId;
		this.serverUrl = other.serverUrl;
		this.partnerUrl = other.partnerUrl;
		this.metadataUrl = other.metadataUrl;
		this.toolingSoapUrl = other.toolingSoapUrl;
		this.apexUrl = other.apexUrl;
		this.restUrl = other.restUrl;
		this.toolingRestUrl = other.toolingRestUrl;
		this.instanceId = other.instanceId;
		this.version = other.version;
		this.orgType = other.orgType;
		this.createdAt = other.createdAt;
		this.userId = other.userId;
		this.username = other.username;
		this.email = other.email;
		this.firstName = other.firstName;
		this.lastName = other.lastName;
		this.language = other.language;
		this.locale = other.locale;
		this.orgId = other.orgId;
		this.orgName = other.orgName;
		this.timezoneId = other.timezoneId;
		this.userType = other.userType;
		// Returns this rather than other, so callers keep working with the shared instance.
		return this;
	}
}
