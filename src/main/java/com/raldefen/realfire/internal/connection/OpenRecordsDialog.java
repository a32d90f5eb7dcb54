/*
 * Dialog that takes free text, finds Salesforce record ids in it and returns them on OK. The
 * editor starts with the text given to the constructor. OK and the extra View Parsed Ids button
 * both run UiUtils.extractSalesforceIds on the editor content and show an error when no ids are
 * found. View Parsed Ids groups the ids by object through the connection and lists them in an info
 * box, while OK stores the list for getRecordIds and closes the dialog.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class OpenRecordsDialog extends BaseDialog {

	private SalesforceConnection connection;
	private SourceEditor idsPicker;
	/**
	 * Set only when OK succeeds, so it stays null after Cancel.
	 */
	private List<String> recordIds;
	private String initialIds;

	public OpenRecordsDialog(Shell parentShell, SalesforceConnection connection, String initialIds) {
		super(parentShell, "OpenRecordsDialog", true, true);
		this.connection = connection;
		this.initialIds = initialIds;
	}

	protected Control createDialogArea(Composite parent) {
		setMessage("Enter Ids or text containing ids which belongs to one or more objects and click Ok. You can click on View Ids to see list of parsed record ids");
		Composite container = (Composite) super.createDialogArea(parent);
		
		MarginDisposableComposite cache = new MarginDisposableComposite(container);
		idsPicker = new SourceEditor(cache, true, false, false);
		idsPicker.setText(initialIds);

		setTitle("Ids Picker - " + connection.getName());
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// The listener on this button shows the parsed ids in a separate info box.
		Button viewIdsButton = createButton(parent, 998, "View Parsed Ids", false);
		viewIdsButton.addSelectionListener(UiUtils.createSelectionAdapter((Consumer<SelectionEvent>) e -> showParsedIds()));
	}

	private void showParsedIds() {
		List<String> recIds = UiUtils.extractSalesforceIds(idsPicker.getText2());
		if (recIds.isEmpty()) {
			setErrorMessage("Please enter one or more valid Record Ids and try again");
			return;
		}
		// Maps each object name to the ids whose key prefix belongs to it.
		MultiMap<String, String> keyPrefixMap = connection.groupKeysByPrefix(recIds, true);

		StringBuilder msg = new StringBuilder();
		// Object names are sorted, and each one becomes a block with the name followed by one id
		// per line, with a blank line between blocks; trim removes the leading newlines.
		for (String sobject : Dtils.listOf(keyPrefixMap.keySet()).stream()
				.sorted()
				.collect(Collectors.toList())) {
			msg.append("\n\n").append(sobject).append("\n")
				.append(Dtils.join(keyPrefixMap.get(sobject), "\n"));
		}
		UiUtils.showInfo("Parsed Ids", (Object) msg.toString().trim());
	}

	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	@Override
	protected void okPressed() {
		List<String> recIds = UiUtils.extractSalesforceIds(idsPicker.getText2());
		// The dialog stays open with an error when no ids are found, so getRecordIds never returns
		// an empty list after OK.
		if (recIds.isEmpty()) {
			setErrorMessage("Please enter one or more valid Record Ids and try again");
			return;
		}
		
		recordIds = recIds;
		super.okPressed();
	}

	/**
	 * Null unless the dialog was closed with OK.
	 */
	public List<String> getRecordIds() {
		return recordIds;
	}
}
