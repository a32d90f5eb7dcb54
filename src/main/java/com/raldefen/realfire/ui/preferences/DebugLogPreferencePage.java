/*
 * Preference page with one integer setting, the debug log streaming refresh interval in
 * milliseconds, introduced by a help label and stored in the shared preference store.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class DebugLogPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public static final String Id = "com.raldefen.realfire.ui.preferences.DebugLogPreferencePage";

	
	public DebugLogPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		// The label gives the default as 10s while the field below is in milliseconds, so that
		// default corresponds to 10000.
		addField(new LabelFieldEditor("Indicates how often the data is refreshed while streaming the Debug Logs. Defaults to 10s", getFieldEditorParent()));
		// No setValidRange call is made, so only the IntegerFieldEditor's own default bounds
		// apply.
		addField(new IntegerFieldEditor("debugLog.streamingRefreshInterval", "Streaming Refresh Interval (ms)", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());	
		setDescription("Debug Log Preferences");
		setTitle("Debug Log");
	}

}
