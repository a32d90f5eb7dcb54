/*
 * Builds a lazily created panel that fetches permission settings for the chosen profiles and
 * permission sets and shows them as a grid. The grid lets the user change, revert and copy
 * assignments, then save them. The first execute builds the toolbar and a hint, unless the license
 * check fails. Refresh fetches data through SecurityService on a background runner, then populate
 * rebuilds a PermissionsMatrix, its three providers and the TablePanel on the UI thread. Every
 * later edit goes to that shared model and is redrawn. Save sends the model's updated assignments
 * back and then records the result in the model.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.common.core.utils.Dtils;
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
import com.raldefen.realfire.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ErrorDetails;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class PermissionsPanel extends MarginDisposableComposite  implements Executable {
	/**
	 * Stays null until the first successful populate, so handlers that need the grid return early
	 * while it is null.
	 */
	private TablePanel gridViewer;
	private PermissionsRowHeaderProvider rowProvider;
	private PermissionsColumnProvider columnProvider;
	private PermissionsBodyProvider cellProvider;

	/**
	 * Replaced on every populate, which drops any unsaved edits; refresh asks for confirmation
	 * before that happens.
	 */
	private PermissionsMatrix model;

	/**
	 * Set from outside through setProsets; refresh refuses to run while the list is empty.
	 */
	private List<Proset> prosets = new ArrayList<>();
	private SecurityService comparisonState = new SecurityService();

	private CompareMode viewMode = CompareMode.all;
	/**
	 * Null until the search field first changes; populate passes it to the model as it is.
	 */
	private String filterText;

	private Refresher progressRunner = new Refresher();

	private ActionToolBar toolBar;
	private Composite container;
	private boolean highlightDifferences = true;
	/**
	 * Guards execute, so repeated calls build the controls only once.
	 */
	private boolean built;

	public PermissionsPanel(Composite parent) {
		super(parent, SWT.NONE);
		setLayout(UiUtils.createGridLayout(1, 3, 5));
	}

	@Override
	public void execute() {
		if(!built) {
			buildControls();
			built = true;
		}
	}

	private void buildControls() {
		// When the edition lacks this feature, only a titled message is added, and toolBar and
		// container stay null.
		if(!LicenseGuard.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "Permissions security is not available in this edition");
			return;
		}
		buildToolbar();

		// Holds whichever of the hint, an error panel or the grid is current; populate disposes
		// its children before adding the grid.
		container = new DisposableComposite(this);
		showHint();

		layout();
	}

	private void showHint() {
		SourceEditor text = new SourceEditor(container, true, true, false);
		text.setText("Click Refresh to fetch current assignments. Once fetched, you can make assignment changes and click Save "
				+ "to persist changes to Salesforce.");
	}

	private void buildToolbar() {
		toolBar = new ActionToolBar(this);

		toolBar.addReloadItem(this::refresh);
		toolBar.addSeparator();

		toolBar.addTextField("fields", "Search Permissions", "Searches for permissions and shows the matching items", t -> setFilterText(t));

		// The id "prosets" must match the key populate later passes to toolBar.getText to re-apply
		// this filter to a new model.
		toolBar.addTextField("prosets", "Search Profiles/Permsets", "", this::setProsetFilter);
		toolBar.addSeparator();

		// The first item clears the assignments in the selected cells and the second sets them.
		toolBar.addNamedItem("access_none4.png", null, this::unassignSelected);
		toolBar.addNamedItem("status_success.png", null, this::assignSelected);

		toolBar.addUndoItem("", "Revert changes from selected cells", this::revertSelected);

		toolBar.addSeparator();
		toolBar.addSaveItem(this::save);

		toolBar.addSeparator();

		toolBar.addMenuItem("View", null, m->{
			m.addCheckItem("All", viewMode==CompareMode.all, b -> setViewMode(CompareMode.all));
			m.addCheckItem("Modified", viewMode==CompareMode.modified, b -> setViewMode(CompareMode.modified));
			m.addCheckItem("Differences", viewMode==CompareMode.difference, b -> setViewMode(CompareMode.difference));
			m.addCheckItem("Same", viewMode==CompareMode.same, b -> setViewMode(CompareMode.same));
			m.addCheckItem("Errors", viewMode==CompareMode.error, b -> setViewMode(CompareMode.error));
			m.addCheckItem("Assigned", viewMode==CompareMode.assigned, b -> setViewMode(CompareMode.assigned));
			m.addCheckItem("Unassigned", viewMode==CompareMode.unassigned, b -> setViewMode(CompareMode.unassigned));

			m.addSeparator();
			// Before any data is loaded, the flag is only stored; populate applies it to the new
			// cell provider.
			m.addCheckItem("Higilight Differences",highlightDifferences, b->setHighlightDifferences(b));
		});

		toolBar.addSeparator();

		toolBar.addBlankStatusLabel();
	}

	private void setHighlightDifferences(boolean highlight) {
		highlightDifferences = highlight;
		// Before the first fetch, only the flag is kept; populate passes it to the new cell
		// provider.
		if(gridViewer==null) {
			return;
		}
		cellProvider.setHighlightRows(highlight);
		gridViewer.redrawTable();
	}

	private void setViewMode(CompareMode mode) {
		viewMode = mode;

		applyFilters();
	}

	public void setFilterText(String text) {
		// Null becomes an empty string, and the text is lowercased before the model sees it.
		this.filterText = Dtils.emptyIfNull(text).toLowerCase();

		applyFilters();
	}

	private void applyFilters() {
		if(gridViewer==null) {
			return;
		}
		// The view mode and the text filter are always applied together, so changing one keeps the
		// other.
		model.setFieldFilter(viewMode, filterText);
		gridViewer.refreshTable();

		updateStatus();
	}

	/**
	 * This filter is not stored in a field; populate reads it back from the toolbar text field, so
	 * it survives a refresh.
	 */
	public void setProsetFilter(String text) {
		if(gridViewer==null) {
			return;
		}
		model.filterProsets(text);
		gridViewer.refreshTable();
	}

	public void refresh() {
		if(prosets.isEmpty()) {
			toolBar.showError("Please select one or more Profiles/Permsets and try again");
			return;
		}
		// Only asks when a model exists with pending edits; declining leaves the current grid and
		// edits untouched.
		if(model!=null && model.hasChanges() && !UiUtils.askQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
			return;
		}
		toolBar.setStatusMessage("Fetching current assignments...");
		progressRunner.run(this, "Fetching Current assignments...", monitor->{
			try {
				List<Proset> usedProsets = Dtils.listOf(prosets);
				GlobalPermissionsAccessInfo comparison = comparisonState.fetchPermissionsSecurity(prosets, monitor);
				// getPermissionFieldsMap loops over this list, so it must be set before the matrix
				// is built.
				comparison.setProsets(usedProsets);
				// populate creates and disposes widgets, so it runs on the UI thread and not on
				// the background runner.
				UiUtils.runOnUiThread(()->{
					populate(comparison);
				});
			} catch (Exception ex) {
				ErrorDetails details = UiUtils.buildErrorInfo(null, ex);
				UiUtils.runOnUiThread(()->{
					// When no error details can be built, the hint is shown again instead of a
					// message panel.
					if(details!=null){
						new TitledPanel(container, details.getMessage());
					}  else{
						showHint();
					}
				});
			}
		});
	}

	/**
	 * Steps run in this order: remove the old children, build the model, apply the current view
	 * mode, text and proset filters, build the providers, then create the grid. This way the first
	 * render is already filtered.
	 */
	private void populate(GlobalPermissionsAccessInfo comparison) {
		UiUtils.disposeChildren(container);

		model = new PermissionsMatrix(comparison);
		model.setFieldFilter(viewMode, filterText);
		model.filterProsets(toolBar.getText("prosets"));
		updateStatus();

		rowProvider = new PermissionsRowHeaderProvider(model);
		columnProvider = new PermissionsColumnProvider(model);
		cellProvider = new PermissionsBodyProvider(model);
		cellProvider.setHighlightRows(highlightDifferences);

		DatagridConfig config = new DatagridConfig()
				.setDataProvider(rowProvider)
				.setColumnSource(columnProvider)
				.setTextProvider(cellProvider)
				.setMenuPopulator(this::buildContextMenu)
				.setColumnWidth(60)
				.setRowHeight(30);

		// Builds the context menu, and offers "View Errors" when nothing is selected but the anchor
		// cell holds errors from the last save.
		config.setMenuPopulator(r->{
			buildContextMenu(r);
			// Covers the case buildContextMenu skips: with no selection it returns early, so "View
			// Errors" is added here only for the anchor cell.
			if(!gridViewer.getSelection().hasSelection() && model.hasErrorsAt(r.getAnchorColumn(), r.getAnchorRow())) {
				r.getSelectionUtils().addAction(UiUtils.createAction("View Errors", ()->
					UiUtils.showError("Save Errors", model.getErrors(r.getAnchorColumn(), r.getAnchorRow()).toString())
				));
			}
		});
		gridViewer = new TablePanel(container, config);
		cellProvider.setLabelSource(gridViewer);
	}

	private void updateStatus() {
		// Needs a non-null model; it is only called after populate has set one.
		toolBar.setStatusMessage(model.getSummary());
	}

	public void assignSelected() {
		applyAssignment(AssignType.assigned);
	}

	public void unassignSelected() {
		applyAssignment(AssignType.unassigned);
	}

	private void applyAssignment(AssignType type) {
		if(gridViewer==null) {
			return;
		}
		DatagridSelection sel = gridViewer.getSelection();
		// Every selected column and row pair is changed; for example, 2 columns and 3 rows update
		// 6 cells.
		for(int i=0; i<sel.getSelectedColumns().size(); i++) {
			for(int j=0; j<sel.getSelectedRows().size(); j++) {
				model.setAssignType(sel.getSelectedColumns().get(i), sel.getSelectedRows().get(j), type);
			}
		}
		gridViewer.redrawTable();
	}

	public void revertSelected() {
		// Unlike the other handlers, this also returns when the grid has been disposed.
		if(UiUtils.isDisposedOrNull(gridViewer)) {
			return;
		}
		DatagridSelection sel = gridViewer.getSelection();
		for(int i=0; i<sel.getSelectedColumns().size(); i++) {
			for(int j=0; j<sel.getSelectedRows().size(); j++) {
				model.revertAssignment(sel.getSelectedColumns().get(i), sel.getSelectedRows().get(j));
			}
		}
		gridViewer.redrawTable();
	}

	public void save() {
		if(gridViewer==null) {
			return;
		}
		// The change list is taken before the confirmation, and its size appears in the question.
		List<PermissionsAssignment> changes = model.getUpdatedAssignments();
		if(changes.isEmpty()) {
			UiUtils.showError("No Changes", "No assignment changes have been made!");
			return;
		}

		if(!UiUtils.askQuestion("Save Changes", "Are you sure you want to save "+changes.size()+" assignment changes to Salesforce?")) {
			return;
		}
		container.layout();
		progressRunner.run(this, "Saving assignment changes...", m->{
			m.beginTask("Saving assignment changes...", -1);
			try {
				// Old errors are cleared before the save, so any errors afterwards come from this
				// attempt only.
				model.clearAllErrors();
				comparisonState.savePermissionsSecurity(changes, m);
				// Runs only if the save call returns without throwing; an exception skips it and
				// goes to handleError.
				model.commitInitialValues();

				UiUtils.runOnUiThread(()->{
					gridViewer.refreshTable();

					// Checked after the table refresh, on the UI thread, so the red cells are
					// already visible when the dialog opens.
					if(model.hasAnyErrors()) {
						UiUtils.showError("Error Saving Changes", "There were errors saving the assignment changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});
			} catch (Exception ex) {
				UiUtils.handleError(ex);
			}
		});
	}

	public void setProsets(List<Proset> prosets) {
		// The list is stored as given and used by the next refresh; the grid does not change until
		// then.
		this.prosets  = prosets;
	}

	private void buildContextMenu(DatagridMenuBuilderRequest r) {

		DatagridSelection sel = gridViewer.getSelection();
		if(!sel.hasSelection()) {
			return;
		}
		MenuBuilder menu = r.getSelectionUtils();

		// Copying needs exactly one source column and at least one other visible proset as a
		// target.
		if(sel.getSelectedColumns().size()==1 && model.getVisibleProsets().size()>1) {
			menu.addSubmenu("Copy Access", null, m->{
				m.addItem("To other Profiles/Permsets", ()->copyToOthers());
				m.addItem("To selected Profiles/Permsets", ()->copyToSelected());
			});
		}

		menu.addSubmenu("Open Salesforce UI", null, m->{
			m.addItem("Profile/Permset View Page", ()->{
				// Opens one page per selected column; profiles open the ObjectsAndTabs section and
				// permission sets open the EntityPermissions section.
				for(Integer i: sel.getSelectedColumns()) {
					Proset proset = model.getProset(i);
					if(proset.isProfile()) {
						proset.getConnection().openUrl(proset.getId()+"?s=ObjectsAndTabs");
					} else {
						proset.getConnection().openUrl(proset.getId()+"?s=EntityPermissions");
					}
				}
			});
		});

		// Reached only when there is a selection. Together with the populator in populate, "View
		// Errors" is added at most once per menu.
		if(model.hasErrorsAt(r.getAnchorColumn(), r.getAnchorRow())) {
			menu.addAction(UiUtils.createAction("View Errors", ()->
				UiUtils.showError("Save Errors", model.getErrors(r.getAnchorColumn(), r.getAnchorRow()).toString())
			));
		}
	}

	private void copyToSelected() {
		DatagridSelection sel = gridViewer.getSelection();
		// The source is the single selected column, because the menu offers this action only when
		// one column is selected.
		Proset proset = model.getProset(sel.getSelectedColumns().get(0));
		List<Proset> dest = ProsetPicker.chooseCopyTargets(proset, model.getVisibleProsets());
		// An empty choice from the picker leaves the model and the grid unchanged.
		if(!dest.isEmpty()) {
			model.applyToProsets(sel.getSelectedRows(), proset, dest);
			gridViewer.redrawTable();
		}
	}

	private void copyToOthers() {
		DatagridSelection sel = gridViewer.getSelection();
		// Copies the selected rows from the single selected column to the other prosets the model
		// holds.
		model.applyToOtherProsets(sel.getSelectedColumns().get(0), sel.getSelectedRows());
		gridViewer.redrawTable();
	}
}
