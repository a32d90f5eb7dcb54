/*
 * Dialog for choosing saved enablement states to delete. It lists the handler's saved states in a
 * checkable tree and stores the ticked ones when Delete, the OK button, is pressed. The caller
 * reads them with getSelectedStates after open() returns OK.
 */
package com.raldefen.realfire.internal.actionstoggler;

import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.CheckableFilterTree;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.metadata.actionstoggler.model.ActionsSavedState;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class DeleteStatesDialog extends BaseDialog {

	private ActionsTogglerHandler stateStore;
	private CheckableFilterTree<ActionsSavedState> stateList;
	/**
	 * Stays null unless okPressed runs, so it is only meaningful after the dialog closed with
	 * Delete.
	 */
	private List<ActionsSavedState> states;
	
	public DeleteStatesDialog(Shell parentShell, ActionsTogglerHandler stateStore) {
		super(parentShell, "ManageActionsTogglerStatesDialog", true);
		this.stateStore = stateStore;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite currentDocPanel = new Composite(container, SWT.NONE);
		currentDocPanel.setLayout(UiUtils.createGridLayout(1, 3, 0));
		currentDocPanel.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		DatatableConfig<ActionsSavedState> columnConfig = new DatatableConfig<>();
		// The states are fetched from the handler each time the dialog area is built.
		columnConfig.setItems(stateStore.getSavedStates());
		stateList = new CheckableFilterTree<>(currentDocPanel, columnConfig);

		setTitle("Select Saved States to Delete");

		return container;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		// The OK id is relabelled "Delete" and made the default button, so okPressed is what
		// confirms the deletion.
		createButton(parent, IDialogConstants.OK_ID, "Delete", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(450, 300);
	}

	@Override
	protected void okPressed() {
		// Read before super.okPressed(), which closes the dialog and disposes the tree.
		states = stateList.getSelectedItems();
		super.okPressed();
	}
	
	public List<ActionsSavedState> getSelectedStates() {
		return states;
	}
}
