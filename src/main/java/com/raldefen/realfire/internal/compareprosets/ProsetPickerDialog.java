/*
 * A dialog for picking Profiles and Permission Sets, possibly from several connections, with an
 * available table on the left and a selected table on the right. The available table is filled
 * from the chosen connection's favorites manager and reloads whenever the connection combo
 * changes, and its search box filters it in place. Add and remove actions copy table selections
 * into or out of the selectedProsets list, and every change redraws the selected table from that
 * list. On OK the list is checked and left for the caller to read through getSelectedProsets.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.GridSashForm;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ProsetPickerDialog extends BaseDialog {

	private ProsetTableWidget availableList;
	private ConnectionCombo connectionCombo;
	private ProsetTableWidget selectedList;
	/**
	 * The single source for the right-hand table, and also what getSelectedProsets returns after
	 * the dialog closes.
	 */
	private List<Proset> selectedProsets = new ArrayList<>();
	
	public ProsetPickerDialog(Shell shell, List<Proset> selectedItems) {
		super(shell, "GlobalProsetPickerDialog", true);	
		selectedProsets = Dtils.listOf(selectedItems);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Select Profiles/Permission Sets");
		setMessage("Select connection and then select one or more Profile/Permission Sets");
	
		Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		DisposableComposite sashForm = new DisposableComposite(dialogArea);
		
		GridSashForm gSashForm = new GridSashForm(sashForm, SWT.HORIZONTAL );
		// The available group is built first, so its table and connection combo exist before the
		// selected table; the selected list is filled only after both groups exist.
		createAvailableGroup(gSashForm);
		createSelectedGroup(gSashForm);
		
		// Equal weights split the sash into two halves.
		gSashForm.applyWeights(1, 1);
				
		selectedList.setProsets(selectedProsets);
		
		availableList.setFocus();
		
		return dialogArea;
	}
	
	
	private void createSelectedGroup(GridSashForm parent) {
		Group availableGroup = new Group(parent, SWT.NONE);
		availableGroup.setText("Selected Profiles/Permsets");
		availableGroup.setLayout(UiUtils.createGridLayout(1, 0, 0));
		
		ActionToolBar actionBar = new ActionToolBar(availableGroup);
		
		// The search only filters the rows shown and leaves selectedProsets unchanged.
		actionBar.addDataSearch((search) -> selectedList.setFilterText(search));
		actionBar.addSeparator();
		actionBar.addUnselectItem(this::removeSelected);
		actionBar.addBlankStatusLabel();
		
		selectedList = new ProsetTableWidget(availableGroup, actionBar::setStatusMessage, null);
		
	}
	

	private void removeSelected() {
		for (Proset eps : selectedList.getSelectedProsets()) {
			selectedProsets.remove(eps);
		}
		
		selectedList.setProsets(selectedProsets);
	}


	private void createAvailableGroup(Composite parent) {
		Group availableGroup = new Group(parent, SWT.NONE);
		availableGroup.setText("Available Profiles/Permsets");
		availableGroup.setLayout(UiUtils.createGridLayout(1, 0, 0));
		
		ActionToolBar actionBar = new ActionToolBar(availableGroup);
		connectionCombo = new ConnectionCombo(actionBar);
		actionBar.addControl(connectionCombo, 150);
		actionBar.addSeparator();
		actionBar.addDataSearch(this::filterAvailableProsets);
		actionBar.addSeparator();
		actionBar.addSelectItem(this::addSelected);
		actionBar.addSeparator();
		actionBar.addBlankStatusLabel();
		
		connectionCombo.setSelectionListener(c -> loadAvailableProsets());
		
		// The callback runs addSelected, which also writes to selectedList, and that table is
		// created by the next group before any user action can fire the callback.
		availableList = new ProsetTableWidget(availableGroup, actionBar::setStatusMessage, (eps) -> addSelected());
		// Fills the table right away for the connection the combo currently shows.
		loadAvailableProsets();
	}
	
		
	private void filterAvailableProsets(String searchTerm) {
		availableList.setFilterText(searchTerm);
	}

	/**
	 * The contains check skips entries already chosen, judged by Proset equality, so adding the
	 * same row twice keeps one copy.
	 */
	private void addSelected() {
		for (Proset eps : availableList.getSelectedProsets()) {
			if(!selectedProsets.contains(eps))
				selectedProsets.add(eps);
		}
		
		selectedList.setProsets(selectedProsets);
	}
	
	
	private void loadAvailableProsets() {
		SalesforceConnection connection = connectionCombo.getSelectedConnection();
		// Rows are sorted by label before display, and a combo change replaces the whole list.
		availableList.setProsets(connection.getFavoritesManager().getAllProsets()
				.stream().sorted(TypeUtils.compare(Proset::getLabel)).collect(Collectors.toList()));
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID,
				IDialogConstants.OK_LABEL, true);
		
	    createButton(parent, IDialogConstants.CANCEL_ID,
		        IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		return new Point(1000, 600);
	}
	
	public List<Proset> getSelectedProsets() {
		return selectedProsets;
	}

	
	@Override
	protected void okPressed() {
		// With nothing picked yet, the rows selected in the available list are taken
		if(selectedProsets.isEmpty()) {
			List<Proset> prosets = availableList.getSelectedProsets();
			if(prosets.isEmpty()) {
				setErrorMessage("Please select one or more Profiles/Permsets and try again");
				return;
			}
			selectedProsets.addAll(prosets);
		}
		
		// For example, 101 chosen items show the error and keep the dialog open, while 100 are
		// still accepted.
		if(selectedProsets.size() > 100) {
			setErrorMessage("You can only select upto 100 Profiles/Permsets but current selected " + 
					selectedProsets.size()  + ". Please unselect few and try again.");
			return;
		}
		
		super.okPressed();
	}
	
	
}
