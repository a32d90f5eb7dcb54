/*
 * Status that holds a list of exceptions and exposes each one as an ERROR child status carrying
 * that exception's message and cause.
 */
package com.raldefen.realfire.internal.retrieval;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

class ErrorStatus extends Status {

	final DetailsRetrievalJob job;
	private final List errors;

	ErrorStatus(DetailsRetrievalJob detailsRetrievalJob, int severity, String pluginId, String message, List errors) {
		super(severity, pluginId, message);
		this.job = detailsRetrievalJob;
		this.errors = errors;
	}

	public IStatus[] getChildren() {
		List list = new ArrayList();
		// The raw list is cast to exceptions, so every element must be an Exception or the loop
		// fails with a cast error.
		for (Exception e : (List<Exception>) errors) {
			list.add(new Status(IStatus.ERROR, "com.raldefen.realfire.Application",
					e.getMessage(), e));
		}
		return (IStatus[]) list.toArray(new IStatus[list.size()]);
	}
}
