/*
 * Holds only the id of the saved dataload a task runs, with a fluent setter; stored as the task's
 * details JSON.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

/**
 * Details of a dataload task: the id of the saved dataload to run.
 */
public class DataloadDetails {

	private String dataloadId;

	public String getDataloadId() {
		return dataloadId;
	}

	public DataloadDetails setDataloadId(String dataloadId) {
		this.dataloadId = dataloadId;
		return this;
	}

}
