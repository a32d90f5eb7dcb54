/*
 * Hidden system job that does nothing when ProductInfo reports the product as not expired.
 * Otherwise it wakes every hour and shows an invalid-version error on the UI thread for the first
 * three wake-ups. On the fourth wake-up it ends the process through System.exit. A cancel request
 * is only seen between the hourly sleeps.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class IntegrityCheckJob extends Job {

	private int failureCount = 0;

	public IntegrityCheckJob() {
		super("Build Integrity Checker");
		setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		if (!ProductInfo.isExpired()) {
			return Status.OK_STATUS;
		}

		while (!monitor.isCanceled()) {
			Dtils.sleepSecs(60 * 60l);
			failureCount++;
			if(failureCount > 3) {
				System.exit(-1);
				continue;
			}
			UiUtils.runOnUiThread(() -> {
				UiUtils.showError("Product Version Invalid",
						"Current version of Realfire is invalid. Please install the latest version.\n\n"
								+ "To get latest version, click on [Help -> Product Updates -> Check for Realfire Updates] and follow instructions.");
			});
		}

		return Status.OK_STATUS;
	}
}
