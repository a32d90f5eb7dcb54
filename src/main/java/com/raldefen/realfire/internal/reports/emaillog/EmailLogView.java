/*
 * Lists the email log files of one connection in a searchable table, and lets the user open,
 * export or drop cached copies of the selected logs. Loading goes through reloadLogs, which
 * fetches the list inside a progress job shown by a progress panel, sorts it newest first and then
 * calls applyFilter on the UI thread. applyFilter narrows allLogs by the toolbar search text into
 * filteredLogs and hands that list to the table. Each context menu action first collects the
 * selected ids, then downloads or deletes them one id at a time inside a connection progress job.
 */
package com.raldefen.realfire.internal.reports.emaillog;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.reports.emaillog.model.EmailLogFile;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;

public class EmailLogView extends ConnectionPanel implements Executable {

  private SalesforceConnection connection;
  /**
   * Guards execute so that it loads only once. The constructor's own load leaves this false, so
   * the first execute call still runs one more non-refreshing load.
   */
  private boolean loaded;
  private ProgressPanel progressView;
  private List<EmailLogFile> allLogs = new ArrayList<>();
  /**
   * Subset of allLogs that the table currently shows; every applyFilter call rebuilds it.
   */
  private List<EmailLogFile> filteredLogs;
  private DatatableViewer<EmailLogFile> table;
  /**
   * Kept so that dispose can cancel these subscriptions.
   */
  private EventSubscriptions cache = new EventSubscriptions();
  private Composite container;
  /**
   * Shared service that lists, downloads, opens and deletes the log files for this view.
   */
  private EmailLogService logFileStore = EmailLogService.instance;
  private ActionToolBar toolbar;
  /**
   * Lowercased search text from the last applyFilter call, read by matchesSearch.
   */
  private String searchText;

  public EmailLogView(Composite parent, SalesforceConnection conn) {
    super(parent, conn);
    connection = conn;
    // Without the licence only the notice panel is built, and container stays null, which turns
    // execute into a no-op.
    if (!LicenseGuard.instance.isRestExplorerEnabled()) {
      new TitledPanel(this, "Email Logs feature is available in Enterprise Edition");
			return;
		}
    createInnerComposite(this);
    reloadLogs(false);
  }

  @Override
  public void dispose() {
    cache.unsubscribe();
    super.dispose();
  }

  private void createInnerComposite(Composite parent) {
    container = parent;
    buildToolbar(container);
    buildTable(container);
  }

  private void buildToolbar(Composite parent) {
    toolbar = new ActionToolBar(parent);
    // The toolbar reload passes true so the service refreshes its cached list; the initial load
    // passes false.
    toolbar.addReloadItem(() -> reloadLogs(true));
    toolbar.addSeparator();
    toolbar.addDefaultSearch(s -> applyFilter());
    toolbar.addBlankStatusLabel();
  }

  private void buildTable(Composite parent) {
    var config = new DatatableConfig<EmailLogFile>();
    config.setResizable(false);
    config.setSelectable(true);
    config.setName(getClass().getCanonicalName());
    config.setActionHandler(this::fillContextMenu);
    // The listener ignores the rows it receives and opens the current table selection instead.
    config.setRowsListener(rows -> openSelected());
    config.addColumn("Id", ColumnType.text, 150, f -> f.getId());
    config.addColumn("Description", ColumnType.text, 250, f -> f.getDescription());
    config.addColumn("File Size", ColumnType.number, 100, f -> f.getFileLength());
    config.addColumn("Records", ColumnType.number, 100, f -> f.getRecordsCount());
    config.addColumn("Requested By", ColumnType.text, 250, f -> f.getRequestedBy());
    config.addColumn("Requested At", ColumnType.datetime, 200, f -> f.getRequestedAt());

    table = new DatatableViewer<>(parent, config);
  }

  private void openSelected() {
    List<String> selected = table.getSelectedItems().stream().map(EmailLogFile::getId).collect(Collectors.toList());
    connection.runWithProgress("Opening " + selected.size() + " logs", (m) -> {
      selected.forEach((id) -> {
        // Cancelling skips the remaining ids; a download that has already started still finishes
        // and opens its editor.
        if (m.isCanceled()) return;
        logFileStore.openEditor(logFileStore.downloadLogFile(connection, id));
      });
    });
  }

  private void openExternally() {
    List<String> selected = table.getSelectedItems().stream().map(EmailLogFile::getId).collect(Collectors.toList());
    connection.runWithProgress("Opening " + selected.size() + " logs", (m) -> {
      if (m.isCanceled()) return;
      selected.forEach((id) -> {
          var file = logFileStore.downloadLogFile(connection, id);
          UiUtils.openFileOrEditor(file);
      });
    });
  }

  private void fillContextMenu(MenuBuilder menu) {
    // With nothing selected the menu stays empty, so none of the actions below is offered for an
    // empty selection.
    if (!table.hasSelection()) return;

    menu.addAction(UiUtils.createAction("Open", this::openSelected));
    menu.addAction(UiUtils.createAction("Open Externally", this::openExternally));
    menu.addContribution(new Separator());
    menu.addAction(UiUtils.createAction("Export", this::exportLogs));
    menu.addContribution(new Separator());
    menu.addAction(UiUtils.createAction("Clear Cache", this::clearCache));
  }

