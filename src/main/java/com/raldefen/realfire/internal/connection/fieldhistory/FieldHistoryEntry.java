/*
 * Groups the field changes that share one parent record and timestamp, keyed by field name without
 * regard to case. recordChange keeps the latest new value per field and moves displaced values
 * into the old values. getNewValue feeds one table column per field.
 */
package com.raldefen.realfire.internal.connection.fieldhistory;

import com.raldefen.common.core.utils.Dtils;

import java.time.ZonedDateTime;
import java.util.Map;

public class FieldHistoryEntry {

	private ZonedDateTime createdDate;
	
	private Map<String, FieldChange> changes = Dtils.newMapIgnoreCase();
	

	
	public void recordChange(String field, Object oldValue, Object newValue) {
		FieldChange change = changes.get(field);
		
		if (change == null) {
			// first time
			change = new FieldChange();
			changes.put(field, change);
		} else {
			// A repeat field pushes its current new value into the old values before that value is
			// overwritten below.
			change.addOldValue(change.getNewValue());
		}
		
		change.setNewValue(newValue);
		change.addOldValue(oldValue);
	}

	public ZonedDateTime getCreatedDate() {
		return createdDate;
	}

	public FieldHistoryEntry setCreatedDate(ZonedDateTime createdDate) {
		this.createdDate = createdDate;
		return this;
	}

  public Object getNewValue(String field) {
    FieldChange change = changes.get(field);
    return change == null ? null : change.getNewValue();
  }
	
	
	
}
