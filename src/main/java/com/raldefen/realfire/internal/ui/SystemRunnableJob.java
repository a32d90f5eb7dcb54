/*
 * Wraps one Runnable in a short-priority Eclipse system job and catches any Throwable it raises,
 * so the job ends with OK_STATUS even when the Runnable fails.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.logging.AppLogger.ErrorLogger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs a single runnable as a hidden system job.
 */
public class SystemRunnableJob extends Job {
	private final Runnable runnable;
	private boolean logErrors;
	
	public SystemRunnableJob(Runnable runnable, boolean logErrors) {
		super("System Job");
		this.logErrors = logErrors;
		// The system and non-user flags keep the job out of the progress UI and mark it as not
		// started by the user.
		setSystem(true);
		setPriority(Job.SHORT);
		setUser(false);
		this.runnable = runnable;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			this.runnable.run();
		} catch(Throwable ex) {
			// Both branches log: true routes to UiUtils.logError, and false routes to ErrorLogger
			// with a fixed message.
			if (logErrors) {
				UiUtils.logError(ex);
			} else {
				ErrorLogger.error("Error while running adhoc job", ex);
			}
		}
		return Status.OK_STATUS;
	}
}
