/*
 * Shows login history rows for a connection in a filterable table, covering either all users or a
 * given user selection. A LoadingPanel drives the flow: it receives a hint builder, a job that
 * calls fetchHistory with the current period, and buildTable as the table builder. buildTable
 * reads entries, so it has to run after a fetch for the table to show new rows. The refresh menu
 * sets period before it asks the loader to run, and the table applies the search text through
 * filterRows.
 */
package com.raldefen.realfire.internal.reports.loginhistory;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.SourceEditor;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.fieldhistory.LoadingPanel;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.reports.loginhistory.model.LoginHistoryEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.UserRecordSet;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class LoginHistoryPanel extends MarginDisposableComposite implements Executable {

    private LoginHistoryService service = LoginHistoryService.INSTANCE;
    private DataTable<LoginHistoryEntry> table;
    private SalesforceConnection connection;
    private ActionToolBar toolbar;
    /**
     * Null means the query is not limited to any users.
     */
    private UserRecordSet userSelection;
    private LoadingPanel loader;
    /**
     * Range that the loader's job reads; it stays null until a menu item sets it, and a null range
     * adds no time condition to the query.
     */
    private HistoryRange period;

    /**
     * Each fetch replaces this list rather than changing it; the table only receives it when
     * buildTable passes it to setRows.
     */
    private List<LoginHistoryEntry> entries = new ArrayList<>();

    public LoginHistoryPanel(Composite parent, SalesforceConnection conn, UserRecordSet userSelection, boolean includePanel) {
        super(parent);
        this.connection = conn;
        this.userSelection = userSelection;
		// Without the licence only the notice is shown, and the toolbar, loader and table stay
		// null.
		if (!LicenseGuard.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "Login History feature is availalble in Enterprise Edition");
			return;
		}
        // When includePanel is true, the toolbar and loader are built inside a ConnectionPanel
        // child; otherwise they go straight onto this composite.
        var inner = includePanel ? new ConnectionPanel(this, connection) : this;
        buildToolbar(inner);
        loader = new LoadingPanel(inner, this::addDurationHint, (m) -> {
            fetchHistory(true, period, m);
        }, this::buildTable);
    }

    private void addDurationHint(Composite parent) {
        SourceEditor label = new SourceEditor(parent, true, true, false);
        label.setText("Select the duration for which to retrieve the login history.");
    }

    private void buildToolbar(Composite parent) {
        this.toolbar = new ActionToolBar(parent);

        toolbar.addRefreshItem(menu -> {
            menu.addAction(UiUtils.createAction("Past 1 Month History", () -> reloadPeriod(HistoryRange.month1)));
            menu.addAction(UiUtils.createAction("Past 2 Months History", () -> reloadPeriod(HistoryRange.month2)));
            menu.addAction(UiUtils.createAction("Past 3 Months History",() ->  reloadPeriod(HistoryRange.month3)));
            menu.addAction(UiUtils.createAction("Past 4 Months History", () -> reloadPeriod(HistoryRange.month4)));
            menu.addAction(UiUtils.createAction("Past 5 Months History", () -> reloadPeriod(HistoryRange.month5)));
            menu.addAction(UiUtils.createAction("Past 6 Months History", () -> reloadPeriod(HistoryRange.month6)));
            menu.addSeparator();
            // All History maps to HistoryRange.all, for which the service adds no LoginTime
            // condition.
            menu.addAction(UiUtils.createAction("All History", () -> reloadPeriod(HistoryRange.all)));
        });

        // Every change to the search field reruns applySearchFilter.
        toolbar.addSeparator().addTextField("default", "Search", "Search for entries", s -> applySearchFilter());
        toolbar.addSeparator().addStatusLabel(null);
    }

    private void buildTable(Composite parent) {
        var config = new DatatableConfig<LoginHistoryEntry>();
        config.setResizable(false);
        config.setName(getClass().getCanonicalName());
        // Table messages are shown in the toolbar status label.
        config.setMessageSink(toolbar::setStatusMessage);
        config.setEmptyMessage("No login history for selected duration");
        config.addColumn("Time", ColumnType.datetime, 200, l -> l.getTime());
        // The Name column and the user detail columns come from LoginUserColumns, which looks up
        // each row's user on the connection.
        LoginUserColumns.addNameColumn(connection, config);
        config.addColumn("Status", ColumnType.text, 100, l -> l.getStatus());
        config.addColumn("Platform", ColumnType.text, 100, l -> l.getPlatform());
        config.addColumn("Browser", ColumnType.text, 100, l-> l.getBrowser());
        config.addColumn("Application", ColumnType.text, 100, l -> l.getApplication());
        config.addColumn("Application Version", ColumnType.text, 75, l -> l.getClientVersion());
        config.addColumn("Api Type", ColumnType.text, 75, l -> l.getApiType());
        config.addColumn("Api Version", ColumnType.text, 75, l -> l.getApiVerison());
        config.addColumn("Login Url", ColumnType.text, 200, l -> l.getLoginUrl());
        config.addColumn("City", ColumnType.text, 125, l -> l.getCity());
        config.addColumn("State", ColumnType.text, 125, l -> l.getState());
        config.addColumn("Country", ColumnType.text, 125, l -> l.getCountry());
        config.addColumn("Postal Code", ColumnType.text, 125, l -> l.getPostalCode());
        config.addColumn("Latitude", ColumnType.text, 125, l -> l.getLat());
        config.addColumn("Longitude", ColumnType.text, 125, l -> l.getLon());
        config.addColumn("Community", ColumnType.text, 75, l -> l.getCommunity());
        config.addColumn("TLS Protocol", ColumnType.text, 100, l -> l.getTlsProtocol());
        config.addColumn("TLS Cipher", ColumnType.text, 100, l -> l.getTlsCipher());
        LoginUserColumns.addDetailColumns(connection, config);
		this.table = new DataTable<>(parent, config);
        // setRows takes the list stored by the last fetch. A later fetch replaces the field, not
        // this list, so new rows need a fresh buildTable call.
        table.setRows(entries);
        // Applies any search text that was typed before the table existed.
        applySearchFilter();
    }

    private void reloadPeriod(HistoryRange range) {
        // period has to be set before runWithMessage, because the loader's job reads the field
        // when it runs.
        this.period = range;
        loader.runWithMessage("Refreshing Login History...");
    }

    @Override
    public void execute() {
    }

    private void fetchHistory(boolean refresh, HistoryRange range, IProgressMonitor m) {
        // With no user selection, null ids make the service leave out the UserId condition.
        this.entries = service.fetchEntries(connection, userSelection != null ? userSelection.getIds() : null, range, m);
    }

    private void applySearchFilter() {
        // Searches typed before the first buildTable are ignored here and applied later by
        // buildTable.
        if (table == null)
            return;
        table.filterRows(toolbar.getDefaultText());
    }

    @Override
    protected void checkSubclass() {
    }

}
