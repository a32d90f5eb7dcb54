/*
 * Options bean for opening debug log files. Both flags are false until set, and the setters chain.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

/**
 * How debug log files are opened: as one combined log or each on its own, and whether the
 * unimportant event types are left out while parsing.
 */
public class OpenDebugLogsOptions {

	private boolean openAsOneLog;
	private boolean ignoreUnimportant;

	public boolean isOpenAsOneLog() {
		return openAsOneLog;
	}

	public OpenDebugLogsOptions setOpenAsOneLog(boolean openAsOneLog) {
		this.openAsOneLog = openAsOneLog;
		return this;
	}

	public boolean isIgnoreUnimportant() {
		return ignoreUnimportant;
	}

	public OpenDebugLogsOptions setIgnoreUnimportant(boolean ignoreUnimportant) {
		this.ignoreUnimportant = ignoreUnimportant;
		return this;
	}
}
