/*
 * Holds the URL strings of the "urls" block of an sObject describe, one field per key, read
 * through Jackson with unknown keys skipped. There is no logic: setters return this for chaining,
 * and a key absent from the describe leaves its field null. The strings are stored as given, so
 * callers build any request or link from them themselves.
 */
package com.raldefen.realfire.internal.connection.model.sobject;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "urls" block of an sObject describe.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SobjectUrls {
	/**
	 * URL string under the "sobject" key, not an object name.
	 */
	private String sobject;
	private String describe;
	/**
	 * Stored as the template text from the describe; nothing here fills in any placeholder.
	 */
	private String rowTemplate;
	private String uiDetailTemplate;
	private String uiEditTemplate;
	private String uiNewRecord;
	private String layouts;
	private String compactLayouts;
	private String listviews;
	private String quickActions;
	private String approvalLayouts;
	private String defaultValues;

	public String getSobject() {
		return sobject;
	}

	public SobjectUrls setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public String getDescribe() {
		return describe;
	}

	public SobjectUrls setDescribe(String describe) {
		this.describe = describe;
		return this;
	}

	public String getRowTemplate() {
		return rowTemplate;
	}

	public SobjectUrls setRowTemplate(String rowTemplate) {
		this.rowTemplate = rowTemplate;
		return this;
	}

	public String getUiDetailTemplate() {
		return uiDetailTemplate;
	}

	public SobjectUrls setUiDetailTemplate(String uiDetailTemplate) {
		this.uiDetailTemplate = uiDetailTemplate;
		return this;
	}

	public String getUiEditTemplate() {
		return uiEditTemplate;
	}

	public SobjectUrls setUiEditTemplate(String uiEditTemplate) {
		this.uiEditTemplate = uiEditTemplate;
		return this;
	}

	public String getUiNewRecord() {
		return uiNewRecord;
	}

	public SobjectUrls setUiNewRecord(String uiNewRecord) {
		this.uiNewRecord = uiNewRecord;
		return this;
	}

	public String getLayouts() {
		return layouts;
	}

	public SobjectUrls setLayouts(String layouts) {
		this.layouts = layouts;
		return this;
	}

	public String getCompactLayouts() {
		return compactLayouts;
	}

	public SobjectUrls setCompactLayouts(String compactLayouts) {
		this.compactLayouts = compactLayouts;
		return this;
	}

	public String getListviews() {
		return listviews;
	}

	public SobjectUrls setListviews(String listviews) {
		this.listviews = listviews;
		return this;
	}

	public String getQuickActions() {
		return quickActions;
	}

	public SobjectUrls setQuickActions(String quickActions) {
		this.quickActions = quickActions;
		return this;
	}

	public String getApprovalLayouts() {
		return approvalLayouts;
	}

	public SobjectUrls setApprovalLayouts(String approvalLayouts) {
		this.approvalLayouts = approvalLayouts;
		return this;
	}

	public String getDefaultValues() {
		return defaultValues;
	}

	public SobjectUrls setDefaultValues(String defaultValues) {
		this.defaultValues = defaultValues;
		return this;
	}
}
