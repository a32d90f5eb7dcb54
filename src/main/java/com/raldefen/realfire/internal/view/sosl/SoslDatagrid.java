/*
 * Runs a SOSL search in the background and shows its outcome in place. While the query runs a
 * progress panel is shown; afterwards the grid shows one closable tab per matched object with a
 * SoqlDataGrid of its records, a no-records message, or an error panel. setInput stores the
 * connection and query in queryState and starts a SoslQueryJob. The job's callbacks arrive on the
 * UI thread and are dropped if a newer run or stop has advanced runCount. clearResults disposes
 * whatever was shown before each new state, and the ViewCallbacks host gets status text and
 * action-state updates along the way.
 */
package com.raldefen.realfire.internal.view.sosl;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.RestError;
import com.raldefen.realfire.internal.connection.model.query.SoslQueryState;
import com.raldefen.realfire.internal.restclient.RestException;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.NoOpViewListenerAlt;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;
import com.raldefen.realfire.internal.view.datagrid.SoqlErrorPanel;
import com.raldefen.realfire.internal.view.datagrid.ViewCallbacks;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;
import org.eclipse.wb.swt.SWTResourceManager;

public class SoslDatagrid extends Composite {
    private SoqlErrorPanel errorPanel;
    private SourceEditor messageEditor;
    private CTabFolder tabFolder;
    private Map<String, CTabItem> tabItems = new HashMap<String, CTabItem>();

    private SoslQueryState queryState;
    private String errorMessage;

    private ViewCallbacks callbacks;
    private boolean executing;
    private ProgressPanel progressPanel;
    private SoslQueryJob queryJob;
    private long runCount;

    public SoslDatagrid(Composite parent, ViewCallbacks callbacks) {
        super(parent, SWT.None);
        GridLayout tabListLayout = new GridLayout();
        tabListLayout.verticalSpacing = 0;
        tabListLayout.marginWidth = 0;
        tabListLayout.marginHeight = 0;
        tabListLayout.horizontalSpacing = 0;
        this.setLayout(tabListLayout);

        // Falls back to a no-op listener, so the calls on callbacks below need no null checks.
        this.callbacks = Dtils.firstNotNull(callbacks, new NoOpViewListenerAlt());

        queryState = new SoslQueryState();
    }

    /**
     * Needs a non-null connection, since its name goes into the tooltip before the query starts.
     */
    public void setInput(SalesforceConnection connection, String sosl) {
        queryState.setNewInput(connection, sosl);
        callbacks.setDatagridTooltip("Connection: " + connection.getName() + ", Sosl: " + sosl);
        execute();
    }

    /**
     * The executing flag and the cleared error are set before refreshActionsState, so the host
     * sees a running grid with no error.
     */
    private void execute() {
        executing = true;
        errorMessage = null;
        clearResults();
        progressPanel = new ProgressPanel(this, "Executing", null);
        this.layout(true);
        callbacks.refreshActionsState();
        callbacks.setStatus("Executing Sosl...");
        // A run stopped meanwhile no longer owns the grid, so its late result or error is dropped.
        long run = ++runCount;
        queryJob = new SoslQueryJob(queryState, r -> { if (run == runCount) showResults(r); },
                e -> { if (run == runCount) showError(e); });
        UiUtils.runJob(queryJob);
    }

    /**
     * Stops a running query: the job is cancelled, its outcome is ignored, and the grid shows that
     * the query was stopped.
     */
    public void stop() {
        if (!executing) {
            return;
        }
        runCount++;
        if (queryJob != null) {
            queryJob.cancel();
        }
        showError(new Exception("Sosl query was stopped"));
    }

