/*
 * Modal dialog that lists the given records in a datatable and lets the user pick from them. The
 * caller passes the table config and records, opens the dialog, then reads getSelectedRecords.
 * Confirming requires a selection, whether through the OK button or the table's action handler,
 * since both go through okPressed.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RecordLookupDialog extends BaseDialog {
	
	private DatatableConfig<SfdcRecord> tableConfig;
	private List<SfdcRecord> records;

	private DatatableViewer<SfdcRecord> viewer;
	
	private List<SfdcRecord> selected;
	private String message;
	private String title;
	
	public RecordLookupDialog(Shell shell, String title, String message, DatatableConfig<SfdcRecord> tableConfig, List<SfdcRecord> records) {
		super(shell, "RecordLookupDialog", true);
		this.title = title;
		this.message = message;
		this.tableConfig = tableConfig;
		this.records = records;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite comp = (Composite) super.createDialogArea(parent);
		createTable(new MarginDisposableComposite(comp));
		setTitle(title);
		setMessage(message);
		return comp;
	}
	
	private void createTable(Composite parent) {
		// The config is named after this dialog class and its action handler is pointed at
		// okPressed. Opening the dialog therefore changes the caller's config object.
		tableConfig.setName(this.getClass().getName());
		tableConfig.setActionHandler(l-> okPressed());
		
		viewer = new DatatableViewer<>(parent, tableConfig);
		viewer.setItems(records);
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
	    createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 600);
	}

	@Override
	protected void okPressed() {
		// Without a selection, the dialog stays open and shows an error message.
		if(viewer.hasSelection()) {
			this.selected = viewer.getSelectedItems();
			super.okPressed();
		} else {
			setErrorMessage("Please select a record and try again.");
		}
	}
	
	/**
	 * Null unless the dialog was closed via OK with a selection.
	 */
	public List<SfdcRecord> getSelectedRecords() {
		return selected;
	}
}
