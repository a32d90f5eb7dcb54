/*
 * Preference page with two fallback notification targets, default emails and a default Slack URL.
 * Each is a free-text field with a help label below it, saved to the shared preference store.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class NotificationsPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public NotificationsPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		// Nothing here splits or validates the addresses, so any string, including an empty one,
		// is stored as typed.
		addField(new StringFieldEditor("notification.defaultEmails", "Default Notification Emails", getFieldEditorParent()));
		addField(new LabelFieldEditor("Notification emails to use if a Dataload or Deployment is not configured with one.", getFieldEditorParent()));
		
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// Also accepted as typed; the page does not check that the text is a well-formed URL.
		addField(new StringFieldEditor("notification.defaultSlackUrl", "Default Notification Slack Url", getFieldEditorParent()));
		addField(new LabelFieldEditor("Notification Slack Url to use if a Dataload or Deploymentis not configured with one.", getFieldEditorParent()));
		
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());	
		setDescription("Notification Preferences");
	}

}
