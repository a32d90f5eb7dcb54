/*
 * Pairs each category with a display label and a fixed colour string. The constants are declared
 * in a fixed order, which values() and ordinal follow.
 */
package com.raldefen.realfire.internal.debuglogs.model;

/**
 * The debug log categories a log level is set for. Each event type belongs to one of them, and the
 * colour tints the rows and timeline of that category.
 */
public enum LogCategory {
	APEX_CODE("Apex Code", "#e3f1fd"),
	APEX_PROFILING("Apex Profiling", "#f3e9fb"),
	CALLOUT("Callout", "#fdf0e1"),
	DB("Database", "#e6f7e6"),
	SYSTEM("System", "#f2f2f2"),
	VALIDATION("Validation", "#fff8d6"),
	VISUALFORCE("Visualforce", "#e1f5f7"),
	WORKFLOW("Workflow", "#fbe6ee"),
	WAVE("Wave", "#eeeefb");

	/**
	 * Both are final and set once by the constructor, so the label and colour of a category never
	 * change at run time.
	 */
	private final String label;
	private final String color;

	LogCategory(String label, String color) {
		this.label = label;
		this.color = color;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Colour as "#rrggbb".
	 */
	public String getColor() {
		return color;
	}
}
