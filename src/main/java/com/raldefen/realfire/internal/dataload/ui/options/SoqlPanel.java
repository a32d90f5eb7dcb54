/*
 * Edits a Salesforce query as a data load source option. The constructor lays out a label and a
 * query editor in two columns, then fills the editor from the "soql" property. applyChanges writes
 * the editor text back under the same key, and isOptionsValid rejects a blank query by reporting
 * an error through errorHandler and focusing the editor.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Properties;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.SoqlEditorComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class SoqlPanel extends SourceOptionsPanel {

	private SoqlEditorComposite soqlEditor;
	private SalesforceConnection connection;
	/**
	 * Same Properties object that is handed to the superclass, kept here so loadSoql and
	 * applyChanges can read and write the "soql" key.
	 */
	private Properties<?> properties2;

	public SoqlPanel(Composite parent, SalesforceConnection connection, Properties<?> properties, Runnable changeListener, Consumer<StatusMessage> errorHandler) {
		super(parent, properties, changeListener, errorHandler);
		this.connection = connection;
		this.properties2 = properties;

		GridLayout gl_sqlComposite = new GridLayout(2, false);
		gl_sqlComposite.marginWidth = 0;
		gl_sqlComposite.marginHeight = 0;
		setLayout(gl_sqlComposite);
		
		Label lblSoql = new Label(this, SWT.NONE);
		lblSoql.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		lblSoql.setText("Soql");
		
		soqlEditor = new SoqlEditorComposite(this, connection, null, errorHandler);
		soqlEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		// Must run after soqlEditor is created, since loadSoql writes straight into it.
		loadSoql();
	}
	
	public void setEditable(boolean editable) {
		soqlEditor.setOpenResults(editable);
	}
	
	private void loadSoql() {
		soqlEditor.setQueryText(properties2.getString("soql"));
	}
	
	@Override
	protected void checkSubclass() {
	}
	
	@Override
	protected void applyChanges() {
		properties2.setString("soql", soqlEditor.getQueryText());
	}
	
	@Override
	public boolean isOptionsValid() {
		// isBlank treats null, empty and whitespace-only text alike, so each of these fails
		// validation.
		if(StringUtils.isBlank(soqlEditor.getQueryText())) {
			errorHandler.accept(StatusMessage.createError("Please specify Salesforce query"));
			soqlEditor.setFocus();
			return false;
		}
		return true;
	}
}
