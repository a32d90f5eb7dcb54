/*
 * Wraps one list view of an sObject type together with its queried record, and tracks edits
 * against a baseline copy. The constructor and changesSaved both call initInternalFields, which
 * builds the qualified name "sobject.name" and deep-clones the current list view as the baseline.
 * isLabelChanged, isNameChanged and isUpdated compare the live list view with that baseline, and
 * revertChanges restores it. Equality and hashing rest only on the current qualified name. Getters
 * backed by the record return null when no record was given.
 */
package com.raldefen.realfire.internal.listviewmgmt.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.sforce.soap.metadata.ListView;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class ListViewMgmtEntry {
	private String sobject;
	private ListView listview;
	private SfdcRecord record;

	private boolean deleted;
	/**
	 * Messages collected for this entry; isErrored is true while it is non-empty. clearErrors
	 * empties it in place, so a list handed to setErrors is itself cleared.
	 */
	private List<String> errors = new ArrayList<>();
	/**
	 * Baseline for change detection and revert, replaced only by initInternalFields.
	 */
	private ListView oldListview;

	/**
	 * Qualified name, e.g. sobject "Account" and view "AllAccounts" give "Account.AllAccounts";
	 * oldFullName keeps the value from the last baseline.
	 */
	private String fullName;
	private String oldFullName;
	/**
	 * Neither revertChanges nor changesSaved resets this flag.
	 */
	private boolean processed;

	public ListViewMgmtEntry(String sobject, ListView listview, SfdcRecord record) {
		this.sobject = sobject;
		this.listview = listview;
		this.record = record;

		initInternalFields();
	}

	private void initInternalFields() {
		this.fullName = sobject + "." + listview.getFullName();
		this.oldFullName = this.fullName;
		// A deep clone rather than a shared reference, so setLabel and setName on the live view
		// leave the baseline unchanged.
		this.oldListview = JsonMapper.INSTANCE.deepClone(listview);
	}

	public ListView getListview() {
		return listview;
	}

	/**
	 * Neither fullName nor the baseline is recomputed here, so change checks compare the new view
	 * with the old snapshot.
	 */
	public ListViewMgmtEntry setListview(ListView listview) {
		this.listview = listview;
		return this;
	}

	public String getSobject() {
		return sobject;
	}

	/**
	 * fullName keeps the old prefix until setName or changesSaved rebuilds it.
	 */
	public ListViewMgmtEntry setSobject(String sobject) {
		this.sobject = sobject;
		return this;
	}

	public String getLabel() {
		return listview.getLabel();
	}

	public void setLabel(String value) {
		listview.setLabel(value);
	}

	public boolean isLabelChanged() {
		return !listview.getLabel().equals(oldListview.getLabel());
	}


	public String getLanguage() {
		// Enum constant name, or null when no language is set.
		return listview.getLanguage() == null ? null : listview.getLanguage().name();
	}

	public String getQueue() {
		return listview.getQueue();
	}

	public String getDivision() {
		return listview.getDivision();
	}

	public String getAdvancedFilter() {
		return listview.getBooleanFilter();
	}

	public String getName() {
		return this.listview.getFullName();
	}

	public void setName(String name) {
		this.listview.setFullName(name);
		// Rebuilt so that equals and hashCode follow the rename, while oldFullName still holds the
		// name before editing.
		this.fullName = sobject + "." + listview.getFullName();
	}

	public boolean isNameChanged() {
		return !this.listview.getFullName().equals(oldListview.getFullName());
	}

	public String getScope() {
		return this.listview.getFilterScope().toString();
	}

	public int getFieldsCount() {
		return this.listview.getColumns().length;
	}

	public int getFiltersCount() {
		return this.listview.getFilters().length;
	}

	public ZonedDateTime getLastReferencedDate() {
		return getRecordValue(() -> record.getDatetime("LastReferencedDate"));
	}

	public ZonedDateTime getLastViewedDate() {
		return getRecordValue(() -> record.getDatetime("LastViewedDate"));
	}

	public String getCreatedBy() {
		return getRecordValue(() -> this.record.getString("CreatedBy.Name"));
	}

	public ZonedDateTime getCreatedDate() {
		return getRecordValue(() -> this.record.getDatetime("CreatedDate"));
	}

	public String getModifiedBy() {
		return getRecordValue(() -> this.record.getString("LastModifiedBy.Name"));
	}

	public ZonedDateTime getModifiedDate() {
		return getRecordValue(() -> this.record.getDatetime("LastModifiedDate"));
	}

	private <T> T getRecordValue(Supplier<T> supplier) {
		// The supplier defers the record lookup, so the record is read only when it is present.
		return this.record == null ? null : supplier.get();
	}

	public boolean isDeleted() {
		return deleted;
	}

	public ListViewMgmtEntry setDeleted(boolean deleted) {
		this.deleted = deleted;
		return this;
	}

	public void revertChanges() {
		this.deleted = false;
		// Cloned again, so later edits cannot touch the baseline and a second revert still works.
		this.listview = JsonMapper.INSTANCE.deepClone(this.oldListview);
		fullName = oldFullName;
		this.clearErrors();
	}

	public List<String> getErrors() {
		return errors;
	}

	public boolean isUpdated() {
		// A deleted entry counts as updated even when its label and name are unchanged.
		return this.deleted || isLabelChanged() || isNameChanged();
	}

	public ListViewMgmtEntry setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public String getFullName() {
		return fullName;
	}

	public String getOldFullName() {
		return this.oldFullName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only fullName is hashed, matching equals; setName, revertChanges and changesSaved change
		// fullName and therefore the hash.
		result = prime * result + ((fullName == null) ? 0 : fullName.hashCode());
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
		ListViewMgmtEntry other = (ListViewMgmtEntry) obj;
		if (fullName == null) {
			if (other.fullName != null)
				return false;
		} else if (!fullName.equals(other.fullName))
			return false;
		return true;
	}

	public boolean isErrored() {
		return !this.errors.isEmpty();
	}

	public boolean isProcessed() {
		return processed;
	}

	public ListViewMgmtEntry setProcessed(boolean processed) {
		this.processed = processed;
		return this;
	}

	public void changesSaved() {
		// The saved state becomes the new baseline, and oldFullName now equals the current name.
		this.initInternalFields();
		this.clearErrors();
	}

	public void clearErrors() {
		this.errors.clear();
	}

	public String getId() {
		return this.record.getId();
	}
}
