/*
 * Top-level preference page that holds no settings, only a label pointing the user to the category
 * pages beneath it.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class RealfirePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	public static final String ID = "com.raldefen.ui.preferences.Realfire";
	
	public RealfirePreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new LabelFieldEditor("Choose one of the category on the left to access the preferences", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		// Still attaches the shared store, as the other preference pages here do in init.
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Realfire Preferences");
	}

}
