/*
 * Action that calls the retrieval job listener's success callback when run.
 */
package com.raldefen.realfire.internal.retrieval;

import org.eclipse.jface.action.Action;

class SuccessAction extends Action {

	final DetailsRetrievalJob job;

	SuccessAction(DetailsRetrievalJob detailsRetrievalJob) {
		job = detailsRetrievalJob;
	}

	@Override
	public void run() {
		job.listener.success();
	}
}
