/*
 * Preference page for two update checkboxes, each preceded by an empty spacer row and followed by
 * a label explaining its effect. Unlike the other pages here it declares no ID constant.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class UpdatesPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public UpdatesPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// Field editors are laid out in the order they are added, so each explanatory label must
		// follow its checkbox.
		addField(new BooleanFieldEditor("updates.autoDownloadUpdates", "Automatically download updates", getFieldEditorParent()));
		addField(new LabelFieldEditor("If checked, new updates will be downloaded automatically and then install confirmation prompt will be shown", getFieldEditorParent()));

		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// Stored independently of the download setting; nothing on this page stops both boxes
		// being checked.
		addField(new BooleanFieldEditor("updates.manuallyInstallUpdates", "Manually install updates", getFieldEditorParent()));
		addField(new LabelFieldEditor("If checked, downloaded update will be shown and user would need to apply the updates manually", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Preferences control how new updates are downloaded and installed");
	}

}
