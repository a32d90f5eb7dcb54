/*
 * Tracks one field's current value against a saved baseline so edits can be detected, reverted and
 * committed. The value constructor sets both to the same value. updateValue coerces input to the
 * type already held and recomputes the updated flag against the baseline. clearChanges restores
 * the baseline through updateValue, and saved makes the current value the new baseline.
 * highlightIfMatches sets a separate highlight flag from a search query.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SearchQuery;
import com.raldefen.realfire.internal.ui.UiUtils;

public class FieldValue {
	private String name = null;
	private Object oldValue = null;
	private Object value = null;
	private boolean updated = false;
	private boolean highlight = false;

	public FieldValue() {
	}

	public FieldValue(String name, Object value) {
		super();
		this.name = name;
		this.value = value;
		this.oldValue = value;
	}

	public String getName() {
		return name;
	}

	public FieldValue setName(String field) {
		this.name = field;
		return this;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getValueAsString() {
		if (value == null) return null;
		return value.toString();
	}

	public boolean isUpdated() {
		return updated;
	}

	/**
	 * A String given to an Integer, Boolean or Double field is converted through TypeUtils. If
	 * conversion throws, the error goes to the status bar and both value and updated keep their
	 * previous state.
	 */
	public FieldValue updateValue(Object newValue) {
		try {
			//Don't allow mixing type values, so cast to existing type, if exists already
			if (value == null) {
				this.value = newValue;
			} else if (value instanceof Integer) {
				this.value = TypeUtils.toInteger(newValue);
			} else if (value instanceof Boolean) {
				this.value = TypeUtils.toBoolean(newValue);
			} else if (value instanceof Double) {
				this.value = TypeUtils.toDouble(newValue);
			} else {
				this.value = newValue;
			}
			this.updated = Dtils.isUpdated(this.value, this.oldValue);
		} catch (Exception e) {
			UiUtils.showStatusError2(e.getMessage());
		}
		return this;
	}

	public void clearChanges() {
		// Goes through updateValue, so the updated flag is recomputed, normally to false.
		updateValue(oldValue);
	}

	public void saved() {
		this.oldValue = this.value;
		this.updated = false;
	}

	/**
	 * The copy's baseline is this object's current value, so it starts unmodified and without
	 * highlight.
	 */
	public FieldValue copy() {
		return new FieldValue(this.name, this.value);
	}

	public boolean isHighlight() {
		return highlight;
	}

	public FieldValue setHighlight(boolean highlight) {
		this.highlight = highlight;
		return this;
	}

	public boolean highlightIfMatches(SearchQuery searcher) {
		// An empty query always clears the highlight.
		if (searcher.isEmpty()) {
			this.highlight = false;
		} else {
			boolean matched = false;
			// Null values never match; others are matched on their toString text.
			if (getValue() != null && searcher.matches(getValueAsString())) {
				matched = true;
			}
			setHighlight(matched);
		}
		return this.highlight;
	}

	@Override
	public String toString() {
		return value == null ? null : value.toString();
	}

	public Object getOldValue() {
		return oldValue;
	}
}
