/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.sobject.TraceFlag
 * (force-tooling-api; not served by Maven Central): the writable fields of the TraceFlag object.
 * Field names are the API field names, as they are written into the request.
 */
package com.sforce.soap.tooling.sobject;

import java.util.Calendar;

/**
 * Only the writable fields are kept; read-only ones of the generated class, such as CreatedDate,
 * are absent and dropped on load.
 */
public class TraceFlag extends SObject {

	private String DebugLevelId;
	private Calendar ExpirationDate;
	private String LogType;
	private Calendar StartDate;
	private String TracedEntityId;

	public String getDebugLevelId() {
		return DebugLevelId;
	}

	public void setDebugLevelId(String debugLevelId) {
		this.DebugLevelId = debugLevelId;
	}

	public Calendar getExpirationDate() {
		return ExpirationDate;
	}

	public void setExpirationDate(Calendar expirationDate) {
		this.ExpirationDate = expirationDate;
	}

	public String getLogType() {
		return LogType;
	}

	public void setLogType(String logType) {
		this.LogType = logType;
	}

	public Calendar getStartDate() {
		return StartDate;
	}

	public void setStartDate(Calendar startDate) {
		this.StartDate = startDate;
	}

	public String getTracedEntityId() {
		return TracedEntityId;
	}

	public void setTracedEntityId(String tracedEntityId) {
		this.TracedEntityId = tracedEntityId;
	}
}
