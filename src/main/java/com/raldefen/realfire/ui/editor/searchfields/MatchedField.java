/*
 * Pairs a field found by the schema search with its object and the names of the areas where the
 * search text matched.
 */
package com.raldefen.realfire.ui.editor.searchfields;

import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.ui.model.ObjectComponent;

import java.util.ArrayList;
import java.util.List;

/**
 * A field found by the schema search, with its object and the areas (Label, API, Picklist,
 * Formula, Help Text) the search text matched in.
 */
public class MatchedField {

	private final ObjectComponent object;
	private final SobjectField field;
	private final List<String> matchAreas;

	public MatchedField(ObjectComponent object, SobjectField field, List<String> matchAreas) {
		this.object = object;
		this.field = field;
		// A null list becomes empty. A given list is kept by reference, not copied, so later
		// changes by the caller show here.
		this.matchAreas = matchAreas == null ? new ArrayList<>() : matchAreas;
	}

	public ObjectComponent getObject() {
		return object;
	}

	public SobjectField getField() {
		return field;
	}

	public List<String> getMatchAreas() {
		return matchAreas;
	}
}
