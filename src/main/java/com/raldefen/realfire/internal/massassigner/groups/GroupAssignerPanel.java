/*
 * Shows a grid of users by groups and queues for one connection, and lets the user change and save
 * those memberships. Control starts at the toolbar, where the refresh menu has one entry per
 * standard GroupSet. Choosing an entry calls loadAssignments, which runs the service query with a
 * progress monitor and then builds a GroupAssignmentModel and a TablePanel in showAssignments. The
 * assign, unassign and undo buttons edit the model for the selected cells, and saveChanges sends
 * the model's pending changes and then commits them. The grid field stays null until a load
 * succeeds, and the edit, save and search actions skip their work while it is null.
 */
package com.raldefen.realfire.internal.massassigner.groups;

import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.connection.GroupAssignmentService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.massassigner.groups.model.GroupAssignment;
import com.raldefen.realfire.internal.massassigner.groups.model.GroupAssignmentInfo;
import com.raldefen.realfire.internal.massassigner.groups.model.GroupSet;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.ui.ErrorDetails;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.UserFilter;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class GroupAssignerPanel extends DisposableComposite {

	private SalesforceConnection connection;
	private GroupAssignmentService service;
	
	/**
	 * Holds the help note, an error panel, the progress panel or the grid. It is emptied before
	 * each load.
	 */
	private Composite contentComposite;
	private UserRowHeaderProvider userColumns;
	private GroupColumnProvider groupColumns;
	private GroupBodyDataProvider bodyProvider;
	private TablePanel grid;
	/**
	 * Replaced on each successful load. It is shared by the three providers and by every toolbar
	 * action.
	 */
	private GroupAssignmentModel model;
	/**
	 * Present only while a save runs. It is disposed on both the success path and the failure
	 * path.
	 */
	private ProgressPanel progressDialog;
	private ActionToolBar toolbar;
	/**
	 * Lives as long as the panel, so a name typed before or between loads is applied to each new
	 * model.
	 */
	private UserFilter userSearch = new UserFilter();

	
	public GroupAssignerPanel(Composite parent, SalesforceConnection connection) {
		super(parent, SWT.NONE);
		
		this.connection = connection;
		this.service = connection.getExplorerManager();
		
		setLayout(UiUtils.createGridLayout(1, 3, 5));
		
		// Without the license only a notice is shown, and the toolbar and contentComposite are
		// never created.
		if(!LicenseGuard.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "Group assigner is not available in this edition");
			return;
		}
		
		buildToolbar();
		
		contentComposite = new Composite(this, SWT.NONE);
		contentComposite.setLayoutData(new GridData(GridData.FILL_BOTH));
		contentComposite.setLayout(UiUtils.createGridLayout(1, 0, 0));
		// The note stays in place until the first refresh replaces it.
		addHelpNote();
	}

	private void addHelpNote() {
		new SourceEditor(contentComposite, true, true, false).setText(
				"Click Refresh icon to fetch Users and current Group assignments. Once refreshed, you can make changes and "
				+ "click "
				+ "Save button to persist changes."
				);
	}
	
	private void buildToolbar() {
		toolbar = new ActionToolBar(this);
		// The refresh item fills a menu with one entry per standard GroupSet. Each entry loads the
		// assignments for its own set.
		toolbar.addRefreshItem(m -> GroupSet.getStandardGroupSets().forEach(s -> m.addItem(s.getLabel(), () -> loadAssignments(s))));
		
		toolbar.addSeparator();
		// Updates the shared filter before applying it, so the name is kept even when no grid
		// exists yet and the next load picks it up.
		toolbar.addTextField("users", "Search Users", "Searches for users and shows the matching users", s -> {
			userSearch.setNameFilter(s);
			applyUserSearch(userSearch);
		});
		
		toolbar.addTextField("groups", "Search Groups", "", this::applyGroupSearch);
		
		toolbar.addSeparator();
		toolbar.addNamedItem("access_none4.png", "Unassigns the group memberships in selected cells", this::unassignSelected);
		toolbar.addNamedItem("status_success.png", "Assigns the group memberships in selected cells", this::assignSelected);
		toolbar.addNamedItem("undo.png", "Undos the group memberships changes in selected cells", this::undoSelection);
		
		toolbar.addSeparator();
		toolbar.addNamedItem("save_edit.gif", "Undos the group memberships changes in selected cells", this::saveChanges);
		
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}

	public void loadAssignments(GroupSet groupSet) {
		// Asks before a reload that would drop unsaved edits. Declining leaves the current grid
		// untouched.
		if(model != null && model.hasPendingChanges()) {
			if(!UiUtils.askQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
		}
		
		toolbar.setStatusMessage("Fetching current assignments...");
		// Disposes the old grid and nulls the field, so actions taken during the load return early
		// instead of touching a disposed table.
		UiUtils.disposeChildren(contentComposite);
		grid = null;
		// The query result is handed back through runOnUiThread before any widget is built or
		// changed.
		UiUtils.runWithProgress(contentComposite, "Fetching current Group assignments...", m -> {
			try {
				GroupAssignmentInfo assignments = service.queryAssignments(groupSet, m);
				
				UiUtils.runOnUiThread(() -> { showAssignments(assignments); });
			}
			catch(Exception e) {
				// When buildErrorInfo yields null, the help note is restored. Otherwise the error
				// message is shown where the grid would be.
				ErrorDetails err = UiUtils.buildErrorInfo(null, e);
				UiUtils.runOnUiThread(() -> {
					if(err != null) {
						new TitledPanel(contentComposite, err.getMessage());
					}
					else {
						addHelpNote();
					}
				});
			}
		});
	}

	private void showAssignments(GroupAssignmentInfo assignments) {
		// Rows come from the connection's cached user list, not from the query, so they reflect
		// the users cached at this moment.
		model = new GroupAssignmentModel(connection.getUsersManager().getCachedUsers(), assignments.getGroups(), assignments.getAssignments());
		// Reapplies both current search fields, so the new grid opens with the same filtering the
		// toolbar shows.
		model.setUserSearch(userSearch);
		model.filterGroups(toolbar.getText("groups"));
		updateStatus();
		
		// All three providers read the same model, so after a filter change a single refreshTable
		// keeps rows, columns and cells in step.
		userColumns = new UserRowHeaderProvider(model);
		groupColumns = new GroupColumnProvider(model);
		bodyProvider = new GroupBodyDataProvider(model);
		
		DatagridConfig config = new DatagridConfig()
				.setDataProvider(userColumns)
				.setColumnSource(groupColumns)
				.setTextProvider(bodyProvider)
				.setColumnWidth(40)
				.setRowHeight(35);
		
		// The context menu offers View Errors only when the assignment in the anchor cell carries
		// save errors.
		config.setMenuPopulator(r -> {
			if(model.hasError(r.getAnchorColumn(), r.getAnchorRow())) {
				r.getSelectionUtils().addAction(
						UiUtils.createAction(
								"View Errors", 
								() -> UiUtils.showError("Save Errors", model.getErrors(r.getAnchorColumn(), r.getAnchorRow()).toString())));
			}
		});
		
		
		grid = new TablePanel(contentComposite, config);
		bodyProvider.setSelectionLayer(grid);
	}

	private void updateStatus() {
		toolbar.setStatusMessage(
				"Fetched " + model.getFilteredUsers().size() + " Users, " + model.getFilteredGroups().size() + " Groups/Queues");
	}

	public void assignSelected() {
		applyToSelection(AssignType.assigned);
	}
	public void unassignSelected() {
		applyToSelection(AssignType.unassigned);
	}
	
	/**
	 * Applies the value to every cell in the cross product of the selected columns and rows. For
	 * example, 2 selected groups and 3 selected users make 6 setAssignType calls. The indexes are
	 * read by the model as positions in its filtered lists.
	 */
	private void applyToSelection(AssignType value) {
		if(grid == null) return;
		
		DatagridSelection selection = grid.getSelection();
		
		for(int i=0; i<selection.getSelectedColumns().size(); i++) {
			for(int j=0; j<selection.getSelectedRows().size(); j++) {
				model.setAssignType(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j), value);
			}
		}
		
		grid.redrawTable();
	}
	
	/**
	 * Uses the same cell loop as applyToSelection, but resets each cell to its state at load or at
	 * the last commit.
	 */
	public void undoSelection() {
		if(UiUtils.isDisposedOrNull(grid)) return;
		
		DatagridSelection selection = grid.getSelection();
		
		for(int i=0; i<selection.getSelectedColumns().size(); i++) {
			for(int j=0; j<selection.getSelectedRows().size(); j++) {
				model.resetAssignment(selection.getSelectedColumns().get(i), selection.getSelectedRows().get(j));
			}
		}
		
		grid.redrawTable();
	}

	public void saveChanges() {
		if(grid == null) return;
		
		// Collected before the confirmation, so the count in the question equals the number of
		// records sent.
		List<GroupAssignment> assignments = model.getPendingChanges();
		
		if(assignments.isEmpty()) {
			UiUtils.showError("No Changes", "No assignment changes have been made!");
			return;
		}
		
		if(!UiUtils.askQuestion("Save Changes", "Are you sure you want to save " + assignments.size() + " assignment changes to Salesforce?")) {
			return;
		}
		
		progressDialog = new ProgressPanel(contentComposite, "Saving Changes...", null);
		contentComposite.layout();
		
		connection.runWithProgress("Saving assignment changes...", (Consumer<IProgressMonitor>) m -> {
			m.beginTask("Saving assignment changes...", -1);
			try {
				// Clears errors from the previous save first, so hasAnyError below reflects only
				// this save.
				model.clearErrors();
				service.saveAssignments(assignments, m);
				// commitChanges skips errored records, so failed cells stay pending and stay
				// highlighted for another attempt.
				model.commitChanges();

				UiUtils.runOnUiThread(() -> {
					UiUtils.disposeControl((Control) progressDialog);
					contentComposite.layout();
					// Refreshes the grid so committed cells lose their change highlight and
					// errored cells show the error style.
					grid.refreshTable();
					
					if(model.hasAnyError()) {
						UiUtils.showError(
								"Error Saving Changes", "There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			}
			catch(Exception e) {
				// No commit happens on this path, so every edit remains pending and can be saved
				// again.
				UiUtils.handleError(e);
				UiUtils.runOnUiThread(() -> {
					UiUtils.disposeControl((Control) progressDialog);					
					contentComposite.layout();
				});
			}
		});
	}

	public void applyUserSearch(UserFilter userSearch2) {
		if(grid == null) return;
		// The model re-filters from its full user list, so widening the search brings hidden rows
		// back.
		model.setUserSearch(userSearch2);
		grid.refreshTable();
	}

	public void applyGroupSearch(String search) {
		if(grid == null) return;
		model.filterGroups(search);
		grid.refreshTable();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
