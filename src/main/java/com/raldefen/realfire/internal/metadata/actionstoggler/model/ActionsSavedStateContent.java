/*
 * A JSON-serializable collection of saved states keyed by name without regard to case, which keeps
 * names unique and lists states sorted by name.
 */
package com.raldefen.realfire.internal.metadata.actionstoggler.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ActionsSavedStateContent implements JsonSerializable{
	private Map<String, ActionsSavedState> content = Dtils.newMapIgnoreCase();
	public void add(ActionsSavedState item) {
		// The state is renamed before storing, so adding never replaces an existing entry.
		item.setName(getUniqueName(item.getName()));
		content.put(item.getName(), item);
	}
	/**
	 * Appends 1, 2, ... until the name is free: with "Snap" and "snap1" stored, "SNAP" becomes
	 * "SNAP2" because keys ignore case.
	 */
	private String getUniqueName(String suggestedName) {
		String uniqueName = suggestedName;
		int i = 1;
		while(content.containsKey(uniqueName)) {
			uniqueName = suggestedName + i++;
		}
		return uniqueName;
	}
	
	public ActionsSavedState getSavedState(String name) {
		return content.get(name);
	}
	
	public List<ActionsSavedState> getSavedStates(){
		return content.values().stream()
				.sorted(TypeUtils.compare(v -> v.getName()))
				.collect(Collectors.toList());
	}
	public void deleteStates(List<String> states) {
		// Names that are not stored are passed to Map.remove and have no effect.
		states.forEach(content::remove);
	}
}
