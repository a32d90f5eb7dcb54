/*
 * Search panel that runs SOSL searches on one connection and shows the results in a grid. The
 * toolbar holds the query text, a reload button, an optional object picker, a search-field scope
 * menu and a preview-field setting. Each of these updates shared fields that runSearch reads when
 * it builds the query. The query runs inside conn.runWithProgress, and every change to the preview
 * area is posted back through UiUtils.runOnUiThread. An empty object selection means search all
 * objects; the status label shows the current selection.
 */
package com.raldefen.realfire.internal.globalsearch;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.SoslSearchFieldsType;
import com.raldefen.realfire.internal.common.LabelledPanel;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.objectpicker.ObjectPickerOptions;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.editor.bindvariable.PreviewFields;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;
import com.raldefen.realfire.internal.view.sosl.SoslDatagrid;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("restriction")
public class GlobalSearchWidget extends MarginDisposableComposite {
  private static final Logger logger = LoggerFactory.getLogger(GlobalSearchWidget.class.getName());
  private SalesforceConnection conn;
  /**
   * An empty list means search all objects, both in buildSosl and in the status line.
   */
  private List<SobjectSummary> selObjects = new ArrayList<>();
  private SoslSearchFieldsType searchFieldsType = SoslSearchFieldsType.all_fields;
  /**
   * Starts from the stored preference and is written back whenever the setting changes.
   */
  private RecordPreviewFieldsType searchDataFieldsType = Preferences.getSearchDataFieldsType();
  private Text queryText;
  private DisposableComposite previewArea;
  private ActionToolBar theToolbar;

  public GlobalSearchWidget(Composite parent, SalesforceConnection conn, boolean showConnPanel,
      boolean showObjectsPicker, List<SobjectSummary> initialSobjects) {
    super(parent);
    this.conn = conn;
    this.selObjects = UiUtils.nullToEmptyList(initialSobjects);
    // With the connection panel shown, the controls and the results go inside it; otherwise they
    // are added directly to this widget.
    Composite parentWindow = showConnPanel ? new ConnectionPanel(this, conn) : this;
    DisposableComposite querControls = new DisposableComposite(parentWindow, SWT.NONE);
    querControls.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    querControls.setLayout(new GridLayout(3, false));
    ((GridLayout) querControls.getLayout()).marginWidth = 0;
    ((GridLayout) querControls.getLayout()).marginHeight = 0;

    {
      theToolbar = new ActionToolBar(querControls, false);
      theToolbar.addReloadItem(() -> {
        runSearch();
      });
      // The text listener does nothing; a search runs only on Enter or through the reload item.
      queryText = theToolbar.addTextField("default", "Enter search query and press Enter to search", null, 300,
          txt -> {
          });
      queryText.addKeyListener(UiUtils.createKeyListener(e -> {
        if (UiUtils.isEnterKey(e))
          runSearch();
      }));

      if (showObjectsPicker) {
        // Only searchable objects are offered, up to 50 may be picked, and an empty pick is
        // allowed and means all objects.
        ObjectPickerOptions options = new ObjectPickerOptions();
        options.setFilter(obj -> obj.isSearchable());
        options.setTitle("Select object to search for. Empty searches all");
        options.setMultiSelect(true);
        options.setAllowEmpty(true);
        options.setMaxSelection(50);
        theToolbar.addObjectPicker("Search Objects", conn, options, () -> {
          // The picker starts from the current selection.
          return selObjects;
        }, this::setSelectedObjects);
      }

      // Each check item replaces searchFieldsType, and the new scope is used from the next search
      // on; the status line does not change.
      theToolbar.addMenuItem("Search Fields", null, menu -> {
        menu.addCheckItem("All Fields", searchFieldsType == SoslSearchFieldsType.all_fields,
            v -> setSearchFields(SoslSearchFieldsType.all_fields));
        menu.addCheckItem("Name Fields", searchFieldsType == SoslSearchFieldsType.name_fields,
            v -> setSearchFields(SoslSearchFieldsType.name_fields));
        menu.addCheckItem("Email Fields", searchFieldsType == SoslSearchFieldsType.email_fields,
            v -> setSearchFields(SoslSearchFieldsType.email_fields));
        menu.addCheckItem("Phone Fields", searchFieldsType == SoslSearchFieldsType.phone_fields,
            v -> setSearchFields(SoslSearchFieldsType.phone_fields));
      });

      theToolbar.addSeparator();

      theToolbar.addMenuItem("Settings", "thread_view.gif", menu -> {
        menu.addCheckItem("Show Id,Name Fields", searchDataFieldsType.isName(),
            v -> setPreviewFieldsType(RecordPreviewFieldsType.name_fields));
        menu.addCheckItem("Show Preview Fields", searchDataFieldsType.isPreview(),
            v -> setPreviewFieldsType(RecordPreviewFieldsType.preview_fields));
        menu.addSeparator();
        menu.addItem("Manage Preview Fields", () -> ExplorerActions.instance.manageRecordPreviewFields());
      });

      theToolbar.addSeparator();
      theToolbar.addBlankStatusLabel();

      updateStatus();
    }

    previewArea = new DisposableComposite(parentWindow, SWT.NONE);
    new LabelledPanel(previewArea, "Please enter Search text and press Enter");

  }

