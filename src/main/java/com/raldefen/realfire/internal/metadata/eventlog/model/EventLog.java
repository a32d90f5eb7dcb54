/*
 * Holds the descriptive fields of one event log as a mutable bean. Every setter returns the same
 * instance, so a caller can fill it in one chained expression such as new
 * EventLog().setId(a).setEventType(b).
 */
package com.raldefen.realfire.internal.metadata.eventlog.model;

import java.time.ZonedDateTime;

public class EventLog {
	private String id;
	private String eventType;
	private String interval;
	/**
	 * Keeps the zone together with the instant, so callers can show or compare the log date
	 * without a separate time zone.
	 */
	private ZonedDateTime logDate;
	private String contentType;
	private String fieldNames;
	private String fieldTypes;
	/**
	 * A primitive int, so an instance that never had setFileSize called reports 0 rather than
	 * null, unlike the String and date fields.
	 */
	private int fileSize;

	public String getId() {
		return id;
	}

	public EventLog setId(String id) {
		this.id = id;
		return this;
	}

	public String getEventType() {
		return eventType;
	}

	public EventLog setEventType(String eventType) {
		this.eventType = eventType;
		return this;
	}

	public String getInterval() {
		return interval;
	}

	public EventLog setInterval(String interval) {
		this.interval = interval;
		return this;
	}

	public ZonedDateTime getLogDate() {
		return logDate;
	}

	public EventLog setLogDate(ZonedDateTime logDate) {
		this.logDate = logDate;
		return this;
	}

	public String getContentType() {
		return contentType;
	}

	public EventLog setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}

	public String getFieldNames() {
		return fieldNames;
	}

	public EventLog setFieldNames(String fieldNames) {
		this.fieldNames = fieldNames;
		return this;
	}

	public String getFieldTypes() {
		return fieldTypes;
	}

	public EventLog setFieldTypes(String fieldTypes) {
		this.fieldTypes = fieldTypes;
		return this;
	}

	public int getFileSize() {
		return fileSize;
	}

	public EventLog setFileSize(int fileSize) {
		this.fileSize = fileSize;
		return this;
	}
}
