/*
 * Holds one setup audit history row: who acted, the namespace, action, section, delegate user and
 * time. Each setter returns the same object, so callers can build an entry in one chained
 * expression. The user id is exposed through HasUserId, so code written against that interface can
 * read it from these entries too.
 */
package com.raldefen.realfire.internal.reports.setupaudithistory.model;

import com.raldefen.realfire.internal.reports.loginhistory.HasUserId;

import java.time.ZonedDateTime;

public class SetupAuditHistoryEntry implements HasUserId {
	private String userId;
	private String namespace;
	private String action;
	private String section;
	private String delegateUser;
	private ZonedDateTime time;

	public ZonedDateTime getTime() {
		return time;
	}

	public SetupAuditHistoryEntry setTime(ZonedDateTime time) {
		this.time = time;
		return this;
	}

	public String getNamespace() {
		return namespace;
	}

	public SetupAuditHistoryEntry setNamespace(String namespace) {
		this.namespace = namespace;
		return this;
	}

	public String getAction() {
		return action;
	}

	public SetupAuditHistoryEntry setAction(String action) {
		this.action = action;
		return this;
	}

	public String getSection() {
		return section;
	}

	public SetupAuditHistoryEntry setSection(String section) {
		this.section = section;
		return this;
	}
	public String getDelegateUser() {
		return delegateUser;
	}

	public SetupAuditHistoryEntry setDelegateUser(String delegateUser) {
		this.delegateUser = delegateUser;
		return this;
	}

	/**
	 * Satisfies HasUserId; it returns whatever setUserId last stored, or null if setUserId was
	 * never called.
	 */
	@Override
	public String getUserId() {
		return userId;
	}

	public SetupAuditHistoryEntry setUserId(String userId) {
		this.userId = userId;
		return this;
	}
}