  private void setSelectedObjects(List<SobjectSummary> objects) {
    selObjects = objects;
    updateStatus();
  }

  private void setSearchFields(SoslSearchFieldsType searchFields) {
    this.searchFieldsType = searchFields;
  }

  private void setPreviewFieldsType(RecordPreviewFieldsType searchDataFields) {
    // The field falls back to preview_fields when given null, while the preference is set to the
    // argument itself.
    this.searchDataFieldsType = Dtils.firstNotNull(searchDataFields, RecordPreviewFieldsType.preview_fields);
    Preferences.setSearchDataFieldsType(searchDataFields);
  }

  /**
   * The query text is read once, turned into SOSL on the UI thread, and a progress panel replaces
   * the previous results. The rest runs inside runWithProgress, and only the closures passed to
   * runOnUiThread touch the preview area.
   */
  private void runSearch() {
    final String query = queryText.getText();
    // A holder rather than a local variable, so the lambda can replace the SOSL on the second
    // pass, and the error message shows whichever SOSL was sent last.
    AtomicReference<String> soslRef = new AtomicReference<>();
    soslRef.set(buildSosl(query, selObjects));
    UiUtils.disposeChildren(previewArea);
    new ProgressPanel(previewArea, "Searching...", null);
    this.previewArea.layout();
    conn.runWithProgress("Executing Sosl...", monitor -> {
      try {
        SoslQueryState queryState = conn.querySosl(soslRef.get(), monitor);
        // With no objects picked, the first query has no returning clause. If it finds results
        // for, say, Account and Contact, a second query names just those two objects with their
        // preview field lists, and its results replace the first ones.
        if (selObjects.isEmpty() && !queryState.getResults().isEmpty()) {
          // for all objects shown from results not from summaries
          List<SobjectSummary> summaries = queryState.getResults().stream()
              .map((r) -> conn.getSobjectSummary(r.getSobject().getName())).collect(Collectors.toList());
          soslRef.set(buildSosl(query, summaries));
          queryState.setResults(conn.querySosl(soslRef.get(), monitor).getResults());
        }
        UiUtils.runOnUiThread(() -> {
          UiUtils.disposeChildren(previewArea);
          if (queryState.getResults().isEmpty()) {
            new LabelledPanel(previewArea, "Search matched no results!");
          } else {
            SoslDatagrid grid = new SoslDatagrid(previewArea, null);
            grid.showResults(queryState);
            grid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
          }
          previewArea.layout();
        });
      } catch (Exception ex) {
        // The error panel shows the raw query, the SOSL actually sent and the exception text; the
        // same text is logged together with the stack trace.
        String errMsg = "Error executing the Search for query ["
            + query + "]\n\nSosl: " + soslRef.get() + "\n\nError: "
            + ex.toString();
        logger.error(errMsg, ex);
        UiUtils.runOnUiThread(() -> {
          UiUtils.disposeChildren(previewArea);
          new TitledPanel(previewArea, errMsg);
        });
      }
      // Runs after both the success path and the error path, so the preview area is laid out again
      // either way.
      UiUtils.runOnUiThread(() -> {
        this.previewArea.layout();
      });
    });
  }

  /**
   * The query is trimmed and escaped by ScriptExecutor, then wrapped as find {"..."} followed by "
   * in " and the scope keyword. Objects are deduplicated by name and joined with commas into the
   * returning clause; an empty list leaves that clause out. A query of only spaces becomes find
   * {""}.
   */
  private String buildSosl(String query, List<SobjectSummary> selObjects) {
    StringBuilder sosl = new StringBuilder();
    sosl.append("find {\"" + ScriptExecutor.escapeSpecialChars(query.trim()) + "\"}");

    sosl.append(" in " + searchFieldsType.getSoslKeyword());
    if (!selObjects.isEmpty()) {
      sosl.append(" returning " + selObjects.stream()
          .map(o -> o.getName())
          .distinct()
          .map(obj -> formatObjectClause(obj))
          .collect(Collectors.joining(",")));
    }
    return sosl.toString();
  }

  /**
   * Produces the object name, a space, then its preview fields for the current setting joined with
   * commas inside parentheses, such as Account (f1,f2).
   */
  private String formatObjectClause(String obj) {
    return obj + " (" + Dtils.join(PreviewFields.getPreviewFields(conn, obj, searchDataFieldsType), ",") + ")";

  }

  @Override
  protected void checkSubclass() {
  }

  @Override
  public boolean setFocus() {
    return UiUtils.setFocusQuietly(queryText);
  }

  /**
   * The count is selObjects.size(), while the names are deduplicated, sorted, joined with ", " and
   * abbreviated to 100 characters with "...". For Lead, Account and Contact this gives "Searching
   * 3 Objects [Account, Contact, Lead]".
   */
  private void updateStatus() {
    if (selObjects.isEmpty()) {
      theToolbar.setStatusMessage("Searching All Objects");
    } else {
      String objectsStr = selObjects.stream().map(o -> o.getName()).distinct().sorted()
          .collect(Collectors.joining(", "));

      theToolbar.setStatusMessage("Searching " + selObjects.size() + " Objects ["
          + StringUtils.abbreviate(objectsStr, 100) + "]");
    }
  }
}
