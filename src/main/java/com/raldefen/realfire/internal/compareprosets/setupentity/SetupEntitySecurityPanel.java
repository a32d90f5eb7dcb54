/*
 * Lets a user fetch, edit and save which profiles and permission sets have access to setup
 * entities of one type, laid out as a grid of entities (rows) by profiles/permsets (columns).
 * execute builds the toolbar and body once. refresh loads data on a worker through
 * SecurityService, then populate rebuilds the grid on the UI thread from a ProsetAssignmentModel
 * wrapped by three providers. Toolbar and context-menu actions change the model for the selected
 * cells and redraw, and saveChanges sends the pending assignments and commits them. A null
 * assignmentGrid means nothing is loaded, and most actions then return early.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.HintPanel;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.MessageLabel;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolbar;
import com.raldefen.realfire.internal.common.widgets.BaseComposite;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.ProsetPicker;
import com.raldefen.realfire.internal.compareprosets.SecurityService;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ErrorInfo;
import com.raldefen.realfire.internal.ui.ProgressRunner;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Panel to show and manage entities security
 */
public class SetupEntitySecurityPanel extends BaseComposite implements Executable {

	/**
	 * Set only by populate when entities exist; other methods check it for null to know whether
	 * data is loaded.
	 */
	private TablePanel assignmentGrid;
	private AssignmentDataProvider cellProvider;
	/**
	 * Holds fetched and pending assignments; populate replaces it on each successful fetch, and
	 * the row filter, column filter and copy actions all read from it.
	 */
	private ProsetAssignmentModel assignmentModel;
	private ColumnDataProvider prosetColumns; // Visible profiles/permisisons columns used by grid
	private SetupEntityTableModel entityColumns;  // entities used by grid
	/**
	 * View mode, search text and highlight flag outlive each grid; populate reapplies them so a
	 * re-fetch keeps the user's current view.
	 */
	private CompareMode viewMode = CompareMode.all;
	private String searchText;
	private boolean highlightDifferences = true;
	private ActionToolbar toolBar;
	private Composite body;
	/**
	 * Filled through setSelectedProsets; refresh refuses to fetch while it is empty.
	 */
	private List<Proset> selectedProsets = new ArrayList<>();
	private SetupEntityType entityType;
	
	private SecurityService securityLoader = new SecurityService();
	private ProgressRunner progressRunner = new ProgressRunner();
	/**
	 * Makes execute build the content only on its first call.
	 */
	private boolean initialized;

	public SetupEntitySecurityPanel(Composite parent, SetupEntityType entityType) {
		super(parent, SWT.NONE);
		this.entityType = entityType;
		
		setLayout(UiUtils.gridLayout(1, 3, 5));
	}
	
	/**
	 * Needs body to exist already, so it runs only after buildContent has created body.
	 */
	private void showRefreshHint() {
		HintPanel hintWidget = new HintPanel(body, true, true, false);
		hintWidget.setMessage("Click Refresh to fetch current " + entityType.getLabel() + " assignments. "
					+ "Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");  
	}

	private void buildToolbar(Composite base) {
		toolBar = new ActionToolbar(base);
		
		toolBar.addRefreshButton(() -> refresh());
		toolBar.addSeparator();

		// The keys "entities" and "prosets" identify the search fields; populate reads the
		// "prosets" field back through getSearchText to restore the column filter after a fetch.
		toolBar.addSearchField("entities", "Search " + entityType.getPluralLabel(), 
					"Searches for " + entityType.getPluralLabel() + " and shows the matching items", 
					(text) -> setSearchText(text));
		toolBar.addSearchField("prosets", "Search Profiles/Permsets", "", (text) -> setProsetFilter(text));

		toolBar.addSeparator();
		toolBar.addImageButton("access_none4.png", null,  () -> unassignAll());
		toolBar.addImageButton("status_success.png", null,  () -> assignAll());
		toolBar.addRevertButton("", "Reverts changes from selected cells", () -> revertChanges());
		toolBar.addSeparator();
		toolBar.addSaveButton(() -> saveChanges());
		toolBar.addSeparator();

		// Each check item switches the row filter through setViewMode. The last item only toggles
		// cell highlighting and leaves the filter alone.
		toolBar.addMenu("View", null, (menu) -> {
			menu.addCheckItem("All", viewMode == CompareMode.all, (sel) -> setViewMode(CompareMode.all));
			menu.addCheckItem("Modified", viewMode == CompareMode.modified, (sel) -> setViewMode(CompareMode.modified));
			menu.addCheckItem("Differences", viewMode == CompareMode.difference, (sel) -> setViewMode(CompareMode.difference));
			menu.addCheckItem("Same", viewMode == CompareMode.same, (sel) -> setViewMode(CompareMode.same));
			menu.addCheckItem("Errors", viewMode == CompareMode.error, (sel) -> setViewMode(CompareMode.error));
			menu.addCheckItem("Assigned", viewMode == CompareMode.assigned, (sel) -> setViewMode(CompareMode.assigned));
			menu.addCheckItem("Unassigned", viewMode == CompareMode.unassigned, (sel) -> setViewMode(CompareMode.unassigned));
			menu.addSeparator();
			menu.addCheckItem("Higilight Differences", highlightDifferences, (sel) -> setHighlightDifferences(sel));
		});

		toolBar.addSeparator();
		toolBar.finish();
	}

