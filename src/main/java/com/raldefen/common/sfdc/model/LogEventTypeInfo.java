/*
 * Holds four text properties of one debug log event type, set through the constructor or chaining
 * setters, and joins them into a single tooltip line.
 */
package com.raldefen.common.sfdc.model;

/**
 * Reference information of an Apex debug log event type: its log category, the log level at which
 * it is written and what it records.
 */
public class LogEventTypeInfo {
	private String type;
	private String category;
	private String levelLogged;
	private String description;

	public String getType() {
		return type;
	}

	public LogEventTypeInfo setType(String type) {
		this.type = type;
		return this;
	}

	public String getCategory() {
		return category;
	}

	public LogEventTypeInfo setCategory(String category) {
		this.category = category;
		return this;
	}

	public String getLevelLogged() {
		return levelLogged;
	}

	public LogEventTypeInfo setLevelLogged(String levelLogged) {
		this.levelLogged = levelLogged;
		return this;
	}

	public String getDescription() {
		return description;
	}

	public LogEventTypeInfo setDescription(String description) {
		this.description = description;
		return this;
	}
	/**
	 * Leaves every field null, so getTooltipString gives "null (null, null): null" until the
	 * setters fill the fields.
	 */
	public LogEventTypeInfo() {
	}

	public LogEventTypeInfo(String type, String category, String levelLogged, String description) {
		this.type = type;
		this.category = category;
		this.levelLogged = levelLogged;
		this.description = description;
	}

	/** E.g. "USER_DEBUG (Apex Code, DEBUG): Debug statement ...". */
	public String getTooltipString() {
		// A null field appears as "null" in the text, because string concatenation converts it
		// that way.
		return type + " (" + category + ", " + levelLogged + "): " + description;
	}
}
