/*
 * Callback base whose methods do nothing; subclasses override only the events they need, and
 * DetailsRetrievalJob uses a plain instance when given null.
 */
package com.raldefen.realfire.internal.retrieval;

import com.raldefen.realfire.ui.model.ObjectComponent;

public class RetrievalListener {
	public void startingToRetrieveDetails(ObjectComponent component, int total, int done) {
	}

	public void detailsRetrieved(ObjectComponent component, int total, int done) {
	}

	public void success() {
	}

	public void completed() {
	}
}
