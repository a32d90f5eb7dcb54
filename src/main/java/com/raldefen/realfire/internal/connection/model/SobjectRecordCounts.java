/*
 * Collects record counts and error texts, starting from empty lists. addCount and addError lock
 * this object, so several workers can add to one instance at once. The getters return the same
 * lists, not copies.
 */
package com.raldefen.realfire.internal.connection.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Record counts per object (REST /limits/recordCount: {"sObjects": [...]}) and the errors met while
 * counting.
 */
public class SobjectRecordCounts {
	private List<SobjectRecordCount> sObjects = new ArrayList<>();
	private List<String> errors = new ArrayList<>();

	public List<SobjectRecordCount> getsObjects() {
		return sObjects;
	}

	/**
	 * Replaces the list outright, so counts added before are dropped.
	 */
	public SobjectRecordCounts setsObjects(List<SobjectRecordCount> sObjects) {
		this.sObjects = sObjects;
		return this;
	}

	public synchronized SobjectRecordCounts addCount(SobjectRecordCount count) {
		sObjects.add(count);
		return this;
	}

	public List<String> getErrors() {
		return errors;
	}

	public synchronized SobjectRecordCounts addError(String error) {
		errors.add(error);
		return this;
	}
}
