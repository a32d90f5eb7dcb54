/*
 * Carries an Apex task's script, the name of the connection to run it on and a debug-log flag,
 * with setters that return this for chaining.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

/**
 * Details of an Apex task: the anonymous Apex to execute, the connection it runs on, and whether its debug log is kept with the run.
 */
public class ApexDetails {

	private String apexScript;
	private String connectionName;
	/**
	 * Primitive, so it is false unless set.
	 */
	private boolean saveDebugLog;

	public String getApexScript() {
		return apexScript;
	}

	public ApexDetails setApexScript(String apexScript) {
		this.apexScript = apexScript;
		return this;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public ApexDetails setConnectionName(String connectionName) {
		this.connectionName = connectionName;
		return this;
	}

	public boolean isSaveDebugLog() {
		return saveDebugLog;
	}

	public ApexDetails setSaveDebugLog(boolean saveDebugLog) {
		this.saveDebugLog = saveDebugLog;
		return this;
	}

}
