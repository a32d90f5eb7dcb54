/*
 * An Eclipse background job that hands its progress monitor to a Consumer.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

class ConsumerJob extends Job {
	private final Consumer consumer;
	
	ConsumerJob(String name, Consumer consumer) {
		super(name);
		this.consumer = consumer;
	}
	
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			this.consumer.accept(monitor);
		} catch (Exception ex) {
			// An Exception from the consumer goes to UiUtils.handleError, and the job still
			// reports OK_STATUS rather than a failed status.
			UiUtils.handleError(ex);
		}
		return Status.OK_STATUS;
	}
}
