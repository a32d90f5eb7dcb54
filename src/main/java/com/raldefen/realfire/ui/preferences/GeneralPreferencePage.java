/*
 * Preference page for general settings: a background color for filtered controls, the message
 * popup close delay, the choice of diff editor, an external text editor executable, and default
 * folders for the file open and save dialogs. Each setting is added as a spacer, then its editor,
 * then a help label. All of them are bound to keys in the preference store that init attaches.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.DirectoryFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class GeneralPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * The constant is named ID, and its value lacks the realfire segment found in this package's
	 * name.
	 */
	public static final String ID = "com.raldefen.ui.preferences.GeneralPreference";

	public GeneralPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		addField(new ColorFieldEditor("general.treeFilterBgColor", "Filtered Control Background Color", getFieldEditorParent()));
		addField(new LabelFieldEditor("This is the background color to set to in some controls, when a filter has been applied", getFieldEditorParent()));

		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// This editor sets no range of its own; the 5 to 60 second bounds appear only in the label
		// text below.
		addField(new IntegerFieldEditor("general.messagePopup.closeDelaySecs", "Message Popup Close Delay (secs)", getFieldEditorParent()));
		addField(new LabelFieldEditor("Number of seconds after which the message popup dialog auto closes (between 5 and 60 secs)", getFieldEditorParent()));
		
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// Each row is a label followed by its stored value, so choosing Browser Based saves
		// browser under diff.editor; this key has no general. prefix.
		addField(new ComboFieldEditor("diff.editor", "Diff Editor", new String[][] 
				{ { "Default", "default"}, { "Eclipse Based", "eclipse" }, { "Browser Based", "browser"} }, getFieldEditorParent()));
		addField(new LabelFieldEditor("The type of Diff editor to use.", getFieldEditorParent()));

		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// The editor only records the chosen executable's path; nothing on this page runs it.
		addField(new FileFieldEditor("general.textEditorPath", "External Text Editor", getFieldEditorParent()));
		addField(new LabelFieldEditor("Specify the external text editor (executable) to use to open some of the Metadata files", getFieldEditorParent()));
		
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// The open and save folders use separate keys, so the two dialogs can default to different
		// directories.
		addField(new DirectoryFieldEditor("general.defaultFileOpenDir", "Default File Open Folder", getFieldEditorParent()));
		addField(new LabelFieldEditor("Specify the directory to which File Open dialog will be defaulted to.\nIf blank, it will be defaulted to last used directory.", getFieldEditorParent()));

		addField(new SpacerFieldEditor(getFieldEditorParent()));
		addField(new DirectoryFieldEditor("general.defaultFileSaveDir", "Default File Save Folder", getFieldEditorParent()));
		addField(new LabelFieldEditor("Specify the directory to which File Save dialog will be defaulted to.\nIf blank, it will be defaulted to last used directory.", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());	
		setDescription("General Preferences");
	}

}
