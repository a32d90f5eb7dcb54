/*
 * Composite with a Build button above a SourceEditor that holds the SOQL text. Pressing Build
 * opens a SoqlBuilderDialog for the connection and, when the dialog returns OK with a query,
 * writes that query into the editor. Without a connection, the button only reports an error
 * through the optional handler. The openResults flag is read each time Build is pressed, so
 * setOpenResults affects the next dialog.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.fields.SoqlBuilderDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * SOQL text with a Build button that opens the SOQL builder for the connection; the built query
 * replaces the text. Whether the builder may execute the query to show results is set by
 * setOpenResults.
 */
public class SoqlEditorComposite extends Composite {

	private final SalesforceConnection connection;
	private final Consumer<StatusMessage> errorHandler;
	private final SourceEditor soqlText;
	/**
	 * Defaults to true, so the builder may execute queries unless setOpenResults(false) is called.
	 */
	private boolean openResults = true;

	public SoqlEditorComposite(Composite parent, SalesforceConnection connection, String soql,
			Consumer<StatusMessage> errorHandler) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.errorHandler = errorHandler;

		setLayout(UiUtils.createGridLayout(1, 0, 3));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// In the one-column layout the button sits left-aligned on its own row, and the editor
		// below takes the remaining space.
		Button buildButton = new Button(this, SWT.NONE);
		buildButton.setText("Build Soql...");
		buildButton.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1));
		buildButton.addSelectionListener(UiUtils.createSelectionAdapter(e -> buildSoql()));

		soqlText = new SourceEditor(this, true, false, true, true, soql);
		soqlText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	private void buildSoql() {
		if (connection == null) {
			// With no handler, the click has no visible effect.
			if (errorHandler != null) {
				errorHandler.accept(StatusMessage.createError("Select a connection to build the Soql"));
			}
			return;
		}
		// setExecuteEnabled returns a SoqlBuilderDialog, which is what gets opened below.
		SoqlBuilderDialog dialog = new SoqlBuilderDialog(getShell(), connection, null, true)
				.setExecuteEnabled(openResults);
		// open() returns the JFace return code, where 0 means OK; a cancelled dialog or a null
		// query leaves the text unchanged.
		if (UiUtils.isZero(dialog.open()) && dialog.getSoql() != null) {
			setQueryText(dialog.getSoql());
		}
	}

	public String getQueryText() {
		String text = soqlText.getText2();
		// Never null: a missing text comes back as empty.
		return text == null ? "" : text;
	}

	public void setQueryText(String soql) {
		soqlText.setText(soql);
	}

	public void setOpenResults(boolean openResults) {
		this.openResults = openResults;
	}

	@Override
	public boolean setFocus() {
		// Focus goes straight to the editor, so typing starts in the query text.
		return soqlText.setFocus();
	}

	@Override
	protected void checkSubclass() {
		// Subclassing this SWT widget is intended
	}
}
