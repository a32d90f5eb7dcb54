/*
 * Holds the parent/child browser settings in one shared instance, read from a workspace JSON file
 * when the instance is created and written back on each setSettings. getFieldsFor answers
 * per-object extra-field lookups from a map built lazily out of the settings' additional-field
 * entries, keyed by each entry's object name; saving drops the map so the next lookup rebuilds it
 * from the new settings.
 */
package com.raldefen.realfire.internal.parentchildbrowser;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.parentchildbrowser.model.ParentChildBrowserSettings;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class ParentChildBrowserSettingsStore {

	public static ParentChildBrowserSettingsStore instance = new ParentChildBrowserSettingsStore();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	
	private ParentChildBrowserSettings settings;

	/**
	 * Lookup cache built on demand; null means it must be rebuilt from the current settings.
	 */
	private Map<String, RecordPreviewFields> fieldsBySobject;

	private ParentChildBrowserSettingsStore() {
		settings = workspace.readJsonOrNew(workspace.getParentChildBrowserSettingsFile(), ParentChildBrowserSettings.class);
	}

	public List<String> getFieldsFor(String sobject) {
		if (fieldsBySobject == null) {
			fieldsBySobject = Dtils.toMapIgnoreCase(settings.getAdditionalFields(), e -> e.getSobject());
		}
		
		// An object with no entry gets an empty list rather than null.
		return fieldsBySobject.containsKey(sobject) ? fieldsBySobject.get(sobject).getFields() : Dtils.emptyList();
	}

	public ParentChildBrowserSettings getSettings() {
		// Returns the live object, not a copy, so changes made by callers stay in memory until
		// setSettings saves them.
		return settings;
	}

	public void setSettings(ParentChildBrowserSettings settings) {
		this.settings = settings;
		saveSettings();
	}

	private void saveSettings() {
		workspace.writeJson(workspace.getParentChildBrowserSettingsFile(), settings);
		fieldsBySobject = null;
	}
	
	
}
