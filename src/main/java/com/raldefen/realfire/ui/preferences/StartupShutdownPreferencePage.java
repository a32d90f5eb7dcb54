/*
 * Preference page with a single checkbox deciding whether exiting asks for confirmation, stored
 * under general.exitConfirmation in the shared store.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class StartupShutdownPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	public static final String ID = "com.raldefen.ui.preferences.StartupShutdown";

	public StartupShutdownPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		// Leaves an empty row between the page description and the checkbox.
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		addField(new BooleanFieldEditor("general.exitConfirmation", "Prompt for Exit confirmation", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Preferences used during Startup and Shutdown of Realfire");
	}
	

}
