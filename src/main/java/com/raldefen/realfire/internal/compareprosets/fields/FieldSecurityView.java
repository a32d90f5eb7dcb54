/*
 * Builds the field-security editing panel: a toolbar with search boxes, access buttons, save and
 * view options, above a container that first shows instructions and later the permission grid.
 * Refresh fetches permissions for the chosen prosets and objects through a progress runner, then
 * on the UI thread replaces the container's children with a grid driven by one
 * FieldPermissionModel that three providers share. Toolbar and context-menu actions change the
 * model's filters or cell permissions and then refresh or redraw the grid. Saving sends the
 * changed permissions through the security service and then commits them in the model. setProsets
 * and setSobjects must be called before a refresh, and until a fetch yields fields, grid is null
 * and most actions return early.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridMenuPopulator;
import com.raldefen.realfire.internal.common.table.DatagridSelection;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.ProsetPicker;
import com.raldefen.realfire.internal.compareprosets.SecurityService;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldAccessType;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class FieldSecurityView extends MarginDisposableComposite implements Executable {
	private SalesforceConnection connection;
	private Composite container;
	private FieldDataProvider dataProvider;
	private ProsetColumnProvider permissionProvider;
	private FieldBodyProvider highlightProvider;
	private TablePanel grid;

	// Modal data structures
	private FieldPermissionModel fieldModel;
	private boolean multiSobject;
	/**
	 * Runs the fetch and save jobs with a progress monitor; those jobs go back through
	 * UiUtils.runOnUiThread before touching any widget.
	 */
	private Refresher progressRunner = new Refresher();
	private ActionToolBar toolbar;
	private SecurityService securityService = new SecurityService();

	// Local states
	private CompareMode viewFilter = CompareMode.all;
	/**
	 * Last text typed into the field search box; null until something is typed, and reapplied
	 * together with viewFilter by applyFilters.
	 */
	private String searchText;
	private boolean highlightDifferences = true;
	/**
	 * Set after the first execute so the toolbar and container are built only once.
	 */
	private boolean initialized;

	/**
	 * Both lists are replaced wholesale by their setters and read by fetchDetails at the moment
	 * Refresh runs, so later changes affect only the next fetch.
	 */
	private List<Proset> prosets = new ArrayList<>();
	private List<SecuritySobject> sobjects = new ArrayList<>();

	public FieldSecurityView(Composite parent, SalesforceConnection connection, List<SobjectDetails> sobjects,
			boolean multiSobject) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.multiSobject = multiSobject;
	}

	/**
	 * Creates the controls only on the first call.
	 */
	@Override
	public void execute() {
		if (!initialized) {
			createControls();
			// Lays out the newly created toolbar and container, which were added after the
			// composite was constructed.
			layout();
			initialized = true;
		}
	}

	private void createControls() {
		createToolbar(this);
		// Holds whatever sits below the toolbar: the instructions, the empty-object message or the
		// grid; every refresh disposes its children before adding new ones.
		container = new DisposableComposite(this, SWT.NONE);
		createInstructions();
	}

	private void createInstructions() {
		new SourceEditor(container, true, true, false).setText(
				"Click Refresh to fetch current assignments for selected objects. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
	}

	private void createToolbar(Composite container) {
		toolbar = new ActionToolBar(container);
		// Menu buttons
		toolbar.addReloadItem(() -> fetchDetails());
		toolbar.addSeparator(); // Text filters
		// The keys "entities" and "prosets" are read back by displayFields through
		// toolbar.getText, so renaming a key here means changing it there too.
		toolbar.addTextField("entities", "Search Fields", "Search Fields", s -> filterFields(s));
		toolbar.addTextField("prosets", "Search Profiles/Permsets", "Search Profiles/Permsets",
				s -> filterProsets(s));
		toolbar.addSeparator();

		// Access buttons
		toolbar.addNamedItem("access_none4.png", "Revoke all access", () -> applyAccess(FieldAccessType.none));
		toolbar.addNamedItem("access_read.png", "Grant Read access", () -> applyAccess(FieldAccessType.read));
		toolbar.addNamedItem("access_update.png", "Grant Edit access", () -> applyAccess(FieldAccessType.edit));
		toolbar.addUndoItem(null, "Revert selected changes", () -> revertChanges());

		toolbar.addSeparator();
		toolbar.addSaveItem(() -> saveChanges());

		toolbar.addSeparator();
		// View Menu
		toolbar.addMenuItem("View", null, menu -> {
			menu.addCheckItem("All", viewFilter == CompareMode.all, checked -> filterByView(CompareMode.all));
			menu.addCheckItem("Modified", viewFilter == CompareMode.modified,
					checked -> filterByView(CompareMode.modified));
			menu.addCheckItem("Differences", viewFilter == CompareMode.difference,
					checked -> filterByView(CompareMode.difference));
			menu.addCheckItem("Same", viewFilter == CompareMode.same, checked -> filterByView(CompareMode.same));
			menu.addCheckItem("Errors", viewFilter == CompareMode.error, checked -> filterByView(CompareMode.error));
			menu.addCheckItem("With No Access", viewFilter == CompareMode.noaccess,
					checked -> filterByView(CompareMode.noaccess));
			menu.addCheckItem("With Any Access", viewFilter == CompareMode.anyaccess,
					checked -> filterByView(CompareMode.anyaccess));
			menu.addCheckItem("With Read Access", viewFilter == CompareMode.read,
					checked -> filterByView(CompareMode.read));
			menu.addCheckItem("With Edit Access", viewFilter == CompareMode.edit,
					checked -> filterByView(CompareMode.edit));
			menu.addSeparator();
			menu.addCheckItem("Higilight Differences", highlightDifferences,
					checked -> setHighlightDifferences(checked.booleanValue()));
		});

		// Status
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}

	private void setHighlightDifferences(boolean active) {
		// The flag is stored even while no grid exists, so displayFields can pass it to the next
		// highlight provider it creates.
		this.highlightDifferences = active;
		if (grid == null)
			return;
		highlightProvider.setHighlightActive(active);
		grid.redrawTable();
	}

	/**
	 * The proset search text is not kept in a field; displayFields rereads it from the "prosets"
	 * text box when a new model arrives. The one-argument applyFilter is the overload used for
	 * that box.
	 */
	public void filterProsets(String text) {
		if (grid == null)
			return;
		fieldModel.applyFilter(text);
		grid.refreshTable();
		updateStatus();
	}

	public void filterFields(String text) {
		// Kept so that a later change of view mode reapplies the same field search.
		this.searchText = text;
		applyFilters();
	}

	private void filterByView(CompareMode mode) {
		this.viewFilter = mode;
		applyFilters();
	}

	/**
	 * The view mode and the field search always go through the two-argument applyFilter together,
	 * so changing either one reapplies both.
	 */
	public void applyFilters() {
		if (grid == null)
			return;
		fieldModel.applyFilter(viewFilter, searchText);
		grid.refreshTable();
		updateStatus();
	}

	private void fetchDetails() {
		// Pending edits are checked before anything else, so declining the question leaves the
		// current grid and model untouched.
		if (fieldModel != null && fieldModel.hasModifications()) {
			if (!UiUtils.askQuestion("Changes Pending",
					"There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?"))
				return;
		}
		// Without at least one selected object nothing is fetched and the status shows an error
		// instead.
		if (sobjects.isEmpty()) {
			toolbar.showError("Please select one or more objects to fetch Field Security details");
			return;
		}
		toolbar.setStatusMessage("Fetching details...");

		progressRunner.run(this, "Fetching Field Security Details...", monitor -> {
			try {
				// The model is built inside the runner job from the current prosets and the names
				// of the selected objects.
				FieldPermissionModel model = new FieldPermissionModel(
						securityService.fetchFieldSecurity(prosets, Dtils.mapValues(sobjects, obj -> obj.getName()), monitor));
				// The view may be disposed while the fetch runs, so no UI work is scheduled on a
				// disposed container.
				if (UiUtils.isDisposedOrNull(container))
					return;
				UiUtils.runOnUiThread(() -> {
					UiUtils.disposeChildren(container);
					// grid is cleared before displayFields, so if the new model has no fields it
					// stays null and later toolbar actions return early.
					grid = null;
					displayFields(model);
					updateStatus();
					container.layout();
				});
			} catch (Exception ex) {
				if (UiUtils.isDisposedOrNull(container))
					return;
				UiUtils.runOnUiThread(() -> {
					toolbar.setStatusMessage("Error: " + ex.getMessage());
					UiUtils.disposeChildren(container);
					// On failure the old grid is removed and grid nulled, which makes the filter,
					// access and save actions return early until the next successful fetch.
					grid = null;
					container.layout();
					UiUtils.handleError(ex);
				});
			}
		});
	}

	/**
	 * Requires fieldModel to be set; it is called only after displayFields assigned a model or
	 * after a non-null grid check.
	 */
	private void updateStatus() {
		toolbar.setStatusMessage(fieldModel.getSummary());
	}

	private void displayFields(FieldPermissionModel model) {
		// The model is stored even when it has no fields, so the pending-changes check in
		// fetchDetails uses the latest fetch.
		this.fieldModel = model;
		if (model.getVisibleFields().isEmpty()) {
			new TitledPanel(container,
					"There are no Fields in this object, which can be security managed. Please add new Fields and then try again or select objects which have security managable fields.");
			return;
		}
		// Reapplies the filters already shown in the toolbar so a refreshed grid starts with the
		// same view mode and search texts as before.
		model.applyFilter(viewFilter, toolbar.getText("entities"));
		model.applyFilter(toolbar.getText("prosets"));
		updateStatus();

		dataProvider = new FieldDataProvider(model);
		highlightProvider = new FieldBodyProvider(model);
		permissionProvider = new ProsetColumnProvider(model);
		highlightProvider.setHighlightActive(this.highlightDifferences);

		// The data provider gives the field label column, the column source gives one column per
		// proset and the text provider renders and highlights the cells; all three read the same
		// model.
		DatagridConfig config = new DatagridConfig()//
				.setDataProvider(dataProvider)//
				.setColumnSource(permissionProvider)// column source
				.setTextProvider(highlightProvider)//
				.setColumnWidth(60)//
				.setRowHeight(30)//
				.setReadOnly(false)//
				.setResizable(false)//
				.setNullText("")//
				.setMenuPopulator((DatagridMenuPopulator) request -> buildContextMenu(request));// menu handler
		grid = new TablePanel(container, config);
	}

	/**
	 * Nothing is added to the menu when no cell is selected.
	 */
	private void buildContextMenu(DatagridMenuBuilderRequest request) {
		DatagridSelection sel = grid.getSelection();
		if (!sel.hasSelection())
			return;
		MenuBuilder m = request.getSelectionUtils();
		// Copy Access
		if (sel.getSelectedColumns().size() == 1 && fieldModel.getVisibleProsets().size() > 1) {
			m.addSubmenu("Copy Access", null, sub -> {
				sub.addItem("To other Profiles/Permsets", () -> copyAccessToOthers());
				sub.addItem("To selected Profiles/Permsets", () -> copyAccessToSelected());
			});
		}

		m.addSubmenu("Open Salesforce UI", null, sub -> {
			sub.addItem("Profile/Permset View Page", () -> {
				// Each selected column opens its own page, with a different page section appended
				// for profiles and for other prosets.
				for (Integer column : sel.getSelectedColumns()) {
					Proset proset = fieldModel.getProset(column);
					if (proset.isProfile()) {
						proset.getConnection().openUrl(proset.getId() + "?s=ObjectsAndTabs");
					} else {
						proset.getConnection().openUrl(proset.getId() + "?s=EntityPermissions");
					}
				}
			});
		});

		// View Errors appears only when the anchor cell has save errors, and it shows the toString
		// of that cell's error list.
		if (fieldModel.isErrored(request.getAnchorColumn(), request.getAnchorRow())) {
			m.addAction(UiUtils.createAction("View Errors", (Runnable) () -> UiUtils.showError("Save Errors",
					fieldModel.getErrors(request.getAnchorColumn(), request.getAnchorRow()).toString())));
		}
	}

	private void copyAccessToSelected() {
		DatagridSelection sel = grid.getSelection();
		Proset proset = fieldModel.getProset(sel.getSelectedColumns().get(0));
		// An empty target list from the picker leaves the model unchanged and skips the redraw.
		List<Proset> targets = ProsetPicker.chooseCopyTargets(proset, fieldModel.getVisibleProsets());
		if (!targets.isEmpty()) {
			fieldModel.copyPermissionsTo(sel.getSelectedRows(), proset, targets);
			grid.redrawTable();
		}
	}

	private void copyAccessToOthers() {
		DatagridSelection sel = grid.getSelection();
		// Copies the first selected column's access for the selected rows, with the targets chosen
		// by the model.
		fieldModel.copyPermissions(sel.getSelectedColumns().get(0), sel.getSelectedRows());
		grid.redrawTable();
	}

	private void applyAccess(FieldAccessType permission) {
		if (grid == null)
			return;
		DatagridSelection sel = grid.getSelection();
		// Every selected column is paired with every selected row; for example, 2 columns and 3
		// rows set 6 cells, followed by a single redraw.
		for (int c = 0; c < sel.getSelectedColumns().size(); c++) {
			for (int r = 0; r < sel.getSelectedRows().size(); r++) {
				fieldModel.setAccess(sel.getSelectedColumns().get(c), sel.getSelectedRows().get(r), permission);
			}
		}
		grid.redrawTable();
	}

	public void revertChanges() {
		// Uses the same column-by-row product as applyAccess, resetting each cell through the
		// model instead of setting it.
		if (UiUtils.isDisposedOrNull(grid))
			return;

		DatagridSelection sel = grid.getSelection();
		for (int c = 0; c < sel.getSelectedColumns().size(); c++) {
			for (int r = 0; r < sel.getSelectedRows().size(); r++) {
				fieldModel.resetPermission(sel.getSelectedColumns().get(c), sel.getSelectedRows().get(r));
			}
		}
		grid.redrawTable();
	}

	public void saveChanges() {
		if (grid == null)
			return;
		// The changed permissions are collected on the UI thread before the question is asked, so
		// the count shown is exactly what is sent.
		List<FieldPermission> changePerms = fieldModel.getChangedPermissions();
		if (changePerms.isEmpty()) {
			UiUtils.showError("No Changes", "No permission changes have been made!");
			return;
		}
		if (!UiUtils.askQuestion("Save Changes",
				"Are you sure you want to save " + changePerms.size() + " assignment changes to Salesforce?"))
			return;

		progressRunner.run(this, "Saving Changes...", monitor -> {
			monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
			try {
				// Old errors are cleared first so errors left from an earlier save do not carry
				// over into this one.
				fieldModel.clearErrors();
				securityService.saveFieldSecurity(changePerms, monitor);
				// The model commits its changes only if saveFieldSecurity returned without
				// throwing; on an exception the edits stay pending and the error is reported.
				fieldModel.saveChanges();
				UiUtils.runOnUiThread(() -> {
					// The refresh runs on the UI thread because the save itself runs inside the
					// progress job.
					grid.refreshTable();
					if (fieldModel.hasErrors()) {
						UiUtils.showError("Error Saving Changes",
								"There were errors saving the permission changes. Please check the cells highlighted in Red color to know more about individual errors.");
					}
				});

			} catch (Exception ex) {
				UiUtils.handleError(ex);
			}
		});
	}

	public void setProsets(List<Proset> prosets) {
		this.prosets = prosets;
	}

	public void setSobjects(List<SecuritySobject> sobjects) {
		this.sobjects = sobjects;
	}

}
