/*
 * Lists Salesforce debug logs for one connection in two vertically split tables: logs on the
 * server, and logs saved locally. Server logs are fetched in a background job into allLogs, sorted
 * newest first, then filtered on the UI thread by toolbar search text and by the user the current
 * scope picks, and the result is pushed into serverTable. The local table loads through
 * DebugLogService and reloads whenever a DebugLogsLocal_Updated event for the same connection
 * config arrives. Toolbar and context menus start tracing, edit levels, run SOQL views, open,
 * export, save, delete or uncache logs. In the free edition only a notice is built and none of the
 * tables, toolbar or listeners exist.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DatatableViewerDialog;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.debuglogs.model.LogEventType;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.editor.apexeditor.DebugLogLevelsDialog;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;

public class DebugLogsPanel extends ConnectionPanel {

  private SalesforceConnection connection;
  /**
   * Full server list from the last successful fetch; loadLogs replaces it whole and filtering
   * never changes it. Starting empty lets applyFilter run before any fetch.
   */
  private List<DebugLog> allLogs = new ArrayList<>();
  /**
   * Subset of allLogs shown in serverTable; null until the first applyFilter.
   */
  private List<DebugLog> filteredLogs;
  /**
   * Lower-cased toolbar search text, or an empty string when the box is blank.
   */
  private String searchText;
  private DatatableViewer<DebugLog> serverTable;
  private DatatableViewer<DebugLog> localTable;
  /**
   * Holds the local-update subscription so dispose can release it.
   */
  private EventSubscriptions eventListeners = new EventSubscriptions();
  private Composite serverPane;
  private DebugLogService logService = DebugLogService.instance;
  private ActionToolBar toolbar;
  /**
   * Defaults to for_me, so the first load lists only the connected user's logs.
   */
  private LogScope scope = LogScope.for_me;
  /**
   * Null until a user is picked in selectStreamUser; kept after the scope changes so the menu can
   * still offer that user by name.
   */
  private UserRecord selectedUser = null;
  /**
   * Runs the refresh and server-delete jobs in the background.
   */
  private Refresher jobRunner = new Refresher();
  /**
   * Random per panel and passed to every SOQL run started here.
   */
  private String editorKey = UiUtils.randomUuid();

  public DebugLogsPanel(Composite parent, SalesforceConnection connection) {
    super(parent, connection);
    this.connection = connection;

    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 3;
    layout.marginWidth = 3;
    setLayout(layout);
    setLayoutData(UiUtils.createFillGridData());

    // Returning here leaves serverTable, localTable and toolbar null and subscribes no listener.
    if (LicenseService.instance.isFreeEdition()) {
      new TitledPanel(this, "Debug Logs feature is not available in this edition");
      return;
    }

    SashForm sash = new SashForm(this, SWT.VERTICAL);
    sash.setSashWidth(5);
    sash.setLayout(new GridLayout(1, false));
    sash.setLayoutData(UiUtils.createFillGridData());

    // The server section builds the toolbar that applyFilter reads, so it must exist before any
    // filtering.
    createServerSection(sash);

    createLocalSection(sash);

    // Runs only after both tables exist, because loadLogs ends by calling applyFilter, which
    // writes into serverTable.
    refreshLogs(false);

    // Gives the server and local sections equal height.
    sash.setWeights(new int[] {1, 1});

    // The event data is cast to the connection whose local logs changed and compared by config id
    // in onConnectionChanged.
    eventListeners.subscribe(
        EventType.DebugLogsLocal_Updated,
        event -> onConnectionChanged((SalesforceConnection) event.getData()));
  }

  private void onConnectionChanged(SalesforceConnection c) {
    // Events can still arrive after the widgets are gone; a disposed or missing table means there
    // is nothing to reload.
    if (UiUtils.isDisposedOrNull(localTable)) return;
    if (c == null) return;

    // only reload when the update belongs to this connection
    if (!connection.getConfigId().equals(c.getConfigId())) return;

    refreshLocalLogs();
  }

  /**
   * Loads on the calling thread and replaces every row of the local table with the fresh list.
   */
  private void refreshLocalLogs() {
    List<DebugLog> logs = DebugLogService.instance.loadContent(connection).getDebugLogs();
    localTable.setItems(logs);
  }

  @Override
  public void dispose() {
    // Unsubscribed before super.dispose so no update event reaches disposed widgets.
    eventListeners.unsubscribe();
    super.dispose();
  }

  private void createServerSection(SashForm sash) {
    serverPane = new Composite(sash, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginHeight = 0;
    layout.marginWidth = 0;
    serverPane.setLayout(layout);
    serverPane.setLayoutData(UiUtils.createFillGridData());

    // Toolbar first, then the table, stacked in the one-column grid.
    createInnerComposite(serverPane);
    serverTable = createLogTable(serverPane, true);
  }

  private void createLocalSection(SashForm sash) {
    Composite pane = new Composite(sash, SWT.NONE);
    GridLayout layout = new GridLayout(1, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    pane.setLayout(layout);
    pane.setLayoutData(UiUtils.createFillGridData());

    Label line = new Label(pane, SWT.SEPARATOR | SWT.HORIZONTAL);
    line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    Label label = new Label(pane, SWT.WRAP);
    label.setText("This list shows the debug logs saved locally so you can review them later.");
    label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));

    localTable = createLogTable(pane, false);
    // Fills the local table from disk as soon as it is built.
    refreshLocalLogs();
  }

  private void createInnerComposite(Composite parent) {

    toolbar = new ActionToolBar(parent);
    // The reload button passes auto as true, while the constructor's first load passes false.
    toolbar.addReloadItem(() -> refreshLogs(true));
    toolbar.addSeparator();

    // Each search change re-filters the in-memory list; nothing is fetched again.
    toolbar.addDefaultSearch(search -> applyFilter());

    UiUtils.addToolBarMenuItem(
        toolbar,
        "Show Logs For",
        null,
        null,
        (Consumer<Menu>)
            (Menu m) -> {
              // Each check mark is taken from the current scope when the item is added.
              UiUtils.addCheckMenuItem(
                  m, "For Me", scope == LogScope.for_me, (Consumer<Boolean>) checked -> setScope(LogScope.for_me));

              // The named-user entry appears only once a user has been chosen.
              if (selectedUser != null)
                UiUtils.addCheckMenuItem(
                    m,
                    "For User (" + selectedUser.getName() + ")",
                    scope == LogScope.for_user,
                    (Consumer<Boolean>) checked -> setScope(LogScope.for_user));

              // Never shown checked; choosing it opens the user picker instead of setting the
              // scope directly.
              UiUtils.addCheckMenuItem(m, "For User (select...)", false, (Consumer<Boolean>) checked -> selectStreamUser());

              // for_all makes getScopeUser return null, which turns off the user filter.
              UiUtils.addCheckMenuItem(
                  m,
                  "For All Users",
                  scope == LogScope.for_all,
                  (Consumer<Boolean>) checked -> setScope(LogScope.for_all));
            });

    toolbar.addMenuItem(
        "Enable Log Capture",
        null,
        (Consumer<MenuBuilder>)
            m -> {
              // The number is a duration in hours, passed on to enableTracing.
              m.addItem("For 1 Hr", () -> enableTracing(1));
              m.addItem("For 2 Hrs", () -> enableTracing(2));
              m.addItem("For 4 Hrs", () -> enableTracing(4));
              m.addItem("For 6 Hrs", () -> enableTracing(6));
              m.addItem("For 12 Hrs", () -> enableTracing(12));
              m.addItem("For 24 Hrs", () -> enableTracing(24));
              m.addSeparator();
              m.addItem("Disable Log Capture", this::disableTracing);
            });

    toolbar.addSeparator();
    toolbar.addIconItem("log_levels.gif", "Log Levels", "Set log levels for streaming", this::editLogLevels);

    toolbar.addSeparator();
    toolbar.addIconItem(
        null,
        "Stream Logs",
        "Allows you to stream the log entries for selected user",
        () -> DebugLogService.instance.openStreamingEditor(connection));

    toolbar.addSeparator();
    toolbar.addMenuItem(
            "Tools",
            null,
            (MenuBuilder m) -> {
              m.addItem("Show Event Types", this::showEventTypes);
              m.addItem("Show Traced Users", this::showTracedUsers);
              m.addItem("Show Debug Levels", this::showDebugLevels);
              m.addSeparator();
              // A path relative to the connection's instance, opened by the connection.
              m.addItem("Show Salesforce Debug Page", () -> connection.openUrl("/setup/ui/listApexTraces.apexp"));
            });

    toolbar.addSeparator();
    toolbar.addBlankStatusLabel();
  }

  /**
   * Shows every DebugLevel record in a query result editor keyed by this panel's editorKey.
   */
  private void showDebugLevels() {
    String label = "Debug Levels - " + connection.getName();
    String soql = "select MasterLabel, "
        + "Language, ApexCode, ApexProfiling, Callout, Database, "
        + "Nba, System, Validation, Visualforce, Wave, Workflow, "
        + "Id, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from DebugLevel order by LastModifiedDate desc";
    ScriptExecutor.runSoql(label, connection, soql, new SoqlQueryOptions(), editorKey);
  }

  /**
   * Shows every TraceFlag record with its traced entity and debug level, newest change first.
   */
  private void showTracedUsers() {
    String label = "Traced Users - " + connection.getName();
    String soql = "select TracedEntity.Name, DebugLevel.MasterLabel, StartDate, ExpirationDate, "
        +
        "Id, CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from TraceFlag order by LastModifiedDate desc";
    ScriptExecutor.runSoql(label, connection, soql, new SoqlQueryOptions(), editorKey);
  }

  /**
   * Changes only which already-fetched logs are shown; no new fetch happens.
   */
  private void setScope(LogScope scope) {
    this.scope = scope;
    applyFilter();
  }

  /**
   * Picks the user inside the job: the scope user, or the connected user when the scope is
   * for_all.
   */
  private void disableTracing() {
    UiUtils.createJob(
        "Disabling Tracing...",
        (IProgressMonitor m) -> {
          // For example, with scope for_all getScopeUser is null, so tracing is cancelled for the
          // connected user.
          UserRecord u = Dtils.firstNotNull(getScopeUser(), connection.getCurrentUser());
          connection.cancelTracing(u, m);
          UiUtils.showStatusMessage("Debug Log Tracing is disabled!");
        });
  }

  /**
   * Starts tracing the scope user, or the connected user under for_all, for the given hours with
   * the saved default levels, under the name "Default".
   */
  private void enableTracing(int duration) {
    // Resolved on the UI thread before the job starts, so later scope changes do not affect this
    // run.
    var scopeUser = Dtils.firstNotNull(getScopeUser(), connection.getCurrentUser());

    UiUtils.createJob(
        "Enabling Tracing...",
        (IProgressMonitor m) -> {
          connection.enableTracing(
              scopeUser, "Default", Preferences.getDefaultDebugLogLevels(), duration, m);
        });
  }

  private void selectStreamUser() {
    List<UserRecord> users = connection.getUsersManager().selectUsers("Select User to Stream Debug Logs", true);
    // An empty pick leaves both scope and selectedUser unchanged.
    if (users.isEmpty())
      return;
    scope = LogScope.for_user;
    // Only the first chosen user is kept.
    selectedUser = users.get(0);
    applyFilter();
  }

  /**
   * Opens a modal table of all known log event types sorted by type name, with a Trimmed flag from
   * isTrimmed.
   */
  private void showEventTypes() {

    DatatableConfig<LogEventTypeInfo> config = new DatatableConfig<>();
    config.addColumn(
        "Type", ColumnType.text, 200, (Function<LogEventTypeInfo, Object>) t -> t.getType());
    config.addColumn(
        "Category", ColumnType.text, 150, (Function<LogEventTypeInfo, Object>) t -> t.getCategory());
    config.addColumn(
        "Trimmed", ColumnType.boolean_, 100, (Function<LogEventTypeInfo, Object>) t -> isTrimmed(t));
    config.addColumn(
        "Level Logged",
        ColumnType.text,
        100,
        (Function<LogEventTypeInfo, Object>) t -> t.getLevelLogged());
    config.addColumn(
        "Description",
        ColumnType.text,
        400,
        (Function<LogEventTypeInfo, Object>) t -> t.getDescription());

    // A name unique to this table, separate from the two log tables.
    config.setName(this.getClass().getName() + "-logeventtypes");

    List<LogEventTypeInfo> list =
        SfdcRefData.INSTANCE.getLogEventTypes().values().stream()
            .sorted(TypeUtils.compare((LogEventTypeInfo t) -> t.getType()))
            .collect(Collectors.toList());

    DatatableViewerDialog<LogEventTypeInfo> d =
        new DatatableViewerDialog<>(
            UiUtils.getModalShell(), "Log Event Types Info", "Shows the Log Event types information", config, list);

    d.open();
  }

  private boolean isTrimmed(LogEventTypeInfo t) {
    // A type name that matches no LogEventType constant falls back to UNKNOWN rather than
    // throwing, and its isUnimportant value is used.
    LogEventType lt = Dtils.tryOf(() -> LogEventType.valueOf(t.getType()), LogEventType.UNKNOWN);
    return lt.isUnimportant();
  }

  private void editLogLevels() {
    var _default = Preferences.getDefaultDebugLogLevels();
    DebugLogLevelsDialog dlg = new DebugLogLevelsDialog(UiUtils.getModalShell(), _default);
    // A return code of zero is the dialog's OK; any other code means cancel and nothing is saved.
    if (!UiUtils.isZero(dlg.open()))
      return;

    DebugLogLevels lls = dlg.getLogLevels();
    // Preferences are updated before the job, so later captures use the new levels even if the
    // upsert fails.
    Preferences.setDefaultDebugLogLevels(lls);
    UiUtils.createJob(
        "Initializing log levels...",
        (IProgressMonitor m) -> {
          // Same user choice as the tracing methods: scope user, or the connected user under
          // for_all.
          var u = Dtils.firstNotNull(getScopeUser(), connection.getCurrentUser());
          connection.upsertDebugLevel(u, "Default", lls, m);
        });
  }

  /**
   * The server flag picks the row menu, the open action, a distinct saved-settings name and
   * whether the Description column is added first.
   */
  private DatatableViewer<DebugLog> createLogTable(Composite parent, boolean server) {
    DatatableConfig<DebugLog> config = new DatatableConfig<>();
    config.setResizable(false);
    config.setSelectable(true);
    config.setName(getClass().getCanonicalName() + (server ? "-server" : "-local"));
    config.setAutoSize(false);
    config.setEditable(false);

    // failed logs get a highlighted row
    config.setBackgroundColor(
        (Function<DebugLog, Color>)
            (DebugLog l) -> (l.getStatus().equals("Success") ? null : UIResources.getColor("#fceced")));

    if (server) {
      config.setActionHandler(this::fillServerMenu);
      // The listener ignores the rows it receives and opens the table's current selection.
      config.setRowsListener((List<DebugLog> x) -> openLogs(true, false));

    } else {
      config.setActionHandler(this::fillLocalMenu);
      config.setRowsListener((List<DebugLog> l) -> openLogs(false, false));
    }
    if (!server)
      config.addColumn(
          "Description", ColumnType.text, 150, (Function<DebugLog, Object>) l -> l.getDescription());

    config.addColumn(
        "Start Time", ColumnType.datetime, 225, (Function<DebugLog, Object>) l -> l.getStartTime());
    config.addColumn(
        "User", ColumnType.text, 150, (Function<DebugLog, Object>) l -> l.getUserName());
    config.addColumn(
        "Operation", ColumnType.text, 400, (Function<DebugLog, Object>) l -> l.getOperation());
    config.addColumn(
        "Status", ColumnType.text, 100, (Function<DebugLog, Object>) l -> l.getStatus());
    config.addColumn(
        "Duration (ms)", ColumnType.number, 100, (Function<DebugLog, Object>) l -> l.getDuration());
    config.addColumn(
        "Size (bytes)", ColumnType.integer, 100, (Function<DebugLog, Object>) l -> l.getLogLength());
    config.addColumn(
        "Request", ColumnType.text, 125, (Function<DebugLog, Object>) l -> l.getRequest());
    config.addColumn(
        "Application", ColumnType.text, 125, (Function<DebugLog, Object>) l -> l.getApplication());
    config.addColumn(
        "Location", ColumnType.text, 125, (Function<DebugLog, Object>) l -> l.getLocation());

    DatatableViewer<DebugLog> viewer = new DatatableViewer<>(parent, config);
    viewer.setLayoutData(UiUtils.createFillGridData());
    return viewer;
  }

  private void openLogs(boolean server, boolean openWithOptions) {
    // Caps one open request; for example, 26 selected rows show the error and open nothing.
    int limit = 25;
    int selectedCount = server ? serverTable.getSelectedItems().size() : localTable.getSelectedItems().size();
    if (selectedCount > limit) {
      UiUtils.showError("Cannot open logs", "You cannot open more than " + limit + " logs at a time!");
      return;
    }

    if (server) {
      // Ids are read on the UI thread before the job, since the job thread must not touch the
      // table.
      List<String> ids =
          serverTable.getSelectedItems().stream()
              .map((DebugLog l) -> l.getId())
              .collect(Collectors.toList());

      UiUtils.createJob(
          "Opening " + ids.size() + " logs",
          (IProgressMonitor monitor) -> {
              var logFiles = ids.stream()
                      .map((String id) -> logService.getOrFetchLogFile(connection, id))
                      .collect(Collectors.toList());

              if (openWithOptions) {
                // The explorer action needs the UI thread, so the whole list is handed over there
                // at once.
                UiUtils.runOnUiThread(() -> {
                  ExplorerActions.instance.openDebugLogFiles(logFiles);
                });
              }
              else {
                logFiles.forEach(
                    (File f) -> {
                      // Without options each file is opened straight from the job thread.
                      logService.openFile(f);
                    });
              }
            });
    } else {
      // Local logs open synchronously, and the options flag has no effect on this branch.
      localTable.getSelectedItems().forEach((DebugLog l) -> logService.openLog(connection, l));
    }
  }

  /**
   * Asks the service to clear the cached copy of each selected server log, in a background job.
   */
  private void clearCache() {
    List<String> ids =
        serverTable.getSelectedItems().stream()
            .map((DebugLog l) -> l.getId())
            .collect(Collectors.toList());

    UiUtils.createJob(
        "Clearing " + ids.size() + " cache entries",
        (IProgressMonitor monitor) -> {
          ids.forEach((String id) -> logService.clearCachedLog(this.connection, id));
        });
  }

  /**
   * Opens each log's file with openFileOrEditor, fetching server logs in a job; unlike openLogs
   * there is no cap on the count.
   */
  private void openLogsExternally(boolean server) {
    if (server) {
      List<String> ids =
          serverTable.getSelectedItems().stream()
              .map((DebugLog l) -> l.getId())
              .collect(Collectors.toList());

      UiUtils.createJob(
          "Opening " + ids.size() + " logs",
          (IProgressMonitor monitor) -> {
            ids.forEach(
                (String id) -> {
                  File logFile = logService.getOrFetchLogFile(connection, id);
                  UiUtils.openFileOrEditor(logFile);
                });
          });
    } else {
      localTable.getSelectedItems().forEach((DebugLog l) -> {
        File f = logService.logFile(connection, l);
        UiUtils.openFileOrEditor(f);
      });
    }
  }

  private void fillServerMenu(MenuBuilder m) {
    // With no selection the menu stays empty.
    if (!serverTable.hasSelection())
      return;

    m.addAction(UiUtils.createAction("Open", () -> openLogs(true, false)));
    m.addAction(UiUtils.createAction("Open with Options", () -> openLogs(true, true)));
    m.addAction(UiUtils.createAction("Open Externally", () -> openLogsExternally(true)));
    m.addSeparator();
    m.addAction(UiUtils.createAction("Export", () -> exportLogs(true)));
    m.addAction(UiUtils.createAction("Save to Local", this::saveToLocal));
    m.addSeparator();
    m.addAction(UiUtils.createAction("Delete", () -> deleteLogs(true)));
    m.addAction(UiUtils.createAction("Clear Cache", this::clearCache));
  }

  private void saveToLocal() {
    if (!serverTable.hasSelection())
      return;

    // The entered text goes to the service as is; unlike setDescription, a blank answer is not
    // checked here.
    String desc = UiUtils.askInput("Debug logs description", "Enter any description associated with specified debug logs");
    DebugLogService.instance.addLogs(connection, serverTable.getSelectedItems(), desc);
  }

  private void fillLocalMenu(MenuBuilder m) {
    // With no selection the menu stays empty.
    if (!localTable.hasSelection())
      return;
    m.addAction(UiUtils.createAction("Open", () -> openLogs(false, false)));
    m.addAction(UiUtils.createAction("Open with Options", () -> openLogs(false, true)));
    m.addAction(UiUtils.createAction("Open Externally", () -> openLogsExternally(false)));
    m.addSeparator();
    m.addAction(UiUtils.createAction("Set Description", this::setDescription));
    m.addSeparator();
    m.addAction(UiUtils.createAction("Delete", () -> deleteLogs(false)));
  }

  private void setDescription() {
    if (!localTable.hasSelection())
      return;

    String desc =
        UiUtils.askInput(
            "Debug Logs Description", "Please enter the selected debug logs description");
    // A blank answer leaves the descriptions unchanged.
    if (Dtils.isBlank(desc))
      return;

    DebugLogService.instance.updateDescriptions(connection, localTable.getSelectedItems(), desc);
  }

  private void exportLogs(boolean server) {
    String selectedDir =
        UiUtils.chooseDirectory("Select the folder to store the debug logs", "");
    // No folder chosen ends the export before any job starts.
    if (Dtils.isBlank(selectedDir))
      return;

    // Ids are always taken from the server table, whatever the flag says.
    List<String> ids =
        serverTable.getSelectedItems().stream()
            .map((DebugLog l) -> l.getId())
            .collect(Collectors.toList());

    UiUtils.createJob(
        "Exporting " + ids.size() + " debug logs to " + selectedDir,
        (IProgressMonitor monitor) -> {
          // Counts each id tried, whether or not runQuietly swallowed a failure during its copy.
          int i = 0;
          for (String id : ids) {
            Dtils.runQuietly(
                () -> {
                  File file = logService.getOrFetchLogFile(this.connection, id);
                  // Keeps the source file name, so a file of that name in the folder is
                  // overwritten.
                  File dest = new File(selectedDir, file.getName());
                  FileUtils.copyFile(file, dest);

                  RecentFiles.instance.addFile(dest);
                });
            i++;
          }
          UiUtils.showStatusMessage("Exported " + i + " to " + selectedDir);
        });
  }

  private void deleteLogs(boolean server) {
    int requestedLogsToDelete = serverTable.getSelectedItems().size();
    int localLogsToDelete = localTable.getSelectedItems().size();
    // Both counts are read but only one is shown; for example, 3 server rows give "delete 3 Server
    // debug logs?".
    var msg =
        "Are you sure you want to delete "
            + (server ? requestedLogsToDelete + " Server" : localLogsToDelete + " Local")
            + " debug logs?";
    if (!UiUtils.askQuestion("Delete logs", msg))
      return;

    if (server) {
      List<DebugLog> requestedLogs = serverTable.getSelectedItems();

      jobRunner.run(
          this,
          "Deleting selected " + requestedLogs.size() + " logs...",
          (IProgressMonitor m) -> {
            // Removes the logs on the server, then refetches in the same job so the table drops
            // the deleted rows.
            logService.pruneLogs(
                connection,
                requestedLogs.stream().map((DebugLog l) -> l.getId()).collect(Collectors.toList()),
                m);
            // Passes auto as false, like the first load.
            loadLogs(false, m);
          });
    } else {
      List<DebugLog> requestedLogs = localTable.getSelectedItems();

      // Hands the rows to the service; the local table is not refreshed directly here.
      DebugLogService.instance.deleteLogs(connection, requestedLogs);
    }
  }

  /**
   * Rebuilds filteredLogs from allLogs and sets the status text; it touches widgets, so it must
   * run on the UI thread.
   */
  private void applyFilter() {
    this.searchText = Dtils.firstNotBlank(toolbar.getDefaultText(), "").toLowerCase();

    filteredLogs =
        allLogs.stream()
            .filter(this::matchesFilter)
            .collect(Collectors.toList());

    // For example, 40 fetched and 12 matching gives "Showing 12 of 40 Debug Logs"; when all match
    // only the total is shown.
    String msg =
        filteredLogs.size() == allLogs.size()
            ? "Showing " + UiUtils.formatLong(allLogs.size()) + " Debug Logs"
            : "Showing "
                + UiUtils.formatLong(filteredLogs.size())
                + " of "
                + UiUtils.formatLong(allLogs.size())
                + " Debug Logs";

    toolbar.setStatusMessage(msg);
    serverTable.setItems(filteredLogs);
    serverTable.refreshAll();
  }

  private boolean matchesFilter(DebugLog l) {
    // searchText is already lower case; the log's search key is not changed here before the
    // contains check.
    if (Dtils.isNotBlank(searchText) && !l.getSearchKey().contains(searchText))
      return false;

    UserRecord u = getScopeUser();
    // A null scope user means for_all, and every user's logs pass.
    if (u != null && !l.getUserId().equals(u.getId()))
      return false;

    return true;
  }

  /**
   * for_me gives the connected user, for_user the picked one (null if none yet), and for_all null.
   */
  private UserRecord getScopeUser() {
    UserRecord u = null;
    if (scope == LogScope.for_me) {
      u = connection.getCurrentUser();
    } else if (scope == LogScope.for_user) {
      u = selectedUser;
    }
    return u;
  }

  private void refreshLogs(boolean auto) {
    // Runs in the background through jobRunner; auto is passed on to the fetch.
    jobRunner.run(this, "Refreshing debug logs...", (m) -> loadLogs(auto, m));
  }

  private void loadLogs(boolean auto, IProgressMonitor monitor) {
    // Runs on the job thread; if the fetch throws, allLogs keeps its previous list and the error
    // is reported.
    try {
      allLogs = logService.fetchLogs(connection, auto, monitor);
      Comparator<DebugLog> byStartTime =
          (l, other) -> TypeUtils.compare(l.getStartTime(), other.getStartTime());
      // Reversed so the newest start time comes first.
      allLogs.sort(byStartTime.reversed());
    } catch (Exception e) {
      UiUtils.handleError(e);
    }

    // Scheduled even after a failure, so the table and status text still refresh on the UI thread.
    UiUtils.runOnUiThread(this::applyFilter);
  }

  /**
   * Left empty so SWT's subclass check does not reject this Composite subclass.
   */
  @Override
  protected void checkSubclass() {
  }

}