	private void setHighlightDifferences(Boolean sel) {
		this.highlightDifferences = sel;
		// Grid and providers exist only after data has been fetched
		if (assignmentGrid == null)
			return;
		cellProvider.setHighlightEnabled(sel);
		assignmentGrid.redrawTable();
	}

	
	/**
	 * Reloads assignments for selectedProsets and rebuilds the grid, discarding unsaved edits only
	 * after the user confirms.
	 */
	public void refresh() {
		if (selectedProsets.isEmpty()) {
			toolBar.showWarning("Please select one or more Profiles/Permsets and try again");
			return;
		}

		if (assignmentModel != null && !assignmentModel.getPendingAssignments().isEmpty()) {
			if (!UiUtils.confirm("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?"))
				return;
		}
		
		toolBar.setStatus("Fetching current assignments...");
		// The fetch runs under the progress runner, and results reach the UI only through
		// asyncExec, because SWT widgets may be touched only on the UI thread.
		progressRunner.run(this, "Fetching current assignments...", (monitor) -> {
			Exception err = null;
			GlobalSetupEntitySecurityInfo securityInfo = null;
			
			try {
				securityInfo =  securityLoader.fetchSetupEntitySecurity(entityType, selectedProsets, monitor);
			}
			catch (Exception e) {
				err = e;
			}
			
			if (err == null) {
				// Copied into a final local so the asyncExec lambda can capture it.
				GlobalSetupEntitySecurityInfo finalSecurityInfo = securityInfo;
				
				UiUtils.asyncExec(() -> {
					populate(finalSecurityInfo);
				});
			}
			else {
				// parseError may return null; the body then shows the refresh hint instead of an
				// error label, and the status is cleared.
				ErrorInfo errResult = UiUtils.parseError(null, err);
				
				UiUtils.asyncExec(() -> {
					UiUtils.disposeChildren(body);
					// Marks the panel as having no data so the edit and save actions do nothing.
					assignmentGrid = null;
					toolBar.setStatus(errResult == null ? "" : errResult.getMessage());
					
					if (errResult != null) {
						new MessageLabel(body, errResult.getMessage());	
					} else {
						showRefreshHint();
					}
				});
			}
		});	
	}


	/** 
	 * Populate entities and assignments data
	 */
	private void populate(GlobalSetupEntitySecurityInfo setupEntityInfo) {
		// Removes the previous grid, hint or message before building new content.
		UiUtils.disposeChildren(body);
		assignmentGrid = null;

		// With no entities the grid stays null, so the assign, revert and save actions stay
		// disabled.
		if (setupEntityInfo.getEntities().isEmpty()) {
			new MessageLabel(body, "There are no matching " + entityType.getPluralLabel() 
							+ " found. Check if there are any this org and try again.");
			toolBar.setStatus("No " + entityType.getPluralLabel() + " found");
			return;
		}
		
		assignmentModel = new ProsetAssignmentModel(entityType, setupEntityInfo);
		// Filters are set before the providers are built so the first paint already shows the
		// filtered rows and columns.
		assignmentModel.setEntityFilter(viewMode, searchText);
		assignmentModel.filterProsets(toolBar.getSearchText("prosets"));
		updateStatus();

		entityColumns = new SetupEntityTableModel(assignmentModel);
		prosetColumns = new ColumnDataProvider(assignmentModel);
		cellProvider = new AssignmentDataProvider(assignmentModel);
		cellProvider.setHighlightEnabled(highlightDifferences);

		// Rows come from the entity model, columns from the proset provider and cell text from the
		// assignment provider, all backed by the same assignmentModel.
		DatagridConfig tableConfig = new DatagridConfig()
				.setDataProvider(entityColumns)
				.setColumnSource(prosetColumns)
				.setTextProvider(cellProvider)
				.setNullText("")
				.setMenuPopulator((req) -> buildContextMenu(req))
				.setColumnWidth(60)
				.setRowHeight(30);


		assignmentGrid = new TablePanel(body, tableConfig);
	}