    /**
     * Receives the job's result on the UI thread. Status text comes from updateStatus, which reads
     * the queryState field rather than this parameter; the tabs are built from the parameter.
     */
    public void showResults(SoslQueryState queryState) {
        executing = false;
        callbacks.refreshActionsState();
        updateStatus();
        clearResults();
        if (queryState.getResults().isEmpty()) {
            showNoRecords();
        } else {
            tabFolder = new CTabFolder(this, SWT.BORDER);
            tabFolder.setMRUVisible(true);
            tabFolder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
            tabFolder.setSelectionBackground(Display.getCurrent().getSystemColor(35));
            queryState.getResults().forEach((set) -> {
                CTabItem tabItem = new CTabItem(tabFolder, SWT.None);
                tabItem.setShowClose(true);
                SoqlDataGrid dataGrid = new SoqlDataGrid(tabFolder, null, false);
                dataGrid.showRecordSet(queryState.getConnection(), "", set);
                tabItem.setControl(dataGrid);
                if (set.isCustomObject())
                    tabItem.setImage(
                            ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/object_custom.png"));
                else
                    tabItem.setImage(
                            ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/object_standard.png"));
                // Tab titles read like Account (12 Rows) for an object with twelve records.
                tabItem.setText(set.getSobject().getName() + " (" + set.getRecords().size() + " Rows)");
                // Keyed by object name, so a later result set with the same name replaces the
                // earlier map entry while both tabs stay in the folder.
                tabItems.put(set.getSobject().getName(), tabItem);
                dataGrid.redraw();
            });
            // Selects the first tab so that a grid is visible without a click.
            if (tabFolder.getItems().length > 0) {
                tabFolder.setSelection(tabFolder.getItems()[0]);
            }
            tabFolder.layout();
        }
        this.layout();
    }

    private void updateStatus() {
        if (queryState == null) {
            callbacks.setStatus("");
        } else if (queryState.getResults().isEmpty()) {
            callbacks.setStatus("No Records");
        } else {
            // Counts matched objects, not records: three result sets give Matched 3 Objects.
            callbacks.setStatus("Matched " + queryState.getResults().size() + " Objects");
        }
    }

    private void showNoRecords() {
        messageEditor = new SourceEditor(this, false, true, false);
        messageEditor.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
        messageEditor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        messageEditor.setText("\n" + "Query returned no records");
    }

    /**
     * For a RestException, the exception's reason replaces its message. When that reason contains
     * errorCode, it is parsed as a JSON list of RestError and the first entry's trimmed message is
     * kept. The stored text drives hasError and showExecutionError until the next execute clears
     * it.
     */
    private void showError(Exception e) {
        executing = false;
        callbacks.setStatusError("Execution Error");
        errorMessage = e.getMessage();
        if (e instanceof RestException) {
            errorMessage = ((RestException) e).getReason();
            if (errorMessage.contains("errorCode")) {
                errorMessage = JsonMapper.INSTANCE.toList(errorMessage, RestError.class).get(0).getMessage().trim();
            }
        }
        callbacks.refreshActionsState();
        clearResults();
        errorPanel = new SoqlErrorPanel(this, queryState.getConnection(), queryState.getSosl(), queryState.getSosl(),
                errorMessage);
        errorPanel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
        this.layout(true);
    }

    /**
     * Disposes the progress panel, every tab with its grid, the tab folder, the error panel and
     * the message editor. Each tab is disposed through Dtils.runQuietly before the folder itself
     * is disposed.
     */
    private void clearResults() {
        UiUtils.disposeControl(progressPanel);
        if (tabFolder != null) {
            tabItems.clear();
            for (CTabItem tabItem : tabFolder.getItems()) {
                Dtils.runQuietly(() -> tabItem.dispose());
            }
            tabFolder.dispose();
        }
        if (errorPanel != null)
            errorPanel.dispose();
        if (messageEditor != null)
            messageEditor.dispose();
    }

    public boolean isExecuting() {
        return executing;
    }

    /**
     * Starts a new run with the stored connection and query, so it relies on an earlier setInput.
     */
    public void rerun() {
        this.setInput(queryState.getConnection(), queryState.getSosl());
    }

    public void refresh() {
    }

    public void copySosl() {
        if (Dtils.isNotBlank(queryState.getSosl())) {
            UiUtils.showInfo("Sosl", queryState.getSosl());
        }
    }

    public void showExecutionError() {
        if (Dtils.isNotBlank(errorMessage)) {
            UiUtils.showInfo("Execution Error", errorMessage);
        }
    }

    /**
     * True after a failed or stopped run, until the next execute clears the message.
     */
    public boolean hasError() {
        return Dtils.isNotBlank(errorMessage);
    }

    /**
     * True once a connection and a non-blank query have been stored.
     */
    public boolean hasQuery() {
        if (queryState.getConnection() != null && Dtils.isNotBlank(queryState.getSosl())) {
            return true;
        }
        return false;
    }

    /**
     * Clears the result sets and sets queryState to null before disposing child controls. After
     * that, updateStatus treats the null state as an empty status.
     */
    @Override
    public void dispose() {
        if (queryState != null && queryState.getResults() != null) {
            queryState.getResults().clear();
        }
        queryState = null;
        clearResults();
        super.dispose();
    }
}
