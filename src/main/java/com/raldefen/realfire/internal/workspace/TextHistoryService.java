/*
 * Holds named text history lists read through the workspace store's readJsonOrNew, and writes the
 * whole content back to the same file after each change.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.realfire.internal.workspace.model.TextHistoryContent;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class TextHistoryService {

	public static TextHistoryService instance = new TextHistoryService();

	private WorkspaceManager historyStore = WorkspaceManager.instance;
	/**
	 * historyStore is declared above, so it is set before this initializer runs.
	 */
	private TextHistoryContent content = historyStore.readJsonOrNew(historyStore.getTextHistoryFile(),
			TextHistoryContent.class);

	private TextHistoryService() {
	}

	public List<String> getHistory(String name) {
		return content.getHistory(name);
	}

	public void clearHistory(String search) {
		content.clearHistory(search);
		save();
	}

	/**
	 * Blank text, meaning null, empty or whitespace only, is ignored and nothing is saved.
	 */
	public void addToHistory(String name, String text) {
		if (StringUtils.isBlank(text)) {
			return;
		}
		content.addToHistory(name, text);
		save();
	}

	public void save() {
		historyStore.writeJson(historyStore.getTextHistoryFile(), content);
	}
}
