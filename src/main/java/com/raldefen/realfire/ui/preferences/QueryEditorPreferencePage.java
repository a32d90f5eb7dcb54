/*
 * Preference page in grid layout that binds five query editor and datagrid settings to the shared
 * preference store. The workbench calls init before the page builds its controls, so the store set
 * there is the one each field editor loads from and saves to.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.ColorFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class QueryEditorPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	public static final String ID = "com.raldefen.ui.preferences.Soql";
	
	public QueryEditorPreferencePage() {
		super(GRID);
	}

	@Override
	protected void createFieldEditors() {
		// Each key string is the name the value is stored under, so renaming one here leaves the
		// saved value behind under the old name.
		addField(new StringFieldEditor("soql.nullString", "Null value alias String", getFieldEditorParent()));
		addField(new ColorFieldEditor("soqlDatagrid.nullColor", "Null value Background Color", getFieldEditorParent()));
		addField(new BooleanFieldEditor("soqlDatagrid.showFieldInfo", "Show Field Info", BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent()));
		addField(new BooleanFieldEditor("soql.formatDateDatetimes", "Format Date/Datetimes", BooleanFieldEditor.SEPARATE_LABEL, getFieldEditorParent()));
		addField(new IntegerFieldEditor("queryEditor.dmlWriteBatchSize", "DML Write Batch Size", getFieldEditorParent()));
	}

	@Override
	public void init(IWorkbench workbench) {
		setPreferenceStore(Preferences.getPreferenceStore());
		setDescription("Query Editor/Datagrid Preferences");
	}
	

}
