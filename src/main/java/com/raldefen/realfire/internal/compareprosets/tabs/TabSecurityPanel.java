/*
 * Builds the tab-visibility editor: a toolbar over a grid with tabs as rows and profiles or
 * permission sets as columns. execute() builds the UI once, after a license check.
 * refreshAssignments fetches data on a background task and hands it to populateGrid on the UI
 * thread, which creates a fresh TabSecurityModel and three providers that all read it. Toolbar
 * actions change the model for the selected cells and redraw, and saveChanges sends the changed
 * assignments, then commits them in the model. Most actions return early while grid is null, that
 * is, before a successful fetch or after a failed one.
 */
package com.raldefen.realfire.internal.compareprosets.tabs;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.ProsetPicker;
import com.raldefen.realfire.internal.compareprosets.SecurityService;
import com.raldefen.realfire.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ErrorDetails;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TabSecurityPanel extends MarginDisposableComposite implements Executable {

	/**
	 * Holds the grid, the instructions or an error panel; each fetch disposes its children before
	 * adding new ones.
	 */
	private Composite contentArea;
	private TabDataProvider rowHeaderProvider;
	private TabColumnProvider columnHeaderProvider;
	private TabBodyDataProvider bodyDataProvider;
	private TabSecurityModel tabModel;
	private TablePanel grid;
	private ActionToolBar toolbar;

	private List<Proset> prosets = new ArrayList<>();
	private SecurityService securityService = new SecurityService();

	/**
	 * Runs fetch and save work off the UI thread; results come back through UiUtils.runOnUiThread.
	 */
	private Refresher taskRunner = new Refresher();
	/**
	 * View filter, tab search and highlight choice outlive each fetch and are applied again to
	 * every new model in populateGrid.
	 */
	private CompareMode viewFilter = CompareMode.all;
	private String searchText;
	private boolean highlightDifferences = true;
	/**
	 * Set once execute has built the UI, so later calls do nothing.
	 */
	private boolean initialized;

	public TabSecurityPanel(Composite parent) {
		super(parent, SWT.NONE);
		this.setLayout(UiUtils.createGridLayout(1, 3, 5));
	}

	private void addInstructions() {
		new SourceEditor(contentArea, true, true, false).setText(
				"Click Refresh to fetch current assignments. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}

	/**
	 * The "prosets" field key is read back in populateGrid, so a new grid starts with the profile
	 * filter already typed.
	 */
	private void buildToolbar(Composite parent) {
		this.toolbar = new ActionToolBar(parent);
		toolbar.addReloadItem(() -> refreshAssignments());

		toolbar.addSeparator();
		toolbar.addTextField("entities", "Search Tabs", "Searches for tabs and shows the matching items",
				s -> setTabSearch(s));

		toolbar.addTextField("prosets", "Search Profiles/Permsets", "", this::filterProsets);

		toolbar.addSeparator();
		// The three icon buttons set every selected cell to unassigned, default off or default on.
		toolbar.addNamedItem("access_none4.png", null, () -> assignAccess(TabAssignType.unassigned));
		toolbar.addNamedItem("status_success_disabled2.png", null, () -> assignAccess(TabAssignType.DefaultOff));
		toolbar.addNamedItem("status_success.png", null, () -> assignAccess(TabAssignType.DefaultOn));
		toolbar.addUndoItem("", "Reverts changes from selected cells", () -> revertChanges());

		toolbar.addSeparator();
		toolbar.addSaveItem(() -> saveChanges());

		toolbar.addSeparator();

		// Check states are read from viewFilter and highlightDifferences at the time this
		// populator runs.
		toolbar.addMenuItem("View", null, menu -> {
			menu.addCheckItem("All", viewFilter == CompareMode.all, s -> setViewFilter(CompareMode.all));
			menu.addCheckItem("Modified", viewFilter == CompareMode.modified, s -> setViewFilter(CompareMode.modified));
			menu.addCheckItem("Differences", viewFilter == CompareMode.difference,
					s -> setViewFilter(CompareMode.difference));
			menu.addCheckItem("Same", viewFilter == CompareMode.same, s -> setViewFilter(CompareMode.same));
			menu.addCheckItem("Errors", viewFilter == CompareMode.error, s -> setViewFilter(CompareMode.error));
			menu.addCheckItem("Unassigned", viewFilter == CompareMode.unassigned,
					s -> setViewFilter(CompareMode.unassigned));
			menu.addCheckItem("Default Off", viewFilter == CompareMode.defaultoff,
					s -> setViewFilter(CompareMode.defaultoff));
			menu.addCheckItem("Default On", viewFilter == CompareMode.defaulton,
					s -> setViewFilter(CompareMode.defaulton));
			menu.addSeparator();
			menu.addCheckItem("Higilight Differences", highlightDifferences, s -> setHighlightDifferences(s));
		});
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}

	/**
	 * The flag is kept even with no grid, so the next populateGrid applies it.
	 */
	private void setHighlightDifferences(boolean b) {
		highlightDifferences = b;
		if (grid == null) {
			return;
		}
		bodyDataProvider.setHighlightEnabled(b);
		grid.redrawTable();
	}

	/**
	 * Needs at least one profile or permission set from setProsets; pending model changes are
	 * discarded only after the user confirms.
	 */
	public void refreshAssignments() {
		if (prosets.isEmpty()) {
			toolbar.showError("Please select one or more Profiles/Permsets and try again");
			return;
		}

		if (tabModel != null && !tabModel.getChangedAssignments().isEmpty()) {
			if (!UiUtils.askQuestion("Changes Pending",
					"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
				return;
			}
		}

		toolbar.setStatusMessage("Fetching current assignments...");
		taskRunner.run(this, "Fetching current assignments...", monitor -> {
			try {
				// Runs on the background task; populateGrid is sent to the UI thread because it
				// creates widgets.
				GlobalTabSecurityInfo info = securityService.fetchTabSecurity(prosets, monitor);
				UiUtils.runOnUiThread(() -> populateGrid(info));
			} catch (Exception ex) {
				ErrorDetails errorDetails = UiUtils.buildErrorInfo(null, ex);
				UiUtils.runOnUiThread(() -> {
					UiUtils.disposeChildren(contentArea);
					grid = null;
					toolbar.setStatusMessage(errorDetails == null ? "" : errorDetails.getMessage());
					if (errorDetails != null) {
						new TitledPanel(contentArea, errorDetails.getMessage());
					} else {
						addInstructions();
					}
				});
			}
		});
	}

	/**
	 * Replaces any old grid. With no tabs it shows a message and leaves grid null; otherwise the
	 * new model gets the stored view filter, search text and toolbar profile filter before the
	 * providers read it, so the first draw is already filtered.
	 */
	private void populateGrid(GlobalTabSecurityInfo info) {
		UiUtils.disposeChildren(contentArea);
		grid = null;
		if (info.getEntities().isEmpty()) {
			new TitledPanel(contentArea, "There are no tabs found. Check if there are any this org and try again.");
			toolbar.setStatusMessage("No Tabs found");
			return;
		}
		tabModel = new TabSecurityModel(info);
		tabModel.setFilter(viewFilter, searchText);
		tabModel.filterProfiles(toolbar.getText("prosets"));
		updateTitle();
		this.rowHeaderProvider = new TabDataProvider(tabModel);
		this.columnHeaderProvider = new TabColumnProvider(tabModel);
		this.bodyDataProvider = new TabBodyDataProvider(tabModel);
		bodyDataProvider.setHighlightEnabled(highlightDifferences);
		DatagridConfig config = new DatagridConfig().setDataProvider(rowHeaderProvider)
				.setColumnSource(columnHeaderProvider).setTextProvider(bodyDataProvider).setNullText("")
				.setMenuPopulator(this::populateContextMenu).setColumnWidth(60).setRowHeight(30);
		grid = new TablePanel(contentArea, config);
		bodyDataProvider.setHandler(grid);
	}

	private void updateTitle() {
		toolbar.setStatusMessage(tabModel.getSummary());
	}

	/**
	 * Sets the type for each pair of selected column and row, so 2 selected columns and 3 selected
	 * rows change 6 cells; the indexes go to the model as the grid reports them.
	 */
	private void assignAccess(TabAssignType access) {
		if (grid == null) {
			return;
		}
		DatagridSelection selection = grid.getSelection();
		for (int p = 0; p < selection.getSelectedColumns().size(); p++) {
			for (int i = 0; i < selection.getSelectedRows().size(); i++) {
				tabModel.setAssignType(selection.getSelectedColumns().get(p), selection.getSelectedRows().get(i), access);
			}
		}
		grid.redrawTable();
	}

	private void populateContextMenu(DatagridMenuBuilderRequest request) {

		DatagridSelection selection = grid.getSelection();

		MenuBuilder menu = request.getSelectionUtils();

		// Copying needs exactly one source column and at least one other visible profile or
		// permission set to copy to.
		if (selection.getSelectedColumns().size() == 1 && tabModel.getVisibleProfiles().size() > 1) {
			menu.addSubmenu("Copy Access", null, submenu -> {
				submenu.addItem("To other Profiles/Permsets", () -> copyAccessToOthers());
				submenu.addItem("To selected Profiles/Permsets", () -> copyAccessToSelected());
			});
		}

		menu.addSubmenu("Open Salesforce UI", null, submenu -> {
			submenu.addItem("Profile/Permset View Page", () -> {
				// Each selected column opens its own page; profiles and permission sets use
				// different section suffixes after the record id.
				for (Integer p : selection.getSelectedColumns()) {
					Proset proset = tabModel.getProfile(p);
					if (proset.isProfile()) {
						proset.getConnection()
								.openUrl(proset.getId() + "?s=ObjectsAndTabs");
					} else {
						proset.getConnection()
								.openUrl(proset.getId() + "?s=EntityPermissions");
					}
				}
			});
		});

		// Error details come from the cell at the menu's anchor, not from the whole selection.
		if (tabModel.hasErrors(request.getAnchorColumn(), request.getAnchorRow())) {
			menu.addAction(UiUtils.createAction("View Errors", () -> UiUtils.showError("Save Errors",
					tabModel.getErrors(request.getAnchorColumn(), request.getAnchorRow()).toString())));
		}

	}

	/**
	 * The first selected column is the source; the picker offers the visible columns, and an empty
	 * choice changes nothing.
	 */
	private void copyAccessToSelected() {
		DatagridSelection selection = grid.getSelection();

		Proset source = tabModel.getProfile(selection.getSelectedColumns().get(0));

		List<Proset> targetProfiles = ProsetPicker.chooseCopyTargets(source, tabModel.getVisibleProfiles());

		if (!targetProfiles.isEmpty()) {
			tabModel.copyAssignmentsTo(selection.getSelectedRows(), source, targetProfiles);
			grid.redrawTable();
		}
	}

	/**
	 * Backs the "To other" menu item; which columns receive the copy is decided inside
	 * copyAssignments.
	 */
	private void copyAccessToOthers() {
		DatagridSelection selection = grid.getSelection();
		tabModel.copyAssignments(selection.getSelectedColumns().get(0), selection.getSelectedRows());
		grid.redrawTable();
	}

	/**
	 * Checks isDisposedOrNull rather than only null, so a disposed grid is skipped too.
	 */
	public void revertChanges() {
		if (UiUtils.isDisposedOrNull(grid)) {
			return;
		}
		DatagridSelection selection = grid.getSelection();
		for (int p = 0; p < selection.getSelectedColumns().size(); p++) {
			for (int i = 0; i < selection.getSelectedRows().size(); i++) {
				tabModel.resetAssignment(selection.getSelectedColumns().get(p), selection.getSelectedRows().get(i));
			}
		}
		grid.redrawTable();
	}

	/**
	 * The change list is taken before the task starts, and its size is shown in the confirmation.
	 */
	public void saveChanges() {
		if (grid == null) {
			return;
		}
		List<TabAssignment> changes = tabModel.getChangedAssignments();
		if (changes.isEmpty()) {
			UiUtils.showError("No Changes", "No assignment changes have been made!");
			return;
		}
		if (!UiUtils.askQuestion("Save Changes",
				"Are you sure you want to save " + changes.size() + " assignment changes to Salesforce?")) {
			return;
		}
		taskRunner.run(this, "Saving assignment changes...", monitor -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				// Errors are cleared before sending so only this save's failures show;
				// commitChanges runs once saveTabSecurity returns, and hasAnyErrors then finds
				// per-cell errors that the refreshed grid highlights.
				tabModel.clearErrors();
				securityService.saveTabSecurity(changes, monitor);
				tabModel.commitChanges();
				UiUtils.runOnUiThread(() -> {
					contentArea.layout();
					grid.refreshTable();
					if (tabModel.hasAnyErrors()) {
						UiUtils.showError("Error Saving Changes",
								"There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			} catch (Exception ex) {
				// An exception skips commitChanges, so the changes stay pending.
				UiUtils.handleError(ex);
			}
		});
	}

	public void setTabSearch(String searchText) {
		this.searchText = searchText;
		applyFilters();
	}

	private void setViewFilter(CompareMode mode) {
		viewFilter = mode;
		applyFilters();
	}

	/**
	 * Filter changes made before the first fetch are only stored; populateGrid applies them later.
	 */
	public void applyFilters() {
		if (grid == null) {
			return;
		}
		tabModel.setFilter(viewFilter, searchText);
		grid.refreshTable();
		updateTitle();
	}

	/**
	 * The filter is not stored here; populateGrid reads it from the toolbar field instead.
	 */
	public void filterProsets(String filter) {
		if (grid == null) {
			return;
		}
		tabModel.filterProfiles(filter);
		grid.refreshTable();
	}

	public void setProsets(List<Proset> prosets) {
		this.prosets = prosets;
	}

	@Override
	public void execute() {
		if (!initialized) {
			initialize();
			initialized = true;
		}
	}

	/**
	 * Without the REST explorer license only a notice is shown and no toolbar or content area is
	 * built, so both stay null.
	 */
	private void initialize() {
		if (!LicenseManager.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "Tab security is not available in this edition");
			this.layout();
			return;
		}
		buildToolbar(this);
		contentArea = new DisposableComposite(this);
		addInstructions();
		this.layout();
	}


}
