/*
 * Shows sample records of one object, loaded the first time execute runs. execute reads the cached
 * object details and then either builds a SoqlDataGrid and fills it from a field-group query
 * limited by the preview preference, or shows a dark red message when the object can't be queried.
 * runQuery reruns the grid with another script but does nothing until execute has created the
 * grid.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.SWTResourceManager;

public class SobjectPreviewPanel extends MarginDisposableComposite implements Executable {
	
	private SoqlDataGrid previewTable;
	private SalesforceConnection connection;
	private SourceEditor statusLabel;
	private String sobjectName;

	private boolean loaded;

	public SobjectPreviewPanel(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.sobjectName = sobjectName;
	}
	
	public void runQuery(String script) {
		// previewTable exists only after execute has found the object queryable, so this returns
		// without effect before that and for objects that can't be queried.
		if (previewTable == null) return;
		
		previewTable.runSoqlWithOptions(connection, script, 100, new SoqlQueryOptions());
		layout();
		
		
	}

	private void createPreviewTable() {

		previewTable = new SoqlDataGrid(this, null, true, sobjectName, true, false, null);
		previewTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		previewTable.setLayout(UiUtils.createGridLayout(1, 0, 0));
		
	}

	private void showMessage(String message) {
		showStatus(message, true);
		
	}

	private void showStatus(String message, boolean error) {
		// Each call adds a new SourceEditor to the panel, and statusLabel keeps only the latest
		// one.
		statusLabel = new SourceEditor(this, false, true, false);
		statusLabel.setText(message);
		statusLabel.setForeground(error ? SWTResourceManager.getColor(SWT.COLOR_DARK_RED) : null);
		
	}

	@Override
	public void execute() {
		
		if (loaded) return;
		
		SobjectDetails sobject = connection.getCachedObjectDetails(sobjectName);

		if (sobject. isQueryable()) {
			createPreviewTable();
			String soql = ScriptExecutor.formatWithFieldGroup(connection, sobjectName, Preferences.getPreviewDataLimit());
			previewTable.runSoqlWithOptions(connection, soql, 2000, new SoqlQueryOptions());
		} else {
			
			showMessage(sobject.getLabel() + " doesn't support querying data");
		}
		
		layout();
		
		
		// Set even when querying isn't supported, so the message is added only once, and later
		// calls return at the top.
		loaded = true;

	}
	

}
