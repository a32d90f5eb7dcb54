/*
 * Action that reports one finished component to the job's listener, passing the total component
 * count and the job's doneCount as it stands when the action runs.
 */
package com.raldefen.realfire.internal.retrieval;

import com.raldefen.realfire.ui.model.ObjectComponent;

import org.eclipse.jface.action.Action;

class DetailsRetrievedAction extends Action {

	final DetailsRetrievalJob job;
	private final ObjectComponent component;

	DetailsRetrievedAction(DetailsRetrievalJob detailsRetrievalJob, ObjectComponent componentToRetrieve) {
		job = detailsRetrievalJob;
		component = componentToRetrieve;
	}

	@Override
	public void run() {
		job.listener.detailsRetrieved(component, job.components.size(), job.doneCount);
	}
}
