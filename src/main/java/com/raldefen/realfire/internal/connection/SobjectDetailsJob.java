/*
 * Background job that warms a connection's cache, run inside connection.runCounted. It loads the
 * sobject list, then the approximate record counts, then fetches details only for the names in
 * importantSobjects, pausing between fetches. A failed fetch is logged and skipped. It cancels
 * when the monitor is cancelled or the connection is in API-only mode or disconnected.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.logging.AppLogger;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class SobjectDetailsJob extends Job {
	private final SalesforceConnection connection;
	/**
	 * Matched against sobject names ignoring case, so only these standard objects get details
	 * fetched.
	 */
	private List<String> importantSobjects = Dtils.listOf("Account", "Asset", "Campaign", "Case", "Contact", "Contract", "Lead", "Opportunity", "User");
	
	public SobjectDetailsJob(SalesforceConnection connection) {
		super("[" + connection.getName() + "] Retrieving initial connection details");
		this.connection = connection;
		setPriority(Job.SHORT);
		// Not a system job, so Eclipse shows it in the progress UI.
		setSystem(false);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		return connection.runCounted(() -> {
						
			SobjectsList list = connection.getSobjectsList(false);
			
			monitor.beginTask("Retrieving Sobject approximate record counts", IProgressMonitor.UNKNOWN);
			Dtils.runQuietly(() -> connection.getAllRecordCounts(monitor));
			
			// The total is the full sobject count, but worked is called only for fetched objects.
			monitor.beginTask("Retrieving Sobject details",  list.getSobjects().size());

			
			for (SobjectSummary so : list.getSobjects()) {
				// Checked before every object, including ones that are skipped, so a cancel or
				// disconnect stops the loop promptly.
				if(shouldStop(monitor)) {
					return Status.CANCEL_STATUS;
				}
				
				if(!Dtils.containsIgnoreCase(importantSobjects, so.getName())) continue;
				
				// The 100 ms pause applies only to matched objects, because skipped ones continue
				// before it.
				Dtils.sleepMs(100);
				try {
					monitor.subTask("Retrieving details of " + so.getName());
					connection.fetchObjectDetails(so.getName(), false, true);
					monitor.worked(1);
				} catch (Exception e) {
					AppLogger.instance.logError("Exception while retrieving details of sobject " + so.getName(), e);
				}  
			}
			return Status.OK_STATUS;
		});		
	}

	/**
	 * Returns false only when the monitor is not cancelled, API-only mode is off and the
	 * connection is connected.
	 */
	private boolean shouldStop(IProgressMonitor monitor) {
		if(monitor.isCanceled()) return true;
		if(!connection.isApiOnlyMode() && connection.isConnected()) return false;
		return true;
	}

}