	/**
	 * Show status in toolbar
	 */
	private void updateStatus() {
		toolBar.setStatus(assignmentModel.getCountSummary());
	}

	/**
	 * Assigns all selected items
	 */
	public void assignAll() {
		applyAssignment(AssignType.assigned);
	}

	/**
	 * Removes or marks unassigned all selected items
	 */
	public void unassignAll() {
		applyAssignment(AssignType.unassigned);
	}

	/**
	 * Applies assignment to all selected cells
	 */
	private void applyAssignment(AssignType assignType) {		
		if (assignmentGrid == null)
			return;
		
		DatagridSelection selectedIds = assignmentGrid.getSelection();

		// Applies the type to every selected column and row pair; for example, 2 selected columns
		// and 3 selected rows give 6 setAssignType calls.
		for (int i=0; i < selectedIds.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selectedIds.getSelectedRows().size(); j++) {
				assignmentModel.setAssignType(selectedIds.getSelectedColumns().get(i), selectedIds.getSelectedRows().get(j), assignType);
			}
		}

		// Only cell values change, so a redraw is enough; row and column filtering is left as is.
		assignmentGrid.redrawTable();
	}

	
	/**
	 * Builds context menu items for a datagrid cell or selected column
	 */
	private void buildContextMenu(DatagridMenuBuilderRequest info) {
		DatagridSelection selection = assignmentGrid.getSelection();
		MenuBuilder m = info.getSelectionUtils();
		
		// Copying needs exactly one source column and at least one other visible profile/permset
		// to copy to.
		if (selection.getSelectedColumns().size() == 1) {
			if (assignmentModel.getVisibleProsets().size() > 1) {
				m.addSubmenu("Copy Access", null, (sub) -> {
					sub.addItem("To other Profiles/Permsets", () -> copyToOtherProsets());
					sub.addItem("To selected Profiles/Permsets", () -> copyToSelectedProsets());
				});
			}
		}

		if (selection.hasSelection()) {
			info.getSelectionUtils().addSubmenu("Open Salesforce UI", null, (sub) -> {
				sub.addItem("Profile/Permset View Page", () -> {
					// Opens one browser page per selected column, each on that proset's own
					// connection.
					for (Integer id: selection.getSelectedColumns()) {
						Proset proset = assignmentModel.getProset(id);
						// Relative path made of the proset id plus a query naming the entity
						// type's setup page.
						String relPath = proset.getId() + "?s=" + entityType.getSfdcUIPageName();
						proset.getConnection().openUrl(relPath);
					}
				}); 
			});
		}
		
		// The anchor cell is the cell the menu was opened on, which need not be the whole
		// selection.
		if (assignmentModel.hasErrorsAt(info.getAnchorColumn(), info.getAnchorRow())) {
			info.getSelectionUtils().addAction(UiUtils.createAction("View Errors", () -> {
				UiUtils.showInfo("Save Errors", assignmentModel.getErrorsAt(info.getAnchorColumn(), info.getAnchorRow()).toString());
			}));
		}
	}

	public void revertChanges() {
		// Also skips when the grid widget has already been disposed.
		if (UiUtils.isNullOrDisposed(assignmentGrid)) return;
		
		DatagridSelection selectedIds = assignmentGrid.getSelection();

		for (int i=0; i < selectedIds.getSelectedColumns().size(); i++) {
			for (int j = 0; j < selectedIds.getSelectedRows().size(); j++) {
				// Reverts every selected column and row pair, walked the same way as
				// applyAssignment.
				assignmentModel.revertAssignment(selectedIds.getSelectedColumns().get(i), selectedIds.getSelectedRows().get(j));
			}
		}

		assignmentGrid.redrawTable();
	}	

	/**
	 * Saves pending assignment changes to Salesforce
	 */
	public void saveChanges() {
		if (assignmentGrid == null)
			return;
		
		// Captured once before the confirm dialog; the same list is what gets sent to the server.
		List<SetupEntityAssignment> assignments = assignmentModel.getPendingAssignments();

		if (assignments.isEmpty()) {
			UiUtils.showInfo("No Changes", "No assignment changes have been made!");
			return;
		}

		if (!UiUtils.confirm("Save Changes", "Are you sure you want to save " + assignments.size() + " assignment changes to Salesforce?")) {
			return;
		}

		progressRunner.run(this, "Saving assignment changes...", (monitor) -> {
			monitor.beginTask("Saving assignment changes...", -1);			
			
			try {
				// Earlier errors are cleared first, so after this save only cells that failed this
				// time show as errored.
				assignmentModel.clearAllErrors();

				securityLoader.saveSetupEntitySecurity(entityType, assignments, monitor);
				
				// Commit runs only if the save call returns without throwing; per-cell failures
				// are reported through the model's errors instead.
				assignmentModel.commitAssignments();	

				// Back on the UI thread, the table is refreshed and the user is told about any
				// cell errors the save left.
				UiUtils.asyncExec(() -> {
					body.layout();
					assignmentGrid.refreshTable();

					if (assignmentModel.hasAnyErrors()) {
						UiUtils.showInfo("Error Saving Changes", "There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			}
			catch (Exception e) {
				UiUtils.showError(e);
			}
		});
	}

	/**
	 * Filters setup entities with specific search string
	 */
	public void setSearchText(String text) {
		searchText = text;
		refreshView();
	}

	/**
	 * Sets view mode and refreshes grid
	 */
	private void setViewMode(CompareMode mode) {
		viewMode = mode;
		refreshView();
	}

	/** 
	 * Refreshes grid based on current view mode and search text
	 */
	public void refreshView() {
		// Before any data is loaded the new mode or search text is only stored; populate applies
		// it later.
		if (assignmentGrid == null)
			return;
		
		assignmentModel.setEntityFilter(viewMode, searchText);

		assignmentGrid.refreshTable();
		updateStatus();
	}

	/**
	 * Filters list of visible profiles/permission sets based on given name search string
	 */
	public void setProsetFilter(String text) {
		// The text is not kept in a field; populate reads it again from the toolbar search field.
		if (assignmentGrid == null)
			return;
		
		assignmentModel.filterProsets(text);
		assignmentGrid.refreshTable();
	}

	public void setSelectedProsets(List<Proset> selectedProfiles) {
		// Stores the list reference without copying it; the new selection takes effect on the next
		// refresh.
		this.selectedProsets = selectedProfiles;
	}


	@Override
	public void execute() {
		if (!initialized) {
			buildContent();
			initialized = true;
		}
	}

	private void buildContent() {
		// Without the license only a message is shown, and neither the toolbar nor the body is
		// created.
		if (!LicenseGuard.instance.isRestExplorerEnabled()) {
			new MessageLabel(this, entityType.getPluralLabel() + " security is not available in this edition");
			layout();
			return; 
		}

		buildToolbar(this);

		// All grid, hint and message content goes into body, so it can be cleared without touching
		// the toolbar.
		body = new DisposableComposite(this);
		showRefreshHint();
		layout();
	}
	
	/**
	 * Copy from the selected column to others (select multiple)
	 */
	private void copyToSelectedProsets() {
		// Reached only from the context menu, which offers it when exactly one column is selected,
		// so index 0 is the source column.
		DatagridSelection selection = assignmentGrid.getSelection();
		Proset assignFrom = assignmentModel.getProset(selection.getSelectedColumns().get(0));
		List<Proset> targets = ProsetPicker.chooseCopyTargets(assignFrom, assignmentModel.getVisibleProsets()); 

		// An empty target list leaves the model unchanged and skips the redraw.
		if (!targets.isEmpty()) {
			assignmentModel.copyAssignments(selection.getSelectedRows(), assignFrom, targets);
			assignmentGrid.redrawTable();
		}
	}
	
	/**
	 * Assign from selected column to all other columns
	 */
	private void copyToOtherProsets() {
		DatagridSelection selection = assignmentGrid.getSelection();
		// The model copies the selected rows from the single selected column to every other
		// column.
		assignmentModel.copyAssignmentsToOthers(selection.getSelectedColumns().get(0), selection.getSelectedRows());

		assignmentGrid.redrawTable();
	}	
}
