/*
 * Runs a SOQL explain request off the UI thread as an Eclipse Job and hands the outcome to a
 * consumer on the UI thread. The consumer gets either the SoqlExplain result, with its plans
 * numbered from 1, or the exception that was thrown.
 */
package com.raldefen.realfire.ui.view.soqlexplainresult;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.soqlexplain.model.SoqlExplain;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SoqlExplainJob extends Job {
	
	private SalesforceConnection conn;
	private String soql;
	private Consumer<Object> consumer;

	public SoqlExplainJob(SalesforceConnection conn, String soql, Consumer<Object> consumer) {
		super("Explaining Soql...");
		
		this.conn = conn;
		this.soql = soql;
		this.consumer = consumer;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			SoqlExplain resp = conn.explainSoql(soql);
			
			// Plans are numbered in list order, so three plans become 1, 2, 3.
			for (int i = 0; i < resp.getPlans().size(); i++) {
				resp.getPlans().get(i).setPlanNumber(i + 1);
			}
			
			UiUtils.runOnUiThread(() -> {
				consumer.accept(resp);
			});
		} catch (Exception e) {
			UiUtils.logError(e);
			UiUtils.runOnUiThread(() -> {
				consumer.accept(e);
			});
		}
		// Failures reach the consumer instead of the job status, so the job always ends with OK.
		return Status.OK_STATUS;

	}

}
