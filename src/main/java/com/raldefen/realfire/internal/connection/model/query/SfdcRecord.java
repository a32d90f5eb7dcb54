/*
 * Holds one row of a Salesforce query result as a map from field name to FieldValue. Alongside it
 * sit row metadata, a list of error messages, deleted and new flags, and search-highlight state.
 * Reads go through getFieldValue, which creates and stores an empty FieldValue for a missing
 * field. Dotted names such as "Owner.Name" are resolved by walking nested SfdcRecord values. Edits
 * go through updateField or setNewValue, so each FieldValue can track its change, and saved() or
 * clearChanges() reset that tracking. equals and hashCode use an internal id set at construction,
 * not the Salesforce Id.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SearchQuery;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Color;

public class SfdcRecord implements JsonSerializable, CrudStatusProvider {
	/**
	 * Assigned once at construction and never reassigned. equals and hashCode use only this, so
	 * two records with the same Salesforce Id are still distinct, and copy() gets a new one.
	 */
	private String internalId = UiUtils.randomUuid();
	private SobjectDetails sobject = null;
	private String url = null;
	private int rowIndex = 0;
	private String id = null;
	private SalesforceConnection connection;
	/**
	 * Replaced wholesale by setValues, which keeps a reference to the caller's map rather than
	 * copying it.
	 */
	private Map<String, FieldValue> values = Dtils.newMapIgnoreCase();
	private boolean deleted;
	private boolean newRecord;
	private String customMetadataName;

	/**
	 * addError skips messages already present; any non-empty list makes isErrored true.
	 */
	private List<String> errors = new ArrayList<>();
	/**
	 * Result of the last highlightIfMatches run for the record as a whole, separate from the
	 * per-field highlight flags.
	 */
	private boolean highlighted = false;
	private SfdcRecord parentRecord;
	private Object data;
	private boolean processing;

	public String getUrl() {
		return url;
	}

	public SfdcRecord setUrl(String url) {
		this.url = url;
		return this;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public SfdcRecord setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
		return this;
	}

	public String getId() {
		return id;
	}

	public SfdcRecord setId(String id) {
		this.id = id;
		return this;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public SfdcRecord setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public Map<String, FieldValue> getValues() {
		return values;
	}

	public SfdcRecord setValues(Map<String, FieldValue> data) {
		this.values = data;
		return this;
	}

	public SobjectDetails getSobject() {
		return sobject;
	}

	public SfdcRecord setSobject(SobjectDetails object) {
		this.sobject = object;
		return this;
	}

	public SfdcRecord setField(String field, Object value) {
		// Puts a fresh FieldValue in place of any existing entry, so earlier change tracking for
		// the field is discarded. updateField is the variant that records an edit.
		values.put(field, new FieldValue(field, value));
		return this;
	}

	public SfdcRecord updateField(String field, Object value) {
		// Builds a new FieldValue seeded with the field's current value and stores what
		// updateValue returns after applying the new value. getValue creates the entry first if it
		// was missing, so an absent field starts from an empty value.
		values.put(field, new FieldValue(field, getValue(field)).updateValue(value));
		return this;
	}

	public FieldValue getFieldValue(String field) {
		// A missing field is added to the map as an empty FieldValue carrying only its name.
		// Reading a field therefore also inserts it, and later loops over the map's keys, such as
		// clearHighlights and highlightIfMatches, visit it.
		FieldValue value = getValues().get(field);

		if (value == null) {
			value = new FieldValue().setName(field);
			getValues().put(field, value);
		}
		return value;
	}

	public Object getValue(String field) {
		FieldValue fieldValue = getFieldValue(field);
		if (fieldValue == null) {
			return null;
		}
		return fieldValue.getValue();
	}

	public FieldValue getParentValue(String field) {
		// Splits on dots and follows nested records one segment at a time. For "Owner.Name" it
		// reads Owner and, if that holds an SfdcRecord, returns that record's Name entry. If a
		// segment's value is not a record, the walk stops and returns the entry reached so far, so
		// a null Owner yields the Owner entry itself.
		String[] parts = field.split("\\.");
		FieldValue fieldValue = getFieldValue(parts[0]);
		for (int i = 1; i < parts.length; i++) {
			if (!(fieldValue.getValue() instanceof SfdcRecord)) {
				break;
			}
			fieldValue = ((SfdcRecord) fieldValue.getValue()).getFieldValue(parts[i]);
		}
		return fieldValue;
	}

	public boolean hasId() {
		return Dtils.isNotBlank(id);
	}

	public void setDeleted(boolean delete) {
		this.deleted = delete;
	}

	@Override
	public boolean isDeleted() {
		return this.deleted;
	}

	@Override
	public boolean isUpdated(String field) {
		FieldValue fieldValue = getFieldValue(field);

		if (fieldValue == null) {
			return false;
		}
		return fieldValue.isUpdated();
	}

	public Object getOldValue(String field) {
		FieldValue fieldValue = getFieldValue(field);
		if (fieldValue == null) {
			return null;
		}
		return fieldValue.getOldValue();
	}

	public boolean isHighlighted(String field) {
		try {
			// When the resolved value is itself a nested record, the whole field name, dots
			// included, is looked up again inside that record. Any exception is printed and
			// reported as not highlighted.
			FieldValue value = (field.contains(".") ? getParentValue(field) : getFieldValue(field));

			if (value == null) {
				return false;
			} else if (value.getValue() instanceof SfdcRecord) {
				return ((SfdcRecord) value.getValue()).isHighlighted(field);
			} else {
				return value.isHighlight();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean isNull(String field) {
		if (field.contains(".")) {
			System.out.println(field);
		}
		// Counts a field as null both when its value is null and when it was absent, because
		// getFieldValue creates absent fields with an empty value.
		FieldValue fieldValue = getFieldValue(field);
		if (fieldValue == null) {
			return true;

		} else if (fieldValue.getValue() == null) {
			return true;
		}
		return false;
	}

	public void setNewValue(String field, Object newValue) {
		getFieldValue(field).updateValue(newValue);
	}

	public void clearChanges() {
		deleted = false;
		// Resets the deleted flag, each field's change tracking and the errors, but leaves
		// newRecord and highlight state untouched.
		for (FieldValue value : values.values()) {
			value.clearChanges();
		}
		errors.clear();
	}

	public boolean isUpdated() {
		// New and deleted records never count as updated, even when their fields changed; callers
		// see those states through isNew and isDeleted instead.
		if (isDeleted() || isNew()) {
			return false;
		}

		return getValues().values().stream().filter(value -> value.isUpdated()).findAny().isPresent();
	}

	public void saved() {
		// Marks each field as saved, drops the errors and turns a new record into an existing one;
		// the deleted flag is left as it is.
		getValues().values().stream().forEach(FieldValue::saved);
		clearErrors();
		newRecord = false;
	}

	@Override
	public boolean isErrored() {
		return !errors.isEmpty();
	}

	public SfdcRecord copy() {
		// The copy shares the connection and sobject and gets copied FieldValues. Its id, url, row
		// index, flags, errors and parent are left at their defaults, and it gets a new internal
		// id, so it is never equal to the original.
		SfdcRecord record = new SfdcRecord().setConnection(connection).setSobject(sobject);
		Map<String, FieldValue> map = Dtils.newMapIgnoreCase();
		values.forEach((key, value) -> map.put(key, value.copy()));
		record.setValues(map);
		return record;
	}

	@Override
	public boolean isNew() {
		return newRecord;
	}

	public SfdcRecord setNew(boolean newRecord) {
		this.newRecord = newRecord;
		return this;
	}

	public String getInternalId() {
		return internalId;
	}

	public Integer getInteger(String field) {
		// These typed getters all convert the text from getString, so dotted paths work here too,
		// and a missing value reaches TypeUtils as null.
		return TypeUtils.toInteger(getString(field));
	}

	public Double getDouble(String field) {
		return TypeUtils.toDouble(getString(field));
	}

	public Boolean getBoolean(String field) {
		return TypeUtils.toBoolean(getString(field));
	}

	public LocalDate getDate(String field) {
		return TypeUtils.toDate(getString(field));
	}

	public ZonedDateTime getDatetime(String field) {
		return TypeUtils.toDateTime(getString(field));
	}

	private <T> T convertValue(String field) {
		FieldValue fieldValue = getFieldValue(field);
		if (fieldValue == null) {
			return null;
		}
		return (T) fieldValue.getValue();
	}

	public String getString(String field) {
		// Non-null values become text through String.valueOf; for example a Double 2.5 becomes
		// "2.5", which the typed getters then parse back.
		FieldValue value = (field.contains(".") ? getParentValue(field) : getFieldValue(field));
		if (value == null || value.getValue() == null) {
			return null;
		} else {
			return String.valueOf(value.getValue());
		}
	}

	public String getCustomMetadataName() {
		return customMetadataName;
	}

	public SfdcRecord setCustomMetadataName(String customMetadataName) {
		this.customMetadataName = customMetadataName;
		return this;
	}

	@Override
	public List<String> getErrors() {
		return errors;
	}

	public SfdcRecord setErrors(List<String> errors) {
		this.errors = errors;
		return this;
	}

	public SfdcRecord addError(String message) {
		// Duplicates are detected with equals on the message text, so the same message added twice
		// is stored once.
		if (!errors.contains(message)) {
			errors.add(message);
		}
		return this;
	}

	public SfdcRecord clearErrors() {
		this.errors.clear();
		return this;
	}

	public String getName() {
		return getString("Name");
	}

	public String getNamespacePrefix() {
		return getString("NamespacePrefix");
	}

	public String getDeveloperName() {
		return getString("DeveloperName");
	}

	public String getDescription() {
		return getString("Description");
	}

	public String getCreatedById() {
		return getString("createdbyid");
	}

	public String getCreatedByName() {
		return getString("createdby.name");
	}

	public String getOwnerId() {
		return getString("OwnerId");
	}

	public String getOwnerName() {
		return getString("Owner.Name");
	}

	public ZonedDateTime getCreatedDate() {
		return getDatetime("createddate");
	}

	public String getModifiedById() {
		return getString("lastModifiedbyid");
	}

	public String getModifiedByName() {
		return getString("lastModifiedby.name");
	}

	public ZonedDateTime getModifiedDate() {
		return getDatetime("lastModifieddate");
	}

	public void clearHighlights() {
		for (String s : getValues().keySet()) {
			getFieldValue(s).setHighlight(false);
		}
	}

	/**
	 * Visits every field and recurses into nested records, OR-ing the results. The call is placed
	 * before the || operator, so every field is still evaluated and gets its highlight set even
	 * after an earlier field matched. The overall result is also stored in highlighted.
	 */
	public boolean highlightIfMatches(SearchQuery searcher) {
		highlighted = false;
		for (String s : getValues().keySet()) {
			FieldValue fieldValue = getFieldValue(s);
			if (fieldValue == null) {
				continue;
			} else if (fieldValue.getValue() instanceof SfdcRecord) {
				highlighted = ((SfdcRecord) fieldValue.getValue()).highlightIfMatches(searcher) || highlighted;
			} else {
				highlighted = fieldValue.highlightIfMatches(searcher) || highlighted;
			}
		}
		return highlighted;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	public SfdcRecord setHighlighted(boolean filterMatched) {
		this.highlighted = filterMatched;
		return this;
	}

	public boolean isFrozen() {
		return getBoolean("IsFrozen");
	}

	public boolean isPasswordLocked() {
		return getBoolean("IsPasswordLocked");
	}

	public SfdcRecord getParentRecord() {
		return parentRecord;
	}

	public SfdcRecord setParentRecord(SfdcRecord parentRecord) {
		this.parentRecord = parentRecord;
		return this;
	}

	public Object getData() {
		return data;
	}

	public SfdcRecord setData(Object data) {
		this.data = data;
		return this;
	}

	public Color getUpdatedBgColor(String field) {
		// Returns the warning color only for edited fields and null otherwise, so the caller can
		// fall back to its default background.
		return isUpdated(field) ? UIResources.getColorWarning() : null;
	}

	public Color getDeletedColor() {
		return deleted ? UIResources.getColorErrorLight() : null;
	}

	@Override
	public int hashCode() {
		// Derived from internalId alone, so it agrees with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((internalId == null) ? 0 : internalId.hashCode());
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
		SfdcRecord other = (SfdcRecord) obj;
		if (internalId == null) {
			if (other.internalId != null)
				return false;
		} else if (!internalId.equals(other.internalId))
			return false;
		return true;
	}

	public String getParentId() {
		return getString("ParentId");
	}

	public boolean isProcessing() {
		return processing;
	}

	public SfdcRecord setProcessing(boolean processing) {
		this.processing = processing;
		return this;
	}

	public String getLabel() {
		return getString("Label");
	}
}
