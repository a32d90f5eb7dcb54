/*
 * Holds one field's latest value together with the earlier values it replaced, built up by
 * repeated recordChange calls while history rows are grouped.
 */
package com.raldefen.realfire.internal.connection.fieldhistory;

import java.util.ArrayList;
import java.util.List;

public class FieldChange {

	private Object newValue;
	
	private List<Object> oldValues = new ArrayList<>();

	public Object getNewValue() {
		return newValue;
	}

	public FieldChange setNewValue(Object newValue) {
		this.newValue = newValue;
		return this;
	}

	public void addOldValue(Object oldValue) {
		this.oldValues.add(oldValue);
	}
}
