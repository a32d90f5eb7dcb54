/*
 * Serialised through JsonSerializable. The list is never null, and the setter stores a copy, so a
 * null value in the input or later changes to the caller's list do not reach these settings.
 */
package com.raldefen.realfire.internal.parentchildbrowser.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewFields;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the parent/child browser: the extra fields shown per object.
 */
public class ParentChildBrowserSettings implements JsonSerializable {

	private List<RecordPreviewFields> additionalFields = new ArrayList<>();

	public List<RecordPreviewFields> getAdditionalFields() {
		// Returns the live list, so adding to it changes the settings directly.
		return additionalFields;
	}

	public ParentChildBrowserSettings setAdditionalFields(List<RecordPreviewFields> additionalFields) {
		this.additionalFields = additionalFields == null ? new ArrayList<>() : new ArrayList<>(additionalFields);
		return this;
	}
}
