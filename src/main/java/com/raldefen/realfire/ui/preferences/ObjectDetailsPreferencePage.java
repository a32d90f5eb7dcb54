/*
 * Preference page for the object details screen: the record count for limited data previews and
 * the default field group. Each setting is set off by a spacer and explained by a label, and both
 * are stored in the shared preference store.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ObjectDetailsPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public ObjectDetailsPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// The 1 to 2000 range is given only in the label; this editor sets no range itself.
		addField(new IntegerFieldEditor("objectDetails.previewDataRecordsLimit", "View Data Limited Records Count", getFieldEditorParent()));
		addField(new LabelFieldEditor("Maximum number of records to fetch to show in View Data tab for Limited Records data set. Must be between 1 and 2000", getFieldEditorParent()));

		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// The key is spelled defualtFieldGroupId, and readers must use that exact string. The
		// stored value is the second string of the chosen row, so All Custom Fields saves
		// all_custom_fields. The choices appear in one column inside a group box.
		addField(new RadioGroupFieldEditor("objectDetails.defualtFieldGroupId", "Default Field Group", 1, 
				new String[][] { 
				{ "All Fields", "all_fields" }, 
				{ "All without System Fields", "all_except_system_fields" }, 
				{ "All Standard Fields", "all_standard_fields" },
				{ "All Custom Fields", "all_custom_fields" } 
		}, getFieldEditorParent(), true));
		addField(new LabelFieldEditor("The default Field Group to use for all Objects", getFieldEditorParent()));
		
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());	
		setDescription("Objects Details screen Preferences");
	}

}
