/*
 * Mutable value for one log, with setters that return this. The file path is kept out of JSON and
 * is set only on this machine. getSearchKey joins the text columns for filtering, copy gives an
 * independent duplicate, and equals and hashCode use the id alone, so an org log and its local
 * copy count as the same log.
 */
package com.raldefen.realfire.internal.debuglogs.model;

import java.io.File;
import java.time.ZonedDateTime;

import org.apache.commons.lang3.StringUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * An Apex debug log: an ApexLog record of the org, a log of an Execute Anonymous run, or either of
 * them saved to the local list of the connection (local, with a description).
 */
public class DebugLog {

	private String id;
	private String application;
	/**
	 * Boxed, so a log without a known duration keeps null.
	 */
	private Integer duration;
	private String location;
	private Long logLength;
	private String operation;
	private String request;
	private ZonedDateTime startTime;
	private String status;
	private String userId;
	private String userName;
	private String description;
	private boolean local;
	/**
	 * Not written to JSON, so a log read back from JSON has a null file until setFile is called.
	 */
	@JsonIgnore
	private File file;

	public String getId() {
		return id;
	}

	public DebugLog setId(String id) {
		this.id = id;
		return this;
	}

	public String getApplication() {
		return application;
	}

	public DebugLog setApplication(String application) {
		this.application = application;
		return this;
	}

	/**
	 * Duration in milliseconds.
	 */
	public Integer getDuration() {
		return duration;
	}

	public DebugLog setDuration(Integer duration) {
		this.duration = duration;
		return this;
	}

	public String getLocation() {
		return location;
	}

	public DebugLog setLocation(String location) {
		this.location = location;
		return this;
	}

	/**
	 * Size of the log in bytes.
	 */
	public Long getLogLength() {
		return logLength;
	}

	public DebugLog setLogLength(Long logLength) {
		this.logLength = logLength;
		return this;
	}

	public String getOperation() {
		return operation;
	}

	public DebugLog setOperation(String operation) {
		this.operation = operation;
		return this;
	}

	public String getRequest() {
		return request;
	}

	public DebugLog setRequest(String request) {
		this.request = request;
		return this;
	}

	public ZonedDateTime getStartTime() {
		return startTime;
	}

	public DebugLog setStartTime(ZonedDateTime startTime) {
		this.startTime = startTime;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public DebugLog setStatus(String status) {
		this.status = status;
		return this;
	}

	public String getUserId() {
		return userId;
	}

	public DebugLog setUserId(String userId) {
		this.userId = userId;
		return this;
	}

	public String getUserName() {
		return userName;
	}

	public DebugLog setUserName(String userName) {
		this.userName = userName;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public DebugLog setDescription(String description) {
		this.description = description;
		return this;
	}

	/**
	 * True for a log in the local list of the connection.
	 */
	public boolean isLocal() {
		return local;
	}

	public DebugLog setLocal(boolean local) {
		this.local = local;
		return this;
	}

	/**
	 * The file the log text was written to, when it was cached on this machine.
	 */
	@JsonIgnore
	public File getFile() {
		return file;
	}

	@JsonIgnore
	public DebugLog setFile(File file) {
		this.file = file;
		return this;
	}

	/**
	 * Lowercased text of the shown columns, for the search box.
	 */
	@JsonIgnore
	public String getSearchKey() {
		// defaultString turns every null into "", so no "null" text appears, but empty columns
		// still leave their separator: description "Test", id "X1" and all else null give "test
		// x1" with seven spaces. Start time, duration, length and user id are not included.
		return StringUtils.joinWith(" ", StringUtils.defaultString(description), StringUtils.defaultString(userName),
				StringUtils.defaultString(operation), StringUtils.defaultString(status),
				StringUtils.defaultString(request), StringUtils.defaultString(application),
				StringUtils.defaultString(location), StringUtils.defaultString(id)).toLowerCase();
	}

	/**
	 * Every field is a primitive or an immutable value (String, boxed number, ZonedDateTime,
	 * File), so sharing the references still gives an independent copy; a new field must be added
	 * here too.
	 */
	public DebugLog copy() {
		DebugLog c = new DebugLog();
		c.id = id;
		c.application = application;
		c.duration = duration;
		c.location = location;
		c.logLength = logLength;
		c.operation = operation;
		c.request = request;
		c.startTime = startTime;
		c.status = status;
		c.userId = userId;
		c.userName = userName;
		c.description = description;
		c.local = local;
		c.file = file;
		return c;
	}

	@Override
	public int hashCode() {
		// Matches equals: equal ids give equal hashes, and a null id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	/**
	 * Logs are the same log when their ids are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DebugLog))
			return false;
		DebugLog other = (DebugLog) obj;
		// A null id never equals another log, only the same instance through the check above;
		// local flag, description and file are ignored.
		return id != null && id.equals(other.id);
	}
}
