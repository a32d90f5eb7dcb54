/*
 * Background job that runs one step of the query held in a SoqlQueryState and hands the outcome to
 * the UI thread. It takes one of three paths: reload a single record by type and id, fetch the
 * next page when a next-page URL is set, or run a fresh query. Each run calls exactly one handler,
 * result or error.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SoqlQueryJob extends Job {
	
	private SoqlQueryState query;
	private Consumer<Exception> errorHandler;
	private Consumer<SoqlQueryState> resultHandler;
	private int batchSize;

	public SoqlQueryJob(SoqlQueryState query, int batchSize, Consumer<SoqlQueryState> resultHandler, Consumer<Exception> errorHandler) {
		// The job name is fixed here from the next-page URL, matching the branch run picks.
		super(Dtils.isBlank(query.getNextPageUrl()) ? "Executing Soql..." : "Fetching next batch...");
		this.query = query;
		this.batchSize = batchSize;
		this.resultHandler = resultHandler;
		this.errorHandler = errorHandler;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {	
			SoqlQueryState result = null;
			if(this.query.isSingleRecordMode()) {
				// The state is rebuilt from scratch: cleared, filled from the fetched record set,
				// total size set to 1 and marked done.
				this.query.clear();
				SfdcRecordSet records = query.getConnection().querySobjectRecords(query.getType(), query.getId());
				query.setSobject(query.getConnection().getCachedObjectDetails(records.getSobject().getName()));
				query.setRecords(records.getRecords());
				query.setFields(records.getFields());
				query.setTotalSize(1);
				query.setDone(true);
				// Type becomes the resolved sobject name.
				query.setType(this.query.getSobject().getName());
				result = this.query;
			} else if(Dtils.isNotBlank(query.getNextPageUrl())) {
				result = query.getConnection().fetchNextBatch(this.query, this.batchSize, monitor); 
			} else {
				result = query.getConnection().querySoqlState(query, monitor);
			}
			// Handlers run on the UI thread so they can touch widgets.
			UiUtils.acceptOnUiThread(this.resultHandler, result);
		} catch (Exception e) {
			UiUtils.acceptOnUiThread(this.errorHandler, e);
		}
		// OK even after an exception; failures reach the user only through errorHandler.
		return Status.OK_STATUS;
	}

}
