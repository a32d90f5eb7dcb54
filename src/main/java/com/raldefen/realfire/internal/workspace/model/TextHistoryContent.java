/*
 * Keeps, for each input-field name, the texts typed there before. The map keeps the order in which
 * names were first added.
 */
package com.raldefen.realfire.internal.workspace.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Texts entered before, per named input field (search boxes, filters...). The newest text comes
 * first and each text is kept once.
 */
public class TextHistoryContent {
	/**
	 * Lists are stored by reference, so changes to a list from getHistory show up here.
	 */
	private Map<String, List<String>> histories = new LinkedHashMap<>();

	public Map<String, List<String>> getHistories() {
		return histories;
	}

	public TextHistoryContent setHistories(Map<String, List<String>> histories) {
		// The given map is kept as is, not copied; null becomes an empty map.
		this.histories = histories == null ? new LinkedHashMap<>() : histories;
		return this;
	}

	/**
	 * Never null; an unknown name gives an empty list.
	 */
	public List<String> getHistory(String name) {
		List<String> history = histories.get(name);
		// A list made for an unknown name is not stored, so adding to it does not record anything.
		return history == null ? new ArrayList<>() : history;
	}

	public void clearHistory(String name) {
		histories.remove(name);
	}

	/**
	 * Moves an existing text to the front instead of keeping a second copy. For example, [b, a]
	 * plus a gives [a, b].
	 */
	public void addToHistory(String name, String text) {
		List<String> history = histories.computeIfAbsent(name, n -> new ArrayList<>());
		history.remove(text);
		history.add(0, text);
	}
}
