/*
 * Shows a failed query as three stacked views: the error text in dark red, the SOQL as the user
 * typed it, and the processed SOQL that was executed. Both SOQL views are highlighted as sfsql.
 * All content is set once in the constructor; the panel has no behaviour afterwards.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.widgets.SourceLanguage;
import com.raldefen.realfire.internal.common.widgets.TMSourceViewer;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.wb.swt.SWTResourceManager;

public class SoqlErrorPanel extends Composite {
	
	private TMSourceViewer processedSoqlEditor;
	private SourceEditor errorText;
	private TMSourceViewer userSoqlEditor;

	/**
	 * error must be non-null because it is trimmed before display.
	 */
	public SoqlErrorPanel(Composite parent, SalesforceConnection connection, String userSoql, String executedSoql, String error) {
		super(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		// Zero margins so the panel's children line up with the enclosing composite.
		setLayout(gridLayout);
		
		Label lblError = new Label(this, SWT.NONE);
		lblError.setText("Error");
		
		this.errorText = new SourceEditor(this, false, true, false);
		this.errorText.setForeground(SWTResourceManager.getColor(SWT.COLOR_DARK_RED));
		GridData gd_errorText = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
		// Fills and grows with the panel, starting 152 pixels tall.
		gd_errorText.heightHint = 152;
		this.errorText.setLayoutData(gd_errorText);
		
		// Leading and trailing whitespace is trimmed off the message before display.
		UiUtils.setTextOrEmpty(errorText, error.trim());
		
		
		Label lblUserSoql = new Label(this, SWT.NONE);
		lblUserSoql.setText("User Soql");
		
		// The two SOQL viewers get no layout data, so they keep their natural size below the error
		// area.
		this.userSoqlEditor = new TMSourceViewer(this, true, false);
		this.userSoqlEditor.setTextForLanguage(SourceLanguage.sfsql, userSoql);
		
		
		Label lblExecutedSoql = new Label(this, SWT.NONE);
		lblExecutedSoql.setText("Processed Soql");
		
		this.processedSoqlEditor = new TMSourceViewer(this, true, false);
		this.processedSoqlEditor.setTextForLanguage(SourceLanguage.sfsql, executedSoql);
		
	}
	
	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
	
}
