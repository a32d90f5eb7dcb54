/*
 * Extends the base log entry with a code unit name, a type and a row count. Its fluent setters
 * return this, so subclasses parsing details can chain them.
 */
package com.raldefen.realfire.internal.debuglogs.model;

public class DebugLogCallStackEntry extends DebugLogEntry {

	private String codeUnitName;
	private CodeUnitType codeUnitType;
	private Integer rows;

	public String getCodeUnitName() {
		return codeUnitName;
	}

	public DebugLogCallStackEntry setCodeUnitName(String codeUnitName) {
		this.codeUnitName = codeUnitName;
		return this;
	}

	public CodeUnitType getCodeUnitType() {
		return codeUnitType;
	}

	public DebugLogCallStackEntry setCodeUnitType(CodeUnitType codeUnitType) {
		this.codeUnitType = codeUnitType;
		return this;
	}

	public Integer getRows() {
		return rows;
	}

	public DebugLogCallStackEntry setRows(Integer rows) {
		this.rows = rows;
		return this;
	}

	/**
	 * Joins type and name, for example Trigger: MyTrigger (Account BeforeInsert). A missing part
	 * prints as null.
	 */
	public String getDisplayName() {
		return codeUnitType + ": " + codeUnitName;
	}

}
