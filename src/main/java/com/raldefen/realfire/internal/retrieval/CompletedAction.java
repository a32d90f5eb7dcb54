/*
 * Action that calls the retrieval job's listener completed callback when run.
 */
package com.raldefen.realfire.internal.retrieval;

import org.eclipse.jface.action.Action;

class CompletedAction extends Action {

	final DetailsRetrievalJob job;

	CompletedAction(DetailsRetrievalJob detailsRetrievalJob) {
		job = detailsRetrievalJob;
	}

	@Override
	public void run() {
		job.listener.completed();
	}
}
