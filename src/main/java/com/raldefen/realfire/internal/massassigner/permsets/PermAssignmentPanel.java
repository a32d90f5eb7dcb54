/*
 * An SWT panel that loads users and their permission set (or permission set license) assignments
 * from a Salesforce connection. It shows them as an editable grid, where selected cells can be
 * assigned, unassigned, reverted and saved. The toolbar is built with this panel as its action
 * handler, so refresh, filter and edit requests arrive through the PermsetActions methods here.
 * applyGroup fetches data asynchronously, and populate then rebuilds the model, its three grid
 * providers and the table on the UI thread. Saving runs as a background progress task and
 * refreshes the table on the UI thread once the model is committed.
 */
package com.raldefen.realfire.internal.massassigner.permsets;

import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.connection.ProsetManager;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.PermAssignmentInfo;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.UserFilter;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class PermAssignmentPanel extends Composite implements PermsetActions{

	private PermsetToolbar toolBar;
	private SalesforceConnection connection;
	private ProsetManager assignmentService;
	private Composite contentArea;

	private PermsetRowHeaderProvider userColumns;
	private PermsetColumnProvider permSetColumns;
	private PermsetBodyProvider assignmentColumns;
	private TablePanel table;
	private PermsetAssignments model;

	private ProgressPanel progressView;

	private ProsetType prosetType;

	public PermAssignmentPanel(Composite parent, SalesforceConnection connection, ProsetType prosetType) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.assignmentService = connection.getFavoritesManager();
		this.prosetType = prosetType;
		this.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		this.setLayout(UiUtils.createGridLayout(1, 3, 5));
		// When this edition check fails, only a notice is shown and the toolbar, contentArea and
		// table all stay null.
		if(!LicenseManager.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, (prosetType.isPermset() ? "Permission Set" : "Permission Set License") + " assigner is not available in this edition");
			return;
		}
		this.toolBar = new PermsetToolbar(this, connection, prosetType, this);

		contentArea = new Composite(this, SWT.NONE);
		contentArea.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		contentArea.setLayout(UiUtils.createGridLayout(1, 0, 0));
		// Placeholder text that sits in contentArea until a refresh replaces the area's children
		// with a progress panel and then the table.
		SourceEditor uiViewer = new SourceEditor(contentArea, true, true, false);
		if (prosetType.isPermset()) {
			uiViewer.setText("Click Refresh icon to fetch Users and current Permission Set assignments.\n\n"
					+ "Note that for Orgs with many Users and Permission Sets, it may take a while to load all details. You can "
					+ "speed up the process by retrieving only the Permission Sets that you are interested in using Permission Set Groups");
		} else {
			uiViewer.setText("Click Refresh icon to fetch Users and current Permission Set License assignments.");
		}
	}

	@Override
	protected void checkSubclass() {
		// allow subclassing
	}
	// Called when Refresh is clicked
	@Override
	public void applyGroup(ProsetGroup prosetGroup) {
		// A refresh rebuilds the model from scratch, so unsaved cell edits would be lost without
		// this confirmation.
		if(model!=null && model.hasPendingChanges()) { 
			if(!UiUtils.askQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure "
					+ "you want to discard those changes and Refresh?")) {
				return;
			}
		}
		// populate later builds the model from getCachedUsers, which is read after this clear.
		connection.getUsersManager().clearCache();
		toolBar.setStatusText("Fetching current assignments...");
		UiUtils.layoutWith(contentArea, comp -> {
			new ProgressPanel(comp, "Fetching current assignments...", null);
		});
		// With table null, the assign, unassign, save and filter actions return early until
		// populate creates the new table.
		table = null;
		// The fetch calls back off the UI thread, so both callbacks hop to it and first check
		// contentArea, because the panel may be disposed while the fetch runs.
		Consumer<PermAssignmentInfo> onSuccess =  
				info -> UiUtils.runOnUiThread(() -> {
					if(UiUtils.isDisposedOrNull((Object) contentArea)) {
						return;
					}
					// Removes the progress panel before the table is built in the same area.
					UiUtils.disposeChildren(contentArea);
					populate(info);
					contentArea.layout();
				});
		Consumer<Exception> onError = 
				err -> UiUtils.runOnUiThread(() -> {
					if(UiUtils.isDisposedOrNull((Object) contentArea)) {
						return;
					}
					toolBar.setStatusText("Error: " + err.getMessage());
					UiUtils.disposeChildren(contentArea);
					contentArea.layout();
					UiUtils.handleError(err);
				});
		
		if(prosetType.isPermset()) {
			assignmentService.fetchPermAssignments(prosetGroup, onSuccess, onError);
		} else {
			assignmentService.fetchPermLicenseAssignments(prosetGroup, onSuccess, onError);
		}
	}

	/**
	 * Reapplies the toolbar's current user filter and search text, so a refresh keeps what the
	 * user had narrowed down; the status counts are taken after filtering.
	 */
	private void populate(PermAssignmentInfo info) {
		model = new PermsetAssignments(prosetType, connection.getUsersManager().getCachedUsers(), info.getPermSets(),
				info.getAssignments());
		model.filterUsers(toolBar.getUserFilter());
		model.filterProsets(toolBar.getPermsetSearchText());
		toolBar.setStatusText("Fetched " + model.getFilteredUsers().size() + " Users/"
				+ model.getFilteredProsets().size() + " " + (prosetType.isPermset() ? "Permsets" : "Permset Licenses"));
		userColumns = new PermsetRowHeaderProvider(model);
		permSetColumns = new PermsetColumnProvider(model);
		assignmentColumns = new PermsetBodyProvider(model);
		DatagridConfig config = new DatagridConfig().setDataProvider(userColumns).setColumnSource(permSetColumns)
				.setTextProvider(assignmentColumns).setColumnWidth(40).setRowHeight(35);
		// Add Context Menu
		config.setMenuPopulator(req -> {
			if(model.hasErrors(req.getAnchorColumn(), req.getAnchorRow())) {
				req.getSelectionUtils().addAction(UiUtils.createAction("View Errors", () -> {
					UiUtils.showError("Save Errors", 
							model.getErrors(req.getAnchorColumn(), req.getAnchorRow()).toString());		
				}));				
			}
		});
		table = new TablePanel(contentArea, config);
		// Wired after the table exists so that cell edits in the body provider can notify it.
		assignmentColumns.setChangeListener(table);
	}

	@Override
	public void assignAll() {
		applyAssignType(AssignType.assigned);
	}

	@Override
	public void unassignAll() {
		applyAssignType(AssignType.unassigned);
	}

	/**
	 * Every selected column is paired with every selected row, e.g. 2 columns and 3 rows set 6
	 * cells; only a redraw is needed because the filtered rows and columns are unchanged.
	 */
	private void applyAssignType(AssignType assignType) {
		if (table == null) {
			return;
		}
		DatagridSelection selection = table.getSelection();
		for(int i=0; i < selection.getSelectedColumns().size(); i++) {
			for(int j=0; j < selection.getSelectedRows().size(); j++) {
				model.setAssignType(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), assignType);				
			}
		}
		table.redrawTable();
	}

	/**
	 * Reverts the same column-by-row cross product of the selection to its loaded state.
	 */
	@Override
	public void undoChanges() {
		if(UiUtils.isDisposedOrNull(table)) {
			return;
		}
		DatagridSelection selection = table.getSelection();
		for(int i=0; i < selection.getSelectedColumns().size(); i++) {
			for(int j=0; j < selection.getSelectedRows().size(); j++) {
				model.revertCell(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}
		table.redrawTable();
	}

	@Override
	public void saveChanges() {
		if (table == null) {
			return;
		}
		if(!model.hasPendingChanges()) {
			UiUtils.showError("No Changes", "No assignment changes have been made!");
			return;
		}
		if(!UiUtils.askQuestion("Save Changes", "Are you sure you want to save assignment changes to Salesforce?")) {
			return;
		}
		// Shown inside contentArea alongside the table and disposed on both success and failure.
		progressView = new ProgressPanel(contentArea, "Saving Changes...", null);
		contentArea.layout();
		connection.runWithProgress("Saving assignment changes...", 
				monitor -> {
			monitor.beginTask("Saving assignment changes...", SWT.DEFAULT);
			try {
				// Errors from earlier saves are cleared first, so red cells afterwards reflect
				// only this save.
				model.clearAllErrors();
				if(prosetType.isPermset()) {
					assignmentService.savePermsetAssignments(model, monitor);	
				} else {
					assignmentService.savePermLicenseAssignments(model, monitor);
				}
				// Runs only if the save call returned without throwing; on an exception the model
				// is left uncommitted and its pending changes remain.
				model.commitChanges();
				UiUtils.runOnUiThread(() -> {
					UiUtils.disposeControl(progressView);
					contentArea.layout();
					table.refreshTable();
					// Failures for single cells do not throw; they are recorded in the model and
					// reported here after the refresh.
					if(model.anyErrors()) {
						UiUtils.showError("Error Saving Changes", "There were errors saving the assignment changes. "
								+ "Please check the cells highlighted in Red color to know more about "
								+ "individual errors.");
					}
				});
			} catch(Exception ex) {
				UiUtils.handleError(ex);
				UiUtils.runOnUiThread(() -> {
					UiUtils.disposeControl(progressView);
					contentArea.layout();
				});
			}
		});
	}

	@Override
	public void applyUserFilter(UserFilter filter) {
		if(table == null) {
			return;
		}
		model.filterUsers(filter);
		table.refreshTable();
	}

	@Override
	public void applyPermsetSearch(String text) {
		if(table == null) {
			return;
		}
		model.filterProsets(text);
		table.refreshTable();
	}

}
