/*
 * Preference page with two thread limits for metadata list and content retrieval, one for
 * production orgs and one for non-production orgs. Each limit is an integer editor with a spacer
 * above and a help label below, bound to the shared preference store.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class MetadataPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public MetadataPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// The 1 to 10 bound is stated only in the label; the editor itself sets no range.
		addField(new IntegerFieldEditor("metadata.prodThreads", "Prod Concurrency Limit", getFieldEditorParent()));
		addField(new LabelFieldEditor("Maximum number of threads to use while fetching metadaa list and content in Production. Must be between 1 and 10.", getFieldEditorParent()));
		
		addField(new SpacerFieldEditor(getFieldEditorParent()));
		// Stored under its own key, so the two limits can differ, for example 2 for production and
		// 8 for sandboxes.
		addField(new IntegerFieldEditor("metadata.nonProdThreads", "Non-Prod Concurrency Limit", getFieldEditorParent()));
		addField(new LabelFieldEditor("Maximum number of threads to use while fetching metadaa list and content in Non-Production orgs (Sandboxes and devorgs). Must be between 1 and 10.", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Preferences that deals with Metadata list/content retrieval, management and deployment");
	}

}
