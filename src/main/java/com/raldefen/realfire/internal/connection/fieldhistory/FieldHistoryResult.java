/*
 * Carries the output of a history query: the sorted field names, the date-ordered entries and the
 * object details. These are set through chained setters, and only the entries have a getter here.
 */
package com.raldefen.realfire.internal.connection.fieldhistory;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.List;

public class FieldHistoryResult {

	private List<String> fields = new ArrayList<>();
	
	private List<FieldHistoryEntry> entries = new ArrayList<>();

	private SobjectDetails sobject;
	
	public FieldHistoryResult setFields(List<String> fields) {
		this.fields = fields;
		return this;
	}

	public List<FieldHistoryEntry> getEntries() {
		return entries;
	}

	public FieldHistoryResult setEntries(List<FieldHistoryEntry> entries) {
		this.entries = entries;
		return this;
	}

	public FieldHistoryResult setSobject(SobjectDetails sobject) {
		this.sobject = sobject;
		return this;
	}
}
