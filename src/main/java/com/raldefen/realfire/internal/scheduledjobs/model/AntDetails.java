/*
 * Holds an Ant task's script with a fluent setter; a task of type ant carries this as its details
 * JSON.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

/**
 * Details of an Ant task: the Ant build XML to run.
 */
public class AntDetails {

	private String antScript;

	public String getAntScript() {
		return antScript;
	}

	public AntDetails setAntScript(String antScript) {
		this.antScript = antScript;
		return this;
	}

}
