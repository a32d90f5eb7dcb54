/*
 * Modal dialog that edits a PicklistEditValue: values go one per line in a source editor, and two
 * checkboxes hold the sort and default-first flags. createDialogArea builds the controls, then
 * populateControls copies the model into them. okPressed writes the edits back into that same
 * model object before closing, and callers read the result through getPicklist. On cancel, the
 * model is left as it was.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.SourceEditor;

import java.util.Arrays;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class PicklistEditDialog extends BaseDialog {

	private SourceEditor sourceEditor;
	private PicklistEditValue picklist;
	private Button sortButton, firstDefaultButton;

	public PicklistEditDialog(Shell parentShell, PicklistEditValue picklist) {
		super(parentShell, "PicklistEditDialog", true);
		// A null picklist falls back to a new PicklistEditValue, so the rest of the dialog reads
		// picklist without null checks.
		this.picklist = Dtils.firstNotNull(picklist, new PicklistEditValue());
		setHelpAvailable(false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Picklist Values");

		Composite mainArea = (Composite)super.createDialogArea(parent);

		Composite mainComp = new Composite(mainArea, SWT.NONE);
		mainComp.setLayout(new GridLayout(2, false));
		mainComp.setLayoutData(new GridData(GridData.FILL_BOTH));

		Label valuesLabel = new Label(mainComp, SWT.NONE);
		valuesLabel.setText("Values");
		// The empty label fills the second cell of the two-column grid, so the source editor
		// starts on its own row.
		new Label(mainComp, SWT.NONE);


		sourceEditor = new SourceEditor(mainComp, true, false, false, true);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);
		data.grabExcessHorizontalSpace = true;
		data.grabExcessVerticalSpace = true;
		// The editor spans both columns and takes the spare space, so resizing grows only the text
		// area while the two checkboxes share the last row.
		data.horizontalSpan = 2;
		sourceEditor.setLayoutData(data);

		sortButton = new Button(mainComp,SWT.CHECK);
		sortButton.setText("Sort Values");

		firstDefaultButton = new Button(mainComp,SWT.CHECK);
		firstDefaultButton.setText("Set First Value as Default");

		// This must run after both checkboxes exist, because populateControls writes into all
		// three controls.
		populateControls();

		return mainArea;
	}

	private void populateControls() {
		sourceEditor.setText(Dtils.join(picklist.getValues(), "\n"));
		firstDefaultButton.setSelection(picklist.isDefaultFirst());
		sortButton.setSelection(picklist.isSortValues());
	}

	@Override
	protected void okPressed() {

		// Splitting "a\nb\nc" gives three values. Empty lines in the middle become empty strings,
		// but String.split drops empty strings at the end.
		picklist.setValues(Arrays.asList(sourceEditor.getText2().split("\n")));
		picklist.setDefaultFirst(firstDefaultButton.getSelection());
		picklist.setSortValues(sortButton.getSelection());

		// The model is updated before super.okPressed closes the dialog, while the controls can
		// still be read.
		super.okPressed();
	}

	public PicklistEditValue getPicklist() {
		return picklist;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
	}

	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}

	public void setPicklist(PicklistEditValue picklist) {
		this.picklist = Dtils.firstNotNull(picklist, new PicklistEditValue());
		// Only the title changes here. Controls that already exist keep their old contents,
		// because populateControls runs only from createDialogArea.
		updateTitle();
	}

	private void updateTitle() {
		// With the model's toString, three values give the title "Picklist Values - Click to Edit
		// (3 values)".
		this.setTitle("Picklist Values" + (Dtils.isBlank(picklist) ? "" : (" - " + picklist)));
	}
}
