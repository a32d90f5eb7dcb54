/*
 * JSON-serializable wrapper around the list of saved scripts; the list starts empty.
 */
package com.raldefen.realfire.internal.view.scripts.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class ScriptsContent  implements JsonSerializable {

	private List<SavedScript> items = new ArrayList<>();

	public List<SavedScript> getItems() {
		return items;
	}

	public ScriptsContent setItems(List<SavedScript> items) {
		// Passed through UiUtils.nullToEmptyList so a null argument does not leave the field null.
		this.items = UiUtils.nullToEmptyList(items);
		return this;
	}
}
