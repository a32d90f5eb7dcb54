/*
 * Shows the object-level access of chosen profiles and permission sets as an editable grid, with
 * one column per profile or permission set and one row per object. setProsets and setObjects must
 * supply the inputs before refresh runs the fetch on a background runner and hands the resulting
 * ObjectPermissions to showResults on the UI thread. Toolbar and context-menu actions then edit,
 * revert, copy or filter that shared table and redraw the grid. Save sends the changed permissions
 * from a background task and then marks per-cell errors. While grid is null there are no results,
 * and most actions return at once.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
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
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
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

@SuppressWarnings("restriction")
public class ObjectSecurityPanel extends MarginDisposableComposite {

  private SalesforceConnection connection;

  private Composite resultsContainer;

  private ObjectNameDataProvider tableProvider;

  private ProsetColumnProvider labelProvider;

  private PermissionRowProvider styler;

  private TablePanel grid;

  /**
   * Model behind the grid; it is replaced on each successful fetch and holds the pending edits
   * that refresh warns about and saveChanges sends.
   */
  private ObjectPermissions permissionTable;
  
  /**
   * Set through setProsets; refresh reads it, so it must be set before the first reload.
   */
  private List<Proset> prosets;
  /**
   * Runs both the fetch and the save away from the UI thread; results come back through
   * UiUtils.runOnUiThread.
   */
  private Refresher asyncRunner = new Refresher();

  private ActionToolBar toolbar;
  private SecurityService comparer = new SecurityService();

  /**
   * Current row filter; it survives refreshes because showResults applies it to each new table.
   */
  private CompareMode viewMode = CompareMode.all;

  /**
   * Last text from the "objects" search field, re-applied by applyFilters together with viewMode.
   */
  private String objectFilter;

  private boolean highlightDifferences = true;

  /**
   * Starts empty and is passed unchanged to the fetch.
   */
  private List<SecuritySobject> objects = new ArrayList<>();

  public ObjectSecurityPanel(Composite parent, SalesforceConnection connection) {
    super(parent, 0);
    this.connection = connection;
    
    // Without the license only a notice panel is built, and neither the toolbar nor the results
    // area is created.
    if (!LicenseManager.instance.isRestExplorerEnabled()) {
      TitledPanel p = new TitledPanel(this, "Object Security module is not available in Enterprise Edition");
      return;
    }

    buildToolbar(this);

    resultsContainer = new DisposableComposite(this, SWT.NONE);
    // Until the first fetch, the results area holds only the instruction text.
    showFetchHint();
  }


  private void buildToolbar(Composite parent) {
    toolbar = new ActionToolBar(parent);
    toolbar.addReloadItem(() -> {refresh();});
    toolbar.addSeparator();
    // The keys "objects" and "prosets" matter: showResults reads the fields' current text back by
    // these names.
    toolbar.addTextField("objects", "Search Objects", "Search Objects", (s) -> { setObjectFilter(s); });
    toolbar.addTextField("prosets", "Search Profiles/Permsets", "Search Profiles/Permsets", (s) -> { setSearchText(s); });
    toolbar.addSeparator();

    // Each access type has a revoke and grant pair, and every button applies to all selected grid
    // cells through setAccess.
    toolbar.addNamedItem("access_create_disabled.png", "Revoke Create access", () -> setAccess(ObjectAccessType.create, false));
    toolbar.addNamedItem("access_create.png", "Grant Create access", () -> setAccess(ObjectAccessType.create, true));
    toolbar.addNamedItem("access_read_disabled.png", "Revoke Read access", () -> setAccess(ObjectAccessType.read, false));
    toolbar.addNamedItem("access_read.png", "Grant Read access", () -> setAccess(ObjectAccessType.read, true));
    toolbar.addNamedItem("access_update_disabled.png", "Revoke Update access", () -> setAccess(ObjectAccessType.update, false));
    toolbar.addNamedItem("access_update.png", "Grant Update access", () -> setAccess(ObjectAccessType.update, true));
    toolbar.addNamedItem("access_delete_disabled.png", "Revoke Delete access", () -> setAccess(ObjectAccessType.delete, false));
    toolbar.addNamedItem("access_delete.png", "Grant Delete access", () -> setAccess(ObjectAccessType.delete, true));
    toolbar.addNamedItem("access_viewall_disabled.png", "Revoke View All access", () -> setAccess(ObjectAccessType.viewall, false));
    toolbar.addNamedItem("access_viewall.png", "Grant View All access", () -> setAccess(ObjectAccessType.viewall, true));
    toolbar.addNamedItem("access_modifyall_disabled.png", "Revoke Modify All access", () -> setAccess(ObjectAccessType.modifyall, false));
    toolbar.addNamedItem("access_modifyall.png", "Grant Modify All access", () -> setAccess(ObjectAccessType.modifyall, true));
    // Reverts only the selected cells, not every pending change.
    toolbar.addUndoItem(null, "Revert selected changes", () -> revertChanges());
    toolbar.addSeparator();

    toolbar.addSaveItem(() -> saveChanges());
    toolbar.addSeparator();
    
    toolbar.addMenuItem("View", null, menu -> {
      // Each check item's state is taken from viewMode when this lambda runs, so exactly one mode
      // shows as checked.
      menu.addCheckItem("All", (viewMode == CompareMode.all), b -> { setViewMode(CompareMode.all); });
      menu.addCheckItem("Modified", (viewMode == CompareMode.modified), b -> { setViewMode(CompareMode.modified); });
      menu.addCheckItem("Differences", (viewMode == CompareMode.difference), b -> { setViewMode(CompareMode.difference); });
      menu.addCheckItem("Same", (viewMode == CompareMode.same), b -> { setViewMode(CompareMode.same); });
      menu.addCheckItem("Errors", (viewMode == CompareMode.error), b -> { setViewMode(CompareMode.error); });
      menu.addCheckItem("With No Access", (viewMode == CompareMode.noaccess), b -> { setViewMode(CompareMode.noaccess); });
      menu.addCheckItem("With Any Access", (viewMode == CompareMode.anyaccess), b -> { setViewMode(CompareMode.anyaccess); });
      menu.addCheckItem("With Create Access", (viewMode == CompareMode.create), b -> { setViewMode(CompareMode.create); });
      menu.addCheckItem("With Edit Access", (viewMode == CompareMode.edit), b -> { setViewMode(CompareMode.edit); });
      menu.addCheckItem("With Delete Access", (viewMode == CompareMode.delete), b -> { setViewMode(CompareMode.delete); });
      menu.addCheckItem("With View All Access", (viewMode == CompareMode.viewall), b -> { setViewMode(CompareMode.viewall); });
      menu.addCheckItem("With Modify All Access", (viewMode == CompareMode.modifyall), b -> { setViewMode(CompareMode.modifyall); });

      menu.addSeparator();
      menu.addCheckItem("Higilight Differences", highlightDifferences, (b) -> { setHighlightDifferences(b); });
    });

    toolbar.addSeparator();
    toolbar.addBlankStatusLabel();
  }


  private void setHighlightDifferences(boolean b) {
    // The flag is stored even when no grid exists, so the next showResults still applies it.
    highlightDifferences = b;
    if (UiUtils.isDisposedOrNull(grid)) return;
    styler.setHighlightRows(b);
    grid.redrawTable();
  }


  public void refresh() {
    if (prosets.isEmpty()) {
      toolbar.showError("Please select one or more Profiles/Permsets and try again");
      return;
    }

    // Confirmation is needed only when the current table has unsaved edits, because a successful
    // fetch replaces the table and drops them.
    if (permissionTable != null && permissionTable.hasChanges()
        && !UiUtils.askQuestion("Changes Pending", "There are some changes which are not saved yet. Are you sure you want to discard those changes and Refresh?")) {
      return;
    }

    toolbar.setStatusMessage("Fetching details...");
    asyncRunner.run(this, "Fetching Details...", (monitor) -> {
      try {
        // The new table is assigned on the background thread, before the UI-thread callback
        // displays it.
        permissionTable = new ObjectPermissions(comparer.fetchObjectSecurity(prosets, objects, monitor));
        UiUtils.runOnUiThread(() -> { showResults(permissionTable); });
      } catch (Throwable e) {
        // buildErrorInfo may yield null; in that case the area falls back to the fetch hint
        // instead of an error panel.
        ErrorDetails details = UiUtils.buildErrorInfo(null, e);
        UiUtils.runOnUiThread(() -> {
          UiUtils.disposeChildren(resultsContainer);
          // Clearing grid makes save, filter and access actions no-ops until a fetch succeeds.
          grid = null;
          toolbar.setStatusMessage((details == null) ? "" : details.getMessage());
          if (details != null) {
            TitledPanel p = new TitledPanel(resultsContainer, details.getMessage());
          } else {
            showFetchHint();
          }
        });
      }
    });
  }


  private void showFetchHint() {
    SourceEditor editor = new SourceEditor(resultsContainer, true, true, false);
    editor.setText("Click Refresh to fetch current assignments for selected (or all if none selected) objects. Once fetched, you can make assignment changes and click Save to persist changes to Salesforce.");
  }


  private void showResults(ObjectPermissions pt) {
    // Removes the previous grid, hint or error panel before the new grid is built in the same
    // container.
    UiUtils.disposeChildren(resultsContainer);

    // The view mode and object text are applied first, then the profile and permset text narrows
    // the columns, so the status counts reflect both filters.
    pt.setFilter(viewMode, toolbar.getText("objects"));
    pt.applyFilter(toolbar.getText("prosets"));

    updateStatus();
    
    // All three providers wrap the same table, so later edits made through the table show up on
    // redraw without rebuilding the grid.
    tableProvider = new ObjectNameDataProvider(pt);
    labelProvider = new ProsetColumnProvider(pt);
    styler = new PermissionRowProvider(pt);
    styler.setHighlightRows(highlightDifferences);
    
    DatagridConfig config = new DatagridConfig()
        .setDataProvider(tableProvider)
        .setColumnSource(labelProvider)
        .setTextProvider(styler)
        .setColumnWidth(60)
        .setRowHeight(30)
        .setReadOnly(false)
        .setResizable(false)
        .setNullText("")
        .setMenuPopulator(request -> addRowMenu(request))
        .setPainters(Dtils.mapOf(
            "OBJECT_SECURITY_IMAGE", AccessIconPainterFactory.createPainter()
        ));
    grid = new TablePanel(resultsContainer, config);
  }


  private void addRowMenu(DatagridMenuBuilderRequest request) {
    DatagridSelection selection = grid.getSelection();
    if (!selection.hasSelection()) {
      return;
    }

    MenuBuilder menu = request.getSelectionUtils();

    // Copying needs exactly one source column and at least one other visible profile or permset to
    // receive it.
    if (selection.getSelectedColumns().size() == 1 && permissionTable.getVisibleProsets().size() > 1) {
      menu.addSubmenu("Copy Access", null, submenu -> {
        submenu.addItem("To other Profiles/Permsets", () -> copyAccessToOthers());
        submenu.addItem("To selected Profiles/Permsets", () -> copySelectedAccess());
      });
    }

    // OPEN IN UI
    menu.addSubmenu("Open Salesforce UI", null, submenu -> {
      submenu.addItem("Profile/Permset View Page", () -> {
        // Opens one browser page per selected column; profiles and permission sets use different
        // section parameters on the same record URL.
        for (Integer colIdx : selection.getSelectedColumns()) {
          Proset view = permissionTable.getProset(colIdx);
          if (view.isProfile()) {
            view.getConnection().openUrl(view.getId() + "?s=ObjectsAndTabs");
          } else {
            view.getConnection().openUrl(view.getId() + "?s=EntityPermissions");
          }
        }
      });
    });

    // Errors are looked up at the cell the menu was opened on, not across the whole selection.
    if (permissionTable.isErroredAt(request.getAnchorColumn(), request.getAnchorRow())) {
      menu.addAction(UiUtils.createAction("View Errors", () -> {
        UiUtils.showError("Save Errors", permissionTable.getErrorsAt(request.getAnchorColumn(), request.getAnchorRow()).toString());
      }));
    }
  }


  private void copySelectedAccess() {
    DatagridSelection selection = grid.getSelection();

    // The source is the first, and given the menu condition the only, selected column; the picker
    // offers the visible prosets as possible targets.
    Proset source = permissionTable.getProset(selection.getSelectedColumns().get(0));
    List<Proset> targets = ProsetPicker.chooseCopyTargets(source, permissionTable.getVisibleProsets());

    // A cancelled or empty pick leaves the table unchanged.
    if (!targets.isEmpty()) {
      permissionTable.copyPermissions(selection.getSelectedRows(), source, targets);
      grid.redrawTable();
    }
  }


  private void copyAccessToOthers() {
    DatagridSelection selection = grid.getSelection();

    // Copies the selected rows of the source column into every other profile or permset column.
    permissionTable.copyToOtherProsets(selection.getSelectedColumns().get(0), selection.getSelectedRows());
    grid.redrawTable();
  }


  private void updateStatus() {
    toolbar.setStatusMessage(permissionTable.getStatusText());
  }


  public void revertChanges() {
    if (UiUtils.isDisposedOrNull(grid)) return;

    DatagridSelection selection = grid.getSelection();
    // Visits every selected column and row pair; for example, 2 columns and 3 rows give 6 revert
    // calls.
    for (int col = 0; col < selection.getSelectedColumns().size(); col++) {
      for (int row = 0; row < selection.getSelectedRows().size(); row++) {
        permissionTable.revert(selection.getSelectedColumns().get(col), selection.getSelectedRows().get(row));
      }
    }
    grid.redrawTable();
  }


  public void saveChanges() {
    if (grid == null) return;

    // The change list is collected on the UI thread before the background task starts, so the
    // dialog count matches what gets sent.
    List<ObjectPermission> changes = permissionTable.getChangedPermissions();
    if (changes.isEmpty()) {
      UiUtils.showError("No Changes", "No permission changes have been made!");
      return;
    }

    if (!UiUtils.askQuestion("Save Changes", "Are you sure you want to save " + changes.size() + " assignment changes to Salesforce?")) {
      return;
    }

    asyncRunner.run(this, "Saving Changes...", (monitor) -> {
      monitor.beginTask("Saving assignment changes...", IProgressMonitor.UNKNOWN);
      try {
        // Old errors are cleared first so that only errors from this save stay highlighted.
        permissionTable.clearErrors();
        comparer.saveObjectSecurity(changes, monitor);
        // Runs only if saveObjectSecurity returns normally; on an exception the edits stay pending
        // and handleError reports it.
        permissionTable.commitChanges();

        UiUtils.runOnUiThread(() -> {
          // A full refresh rather than a redraw, so committed values and error cells are shown
          // again.
          grid.refreshTable();

          if (permissionTable.hasErrors()) {
            UiUtils.showError("Error Saving Changes", "There were errors saving the permission changes. Please check the cells highlighted in Red color to know more about individual errors.");
          }
        });
      } catch (Exception e) {
        UiUtils.handleError(e);
      }
    });
  }


  public void setSearchText(String text) {
    if (grid == null) return;

    // This text filters the profile and permset columns; the object filter and view mode are
    // untouched.
    permissionTable.applyFilter(text);

    grid.refreshTable();
    updateStatus();
  }


  public void setObjectFilter(String objectFilter) {
    this.objectFilter = objectFilter;
    applyFilters();
  }


  private void setViewMode(CompareMode viewMode) {
    this.viewMode = viewMode;
    applyFilters();
  }


  public void applyFilters() {
    if (grid == null) return;

    // Re-applies both row criteria together, so changing one keeps the other in force.
    permissionTable.setFilter(viewMode, objectFilter);
    grid.refreshTable();
    updateStatus();
  }


  public void setAccess(ObjectAccessType accessType, boolean ena) {
    if (grid == null) return;

    DatagridSelection selection = grid.getSelection();
    // Sets the same flag on each selected cell; with 3 rows by 2 columns selected, 6 cells change
    // and the grid is redrawn once.
    for (int col = 0; col < selection.getSelectedColumns().size(); col++) {
      for (int row = 0; row < selection.getSelectedRows().size(); row++) {
        permissionTable.setAccessAt(selection.getSelectedColumns().get(col), selection.getSelectedRows().get(row), accessType, ena);
      }
    }

    grid.redrawTable();
  }


  public void setProsets(List<Proset> prosetsInTable) {
    // The list is stored as given and read on the next refresh.
    this.prosets  = prosetsInTable;
  }


  public void setObjects(List<SecuritySobject> objectsInTable) {
    this.objects  = objectsInTable;
  }


}
