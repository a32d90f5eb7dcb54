/*
 * Tracks one field data analysis run: its identity, timing, status, gathered messages and one
 * statistics entry per analysed field. getStats creates the per-field entries on demand. It keeps
 * the ordered fields list and a case-insensitive lookup map in step under a lock on that list, so
 * concurrent callers share one entry per field. Several threads can count records through a
 * synchronized counter and request cancellation through an atomic flag. Identity, and so equals
 * and hashCode, rests only on the generated id.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class FieldDataAnalysisRun {
	public static final String RUN_PREFIX = "field-data-analysis-run";
	
	/**
	 * Generated once per instance from the prefix and a timestamp. equals and hashCode compare
	 * nothing else, so two runs are equal exactly when their ids match.
	 */
	private String id = RUN_PREFIX + "-" + UiUtils.timestamp();
	private String jobId;
	/**
	 * Defaults to the moment the object is built; setStartedAt overrides it.
	 */
	private ZonedDateTime startedAt = ZonedDateTime.now(); 
	private ZonedDateTime completedAt;
	private int recordsAnalyzed;
	private List<FieldDataAnalysisField> fields = new ArrayList<>();
	private FieldDataAnalysisStatus status = FieldDataAnalysisStatus.not_analyzed;
	private String messages;
	
	/**
	 * Transient, so neither this index nor the cancel flag is part of the serialized form. The map
	 * ignores key case, so "Account.Name" and "account.name" reach the same entry.
	 */
	private transient Map<String, FieldDataAnalysisField> fieldsMap = Dtils.newMapIgnoreCase();
	private transient AtomicBoolean cancelRequested = new AtomicBoolean(); 
	
	
	public ZonedDateTime getStartedAt() {
		return startedAt;
	}
	public FieldDataAnalysisRun setStartedAt(ZonedDateTime analyzedAt) {
		this.startedAt = analyzedAt;
		return this;
	}
	public int getRecordsAnalyzed() {
		return recordsAnalyzed;
	}
	public FieldDataAnalysisRun setRecordsAnalyzed(int recordsAnalyzed) {
		this.recordsAnalyzed = recordsAnalyzed;
		return this;
	}
	/**
	 * Synchronized on this run so parallel increments are not lost; setRecordsAnalyzed writes the
	 * count without that lock.
	 */
	public synchronized FieldDataAnalysisRun incrementRecordsAnalyzed() {
		recordsAnalyzed++;
		return this;
	}
	public List<FieldDataAnalysisField> getFields() {
		return fields;
	}
	public FieldDataAnalysisRun setFields(List<FieldDataAnalysisField> fields) {
		this.fields = fields;
		return this;
	}
	public FieldDataAnalysisStatus getStatus() {
		return status;
	}
	public FieldDataAnalysisRun setStatus(FieldDataAnalysisStatus status) {
		this.status = status;
		return this;
	}
	public ZonedDateTime getCompletedAt() {
		return completedAt;
	}
	public FieldDataAnalysisRun setCompletedAt(ZonedDateTime completedAt) {
		this.completedAt = completedAt;
		return this;
	}
	public String getMessages() {
		return messages;
	}
	public FieldDataAnalysisRun setMessages(String errorMessage) {
		this.messages = errorMessage;
		return this;
	}
	public FieldDataAnalysisField getStats(SobjectDetails sobject, SobjectField fld) {
		// The key joins object and field names with a dot, e.g. Account and Name give
		// "Account.Name".
		String key = sobject.getName() + "." + fld.getName();
		FieldDataAnalysisField field;
		// Holding the lock across lookup and insert makes check-then-create atomic, so two threads
		// asking for the same field cannot both add an entry.
		synchronized(fields) {
		field = fieldsMap.get(key);
		if ( field == null ) {
			// A new entry copies the object's and field's names, labels, type and audit details
			// once; later calls return this same instance.
			field = new FieldDataAnalysisField();
			field.setSobjectName(sobject.getName());
			field.setSobjectLabel(sobject.getLabel());
			field.setFieldName(fld.getName());
			field.setFieldLabel(fld.getLabel());
			field.setFieldType(fld.getTypeExtended());
			field.setFieldCreatedBy(fld.getCreatedByName());
			field.setFieldCreatedDate(fld.getCreatedDate());
			field.setFieldModifiedBy(fld.getLastModifiedByName());
			field.setFieldModifiedDate(fld.getLastModifiedDate());
			
			synchronized(fields) {
				fields.add(field);
				fieldsMap.put(key, field);
			} 
		}
		}
		return field;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FieldDataAnalysisRun other = (FieldDataAnalysisRun) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
	public String getId() {
		return id;
	}
	public String getJobId() {
		return jobId;
	}
	public FieldDataAnalysisRun setJobId(String jobId) {
		this.jobId = jobId;
		return this;
	}
	public boolean isCancelled() {
		return cancelRequested.get();
	}
	/**
	 * Only records the request; nothing here stops work, so whatever performs the analysis has to
	 * poll isCancelled.
	 */
	public void cancelRun() {
		cancelRequested.set(true);
	}
	public void addMessage(String message) {
		// Separates messages by a blank line and trims the result. With no prior text, adding "A"
		// stores "A"; adding "B" next stores "A\n\nB".
		this.messages = (Dtils.emptyIfNull(messages) + "\n\n" + message).trim();
	}
	
}
