/*
 * Mutable pair of flags with chained setters. Both start false, so a new instance asks for neither
 * emptying the folder nor ignoring warnings.
 */
package com.raldefen.common.sfdc.model;

/**
 * Options of a retrieve into a local folder: whether the folder is emptied first, and whether
 * warnings are ignored.
 */
public class RetrieveOptions {
	private boolean emptyTargetDir;
	private boolean ignoreWarnings;

	public boolean isEmptyTargetDir() {
		return emptyTargetDir;
	}

	public RetrieveOptions setEmptyTargetDir(boolean emptyTargetDir) {
		this.emptyTargetDir = emptyTargetDir;
		return this;
	}

	public boolean isIgnoreWarnings() {
		return ignoreWarnings;
	}

	public RetrieveOptions setIgnoreWarnings(boolean ignoreWarnings) {
		this.ignoreWarnings = ignoreWarnings;
		return this;
	}
}
