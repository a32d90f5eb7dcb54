/*
 * Resizable dialog that shows the child records of one or more parent records, with one tab per
 * child relationship field. The tabs are built in createDialogArea, so refreshRecords can only be
 * called once the dialog area exists. refreshRecords passes the new parent records to the tabs and
 * retitles the dialog according to how many parents were given.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChildRecordsDialog extends BaseDialog {

	private List<String> fieldNames;
	private Composite container;
	private SoqlQueryState queryState;
	private ChildRecordsTabs tabs;

	public ChildRecordsDialog(Shell parentShell, SoqlQueryState queryState, List<String> parentFields) {
		super(parentShell, SWT.TITLE | SWT.CLOSE | SWT.MAX | SWT.RESIZE, "ChildRecordsViewerDialog", true);
		this.queryState = queryState;
		this.fieldNames = parentFields;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		container = new Composite(area, SWT.NONE);
		container.setLayout(new GridLayout(1, false));
		container.setLayoutData(new GridData(GridData.FILL_BOTH));

		tabs = new ChildRecordsTabs(container, queryState, fieldNames);

		return area;
	}

	// Only a single button, labelled Close, is shown
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Create OK button
		Button okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		okButton.setText("Close");
	}

	@Override
	// define the initial size of the dialog
	protected Point getRfeInitialSize() {
		return new Point(900, 500);
	}

	public void refreshRecords(List<SfdcRecord> records) {
		tabs.refreshRecords(records);
		// With exactly one parent, the title names the object, the record id and, when present,
		// the record name. Otherwise it gives the count, so 3 records give "Child Records of
		// Selected 3 Parent Records" and an empty list shows 0.
		if (records.size() == 1) {
			SfdcRecord record = records.get(0);
			String recordName = record.getName();
			setTitle("Child Records of " + queryState.getSobject().getName() + " - " + record.getId()
					+ (recordName == null ? "" : " - " + recordName));
		} else {
			setTitle("Child Records of Selected " + records.size() + " Parent Records");
		}
	}

	/**
	 * True once the container is disposed or was never created, which tells callers whether the
	 * dialog content can still be used.
	 */
	public boolean isContentDisposed() {
		return UiUtils.isDisposedOrNull(container);
	}

}
