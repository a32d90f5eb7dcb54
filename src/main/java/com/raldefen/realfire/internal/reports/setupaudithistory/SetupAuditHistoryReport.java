/*
 * Shows Setup Audit Trail entries for a connection, optionally limited to a user set, in a
 * searchable table. When the license check passes, a toolbar offers duration choices, a search
 * field and a status label. A LoadingPanel shows a hint, runs the load with a progress monitor and
 * builds the table. Choosing a duration stores it and asks the loader to run again. loadEntries
 * fills entries from SetupAuditHistoryService, and buildTable hands that list to a new DataTable.
 */
package com.raldefen.realfire.internal.reports.setupaudithistory;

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
import com.raldefen.realfire.internal.reports.loginhistory.HistoryRange;
import com.raldefen.realfire.internal.reports.loginhistory.LoginUserColumns;
import com.raldefen.realfire.internal.reports.setupaudithistory.model.SetupAuditHistoryEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.UserRecordSet;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class SetupAuditHistoryReport extends MarginDisposableComposite {
	private SetupAuditHistoryService service = SetupAuditHistoryService.instance;
	private DataTable<SetupAuditHistoryEntry> table;
	private SalesforceConnection connection;
	private ActionToolBar picker;
	private UserRecordSet user;
	private LoadingPanel loader;
	/**
	 * Stays null until a menu item sets it; a load with null queries without a date filter.
	 */
	private HistoryRange duration;
	private List<SetupAuditHistoryEntry> entries;

	public SetupAuditHistoryReport(Composite parent, SalesforceConnection connection, UserRecordSet user, boolean titleBar) {
		super(parent);
		this.connection = connection;
		this.user = user;
		// Without the enabled license only a notice panel is added and the constructor returns,
		// leaving picker, loader and table null.
		if (!LicenseGuard.instance.isRestExplorerEnabled()) {
			new TitledPanel(this, "Setup Audit History feature is availalble in Enterprise Edition");
			return;
		}
		// With titleBar the controls go inside a ConnectionPanel; otherwise they are added
		// straight to this composite.
		Composite container = titleBar ? new ConnectionPanel(this, connection) : this;

		buildDurationMenu(container);
		// The load lambda reads the duration field when it runs, so it uses the value stored by
		// the latest setDuration.
		loader = new LoadingPanel(container, this::showHint, mon -> loadEntries(true, duration, mon), this::buildTable);
	}

	private void showHint(Composite parent) {
		SourceEditor text = new SourceEditor(parent, true, true, false);
		text.setText("Select the duration for which to retrieve the Setup Audit history.");

	}

	private void buildDurationMenu(Composite parent) {
		picker = new ActionToolBar(parent);
		// Each menu item stores its HistoryRange and reloads; All History drops the date condition
		// from the query.
		picker.addRefreshItem(m -> {
			m.addAction(UiUtils.createAction("Past 1 Month History", () -> setDuration(HistoryRange.month1)));
			m.addAction(UiUtils.createAction("Past 2 Months History", () -> setDuration(HistoryRange.month2)));
			m.addAction(UiUtils.createAction("Past 3 Months History", () -> setDuration(HistoryRange.month3)));
			m.addAction(UiUtils.createAction("Past 4 Months History", () -> setDuration(HistoryRange.month4)));
			m.addAction(UiUtils.createAction("Past 5 Months History", () -> setDuration(HistoryRange.month5)));
			m.addAction(UiUtils.createAction("Past 6 Months History", () -> setDuration(HistoryRange.month6)));
			m.addSeparator();
			m.addAction(UiUtils.createAction("All History", () -> setDuration(HistoryRange.all)));
		});

		// applyFilter reads this field back through getDefaultText on every text change.
		picker.addSeparator().addTextField("default", "Search", "Search for entries", s -> applyFilter());
		picker.addSeparator().addStatusLabel((String) null);
	}

	/**
	 * Sets duration before asking the loader to run, so loadEntries sees the new range.
	 */
	private void setDuration(HistoryRange duration) {
		this.duration = duration;
		loader.runWithMessage("Refreshing Setup Audit History...");
	}

	/**
	 * Shows whatever entries the last loadEntries stored; the user name and detail columns come
	 * from LoginUserColumns.
	 */
	private void buildTable(Composite comp) {
		DatatableConfig config = new DatatableConfig();
		config.setResizable(false);
		config.setZebraRows(true);
		config.setName(this.getClass().getCanonicalName());
		config.setMessageSink((Consumer<String>) picker::setStatusMessage);

		config.addColumn("Time", ColumnType.datetime, 200, (Function<SetupAuditHistoryEntry, Object>) e -> connection.formatDateTime(e.getTime()));
		LoginUserColumns.addNameColumn(connection, config);
		config.addColumn("Delegate User", ColumnType.text, 300, (Function<SetupAuditHistoryEntry, Object>) e -> e.getDelegateUser());
		config.addColumn("Section", ColumnType.text, 150, (Function<SetupAuditHistoryEntry, Object>) e -> e.getSection());
		config.addColumn("Action", ColumnType.text, 300, (Function<SetupAuditHistoryEntry, Object>) e -> e.getAction());
		config.addColumn("Namespace", ColumnType.text, 100, (Function<SetupAuditHistoryEntry, Object>) e -> e.getNamespace());
		LoginUserColumns.addDetailColumns(connection, config);
		table = new DataTable<>(comp, config);
		table.setRows(entries);

	}

	private void loadEntries(boolean b, HistoryRange duration, IProgressMonitor mon) {
		// A null user set passes null ids, so the query covers every user.
		this.entries = service.queryEntries(connection, user != null ? user.getIds() : null, duration, mon);
	}

	private void applyFilter() {
		if (table == null) // not built yet
			return;
		table.filterRows(picker.getDefaultText());
	}
}
