/*
 * Mutable holder for one watched run, with setters that return this so an item can be built in one
 * chain. The class only stores the values; it neither counts read errors nor checks that the run
 * belongs to the dataload, which is left to its caller.
 */
package com.raldefen.realfire.internal.dataload.model;

import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;

/**
 * A run watched by the DataloadStatusMonitor: the dataload, the last read state of the run, the DML
 * job the run was started for (null for a plain run) and the number of failed reads in a row.
 */
public class DataloadMonitorItem {

	private Dataload dataload;
	private DataloadRun dataloadRun;
	/**
	 * Null when the run was not started for a DML job.
	 */
	private DmlJob dmlExecution;
	/**
	 * Starts at 0; changed only through setReadErrors, nothing here caps or resets it.
	 */
	private int readErrors;

	public Dataload getDataload() {
		return dataload;
	}

	public DataloadMonitorItem setDataload(Dataload dataload) {
		this.dataload = dataload;
		return this;
	}

	public DataloadRun getDataloadRun() {
		return dataloadRun;
	}

	public DataloadMonitorItem setDataloadRun(DataloadRun dataloadRun) {
		this.dataloadRun = dataloadRun;
		return this;
	}

	public DmlJob getDmlExecution() {
		return dmlExecution;
	}

	public DataloadMonitorItem setDmlExecution(DmlJob dmlExecution) {
		this.dmlExecution = dmlExecution;
		return this;
	}

	public int getReadErrors() {
		return readErrors;
	}

	public DataloadMonitorItem setReadErrors(int readErrors) {
		this.readErrors = readErrors;
		return this;
	}
}
