/*
 * Dialog built on BaseDialog that lays out a single DatatableViewer filling the dialog area and
 * loads it with the rows given at construction. The title and message are set while the area is
 * created. The only button is Close, which closes the dialog. The config and rows are kept as
 * given and handed to the viewer.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows rows in a data table inside a dialog, for reading only; it closes with Close.
 */
public class DatatableViewerDialog<T> extends BaseDialog {

	private final String title;
	private final String message;
	private final DatatableConfig<T> config;
	private final List<T> rows;

	public DatatableViewerDialog(Shell parentShell, String title, String message, DatatableConfig<T> config,
			List<T> rows) {
		super(parentShell, "DatatableViewerDialog", false);
		this.title = title;
		this.message = message;
		this.config = config;
		this.rows = rows;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// The area from BaseDialog is the parent for a one-column content composite, so the viewer
		// can fill all the space in both directions.
		Composite container = (Composite) super.createDialogArea(parent);
		Composite content = new Composite(container, SWT.NONE);
		content.setLayout(new GridLayout(1, false));
		content.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		DatatableViewer<T> viewer = new DatatableViewer<>(content, config);
		viewer.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		// The rows are set once here; this class pushes no later changes of the list to the
		// viewer.
		viewer.setItems(rows);

		setTitle(title);
		// A null message is shown as empty text.
		setMessage(Dtils.emptyIfNull(message));
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Created as the default button, so Enter also closes the dialog.
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CLOSE_ID) {
			// Handled here with an early return, so the superclass never sees the Close id.
			close();
			return;
		}
		// Any other id keeps BaseDialog's handling.
		super.buttonPressed(buttonId);
	}

	@Override
	protected Point getRfeInitialSize() {
		// Initial size of 800 by 600 pixels.
		return new Point(800, 600);
	}
}
