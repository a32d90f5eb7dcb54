/*
 * Shared holder of record preview settings, read from the workspace's settings JSON file when the
 * class initializes. getFields2 answers the field list for an object through a case-insensitive
 * map built on first use; setSettings writes the file and discards that map so the next lookup
 * rebuilds it from the new entries.
 */
package com.raldefen.realfire.internal.recordpreview;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewFields;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewSettings;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.List;
import java.util.Map;

public class RecordPreviewSettingsStore {
	public static RecordPreviewSettingsStore instance = new RecordPreviewSettingsStore();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	/**
	 * Relies on workspace being declared and assigned above, since field initializers run in
	 * declaration order.
	 */
	private RecordPreviewSettings settings = workspace.readJsonOrNew(workspace.getRecordPreviewSettingsFile(), RecordPreviewSettings.class);
	private Map<String, RecordPreviewFields> fieldsByObject;

	private RecordPreviewSettingsStore() {
	}

	public List<String> getFields2(String sobject) {
		if (fieldsByObject == null) {
			fieldsByObject = Dtils.toMapIgnoreCase(settings.getEntries(), p -> p.getSobject());
		}

		// An object with no entry yields an empty list, which makes RecordPreviewLoader fall back
		// to its default fields.
		return fieldsByObject.containsKey(sobject) ? fieldsByObject.get(sobject).getFields() : Dtils.emptyList();
	}

	public RecordPreviewSettings getSettings() {
		return settings;
	}

	public void setSettings(RecordPreviewSettings settings) {
		this.settings = settings;
		save();
	}

	private void save() {
		workspace.writeJson(workspace.getRecordPreviewSettingsFile(), settings);
		fieldsByObject = null;
	}
}
