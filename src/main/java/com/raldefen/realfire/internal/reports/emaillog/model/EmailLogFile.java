/*
 * Describes one downloadable log file with fluent setters, plus a derived search key that a filter
 * can match typed text against. Numeric fields are boxed, so a value the listing lacks stays null.
 */
package com.raldefen.realfire.internal.reports.emaillog.model;

import java.time.ZonedDateTime;
import org.apache.commons.lang3.StringUtils;

/**
 * One email log file listed on the org's email log setup page, downloadable by its id.
 */
public class EmailLogFile {
	private String id;
	private String description;
	private Integer fileNum;
	private Long fileLength;
	private Integer recordsCount;
	private String requestedBy;
	private ZonedDateTime requestedAt;

	public String getId() {
		return id;
	}

	public EmailLogFile setId(String id) {
		this.id = id;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public EmailLogFile setDescription(String description) {
		this.description = description;
		return this;
	}

	public Integer getFileNum() {
		return fileNum;
	}

	public EmailLogFile setFileNum(Integer fileNum) {
		this.fileNum = fileNum;
		return this;
	}

	public Long getFileLength() {
		return fileLength;
	}

	public EmailLogFile setFileLength(Long fileLength) {
		this.fileLength = fileLength;
		return this;
	}

	public Integer getRecordsCount() {
		return recordsCount;
	}

	public EmailLogFile setRecordsCount(Integer recordsCount) {
		this.recordsCount = recordsCount;
		return this;
	}

	public String getRequestedBy() {
		return requestedBy;
	}

	public EmailLogFile setRequestedBy(String requestedBy) {
		this.requestedBy = requestedBy;
		return this;
	}

	public ZonedDateTime getRequestedAt() {
		return requestedAt;
	}

	public EmailLogFile setRequestedAt(ZonedDateTime requestedAt) {
		this.requestedAt = requestedAt;
		return this;
	}

	/**
	 * Lower-cased text the view's search matches against: id, description and requester.
	 */
	public String getSearchKey() {
		// defaultString turns each null part into "", so no "null" text enters the key; e.g. id
		// "0AT7", description null and requester "Admin" join to "0AT7  Admin", lowercased to
		// "0at7  admin", with a double space where the empty part sits. Search text must be
		// lowercased too to match.
		return StringUtils.joinWith(" ", StringUtils.defaultString(id), StringUtils.defaultString(description),
				StringUtils.defaultString(requestedBy)).toLowerCase();
	}
}