  private void exportLogs() {
    String dir = UiUtils.chooseDirectory("Select the folder to store the email logs", "");
    // A blank directory choice ends the export before any download starts.
    if (Dtils.isBlank(dir)) return;

    List<String> selected = table.getSelectedItems().stream().map(EmailLogFile::getId).collect(Collectors.toList());
    connection.runWithProgress("Exporting " + selected.size() + " email logs to " + dir, (m) -> {
      // i goes up for each id the loop reaches, so 5 selected ids give the message "Exported 5 to"
      // followed by the folder.
      int i  = 0;
      for (String id : selected) {
        Dtils.runQuietly(() -> {
          File file = logFileStore.downloadLogFile(connection, id);
          // The copy keeps the downloaded file's own name inside the chosen folder and is then
          // registered as a recent file.
          File dest = new File(dir, file.getName());
          FileUtils.copyFile(file, dest);
          RecentFiles.instance.addFile(dest);
        });
        i++;
      }
      UiUtils.showStatusMessage("Exported " + i + " to " + dir);
    });
  }

  private void applyFilter() {
    // Missing or blank toolbar text becomes the empty string, which matchesSearch treats as
    // matching everything.
    searchText = Dtils.firstNotBlank(toolbar.getDefaultText(), "").toLowerCase();
    filteredLogs = allLogs.stream().filter(this::matchesSearch).collect(Collectors.toList());
    // The status shows only the total when nothing is filtered out; with 120 logs of which 7
    // match, it reads "Showing 7 of 120 Logs".
    var msg = filteredLogs.size() == allLogs.size() ? "Showing " + UiUtils.formatLong(allLogs.size()) + " Logs" : "Showing "
				+ UiUtils.formatLong(filteredLogs.size()) + " of " + UiUtils.formatLong(allLogs.size()) + " Logs";
    toolbar.setStatusMessage(msg);
    table.setItems(filteredLogs);
    table.refreshAll();
  }

  private boolean matchesSearch(EmailLogFile d) {
    // contains is case-sensitive, so the search key matches only if it holds the lowercased text
    // in that same case.
    if (Dtils.isNotBlank(searchText) && !d.getSearchKey().contains(searchText)) return false;
    return true;
  }

  @Override
  public void execute() {
    // container is null only when the licence check stopped the constructor early.
    if (!loaded && container != null) {
      loaded = true;
      reloadLogs(false);
    }
  }

  private void reloadLogs(boolean refreshCache) {
    // If fetchLogFiles throws, allLogs keeps its previous list, and applyFilter still runs, so the
    // table and status are redrawn from that list.
    runWithProgress("Refreshing logs from server...", (m) -> {
			try {
        allLogs = logFileStore.fetchLogFiles(connection, refreshCache, m);
        // newest requests first
        Comparator<EmailLogFile> comp = (f1, f2) -> TypeUtils.compare(f1.getRequestedAt(), f2.getRequestedAt());
        allLogs.sort(comp.reversed());

			} catch (Exception e) {
				UiUtils.handleError(e);
			}
			// applyFilter touches widgets, so the background job posts it to the UI thread.
			UiUtils.runOnUiThread(this::applyFilter);
		});
  }

  private void runWithProgress(String message, Consumer<IProgressMonitor> consumer) {
    // The progress panel and status text are set on the calling thread before the connection job
    // starts.
    showProgress(message);
    toolbar.setStatusMessage(message);
    connection.runWithProgress(message, (m) -> {
			try {
        consumer.accept(m);
			} catch (Exception e) {
				UiUtils.handleError(e);
			}
      // Runs after the consumer whether or not it threw an exception, so the progress panel is
      // removed once the job ends.
      UiUtils.runOnUiThread(this::clearProgress);
    });
  }

  private void clearProgress() {
    UiUtils.disposeControl(progressView);
    // Layout is posted to the UI thread because clearProgress is also reached from the job's
    // thread.
    UiUtils.runOnUiThread(container::layout);
  }

  private void showProgress(String msg) {
    // Removes any earlier panel first, so repeated reloads do not stack progress panels.
    clearProgress();
    progressView = new ProgressPanel(container, msg, null);
    container.layout();
  }

  @Override
  protected void checkSubclass() {
  }

  private void clearCache() {
    List<String> selected = table.getSelectedItems().stream().map(EmailLogFile::getId).collect(Collectors.toList());
    // An empty selection returns before any job starts.
    if (selected.isEmpty()) return;

    connection.runWithProgress("Clearing " + selected.size() + " cache entries", (m) -> {
      // Deletes the cached copy for each id; the table's list is not reloaded here.
      selected.forEach(id -> logFileStore.deleteLogFile(connection, id));
    });
    UiUtils.showStatusMessage("Email Logs files cache cleared for selected " + selected.size() + " files");
  }

}
