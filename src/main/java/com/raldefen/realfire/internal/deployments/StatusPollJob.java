/*
 * Background job that every ten seconds, until its monitor is cancelled, asks the owning editor to
 * refresh on the UI thread while the editor has a section pane and a deployment run that is not
 * finished.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class StatusPollJob extends Job {

	private DeploymentDetailsEditor owner;

	StatusPollJob(DeploymentDetailsEditor owner, String name) {
		super(name);
		this.owner = owner;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		while (true) {
			Dtils.sleepMs(10000);
			if (monitor.isCanceled()) {
				return Status.OK_STATUS;
			}
			if (owner.sectionPane != null && owner.deploymentRun != null && !owner.deploymentRun.getStatus().isFinished()) {
				UiUtils.runOnUiThread(() -> {
					owner.refresh();
				});
			}
		}

	}
}
