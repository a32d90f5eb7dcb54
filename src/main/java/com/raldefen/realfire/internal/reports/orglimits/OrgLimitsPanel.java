/*
 * Shows org limit usage for one or more connections in a filterable table, coloured by how much of
 * each limit is used. The constructor builds nothing; execute builds the toolbar and table once
 * and loads limits if connections were given. Loading runs through the Refresher and gathers
 * entries from every connection into the shared entries list, sorted by used percentage. It then
 * applies the filters on the UI thread, which copy the matching entries into the table. Reload,
 * connection selection and both filter fields all go through this same refresh or filter path.
 */
package com.raldefen.realfire.internal.reports.orglimits;

import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionSelectionDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.OrgLimitEntry;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class OrgLimitsPanel extends MarginDisposableComposite implements Executable {
	private List<SalesforceConnection> connections;
	private ActionToolBar toolBar;
	private DatatableViewer<OrgLimitEntry> table;
	private List<OrgLimitEntry> entries = new ArrayList<>();
	private boolean singleConnection;
	/**
	 * Guards execute so the widgets are built only once.
	 */
	private boolean initialized;
	private Refresher refresher = new Refresher();

	public OrgLimitsPanel(Composite parent, List<SalesforceConnection> connections, boolean singleConnection) {
		super(parent);
		// A null list becomes empty, so the later size and isEmpty calls work on an empty list.
		this.connections = UiUtils.nullToEmptyList(connections);
		this.singleConnection = singleConnection;
	}

	private void buildTable(Composite parent) {
		DatatableConfig<OrgLimitEntry> table = new DatatableConfig<>();
		table.setResizable(false);
		table.setName(getClass().getCanonicalName());
		table.setMessageSink(v -> showStatus(v));
		table.setItemLabel("Limites");
		// Rows up to 50% used keep the default background, rows above 50% and up to 75% use the
		// warning colour, and rows above 75% use the light error colour; for example, 60 is a
		// warning and 80 is an error.
		table.setBackgroundColor(r -> {
			if (r.getUsedPercentage() <= 50) {
				return null;
			} else if (r.getUsedPercentage() <= 75) {
				return UIResources.getColorWarning();
			} else {
				return UIResources.getColorErrorLight();
			}
		});
		
		// The connection column is added only when several connections may be shown.
		if (!singleConnection)
			table.addColumn("Connection", ColumnType.text, 150, c -> c.getConnection());
		table.addColumn("Limit", ColumnType.text, 400, c -> c.getName());
		table.addColumn("Used %", ColumnType.percent, 125, c -> c.getUsedPercentage());
		table.addColumn("Max", ColumnType.number, 125, c -> c.getMax());
		table.addColumn("Used", ColumnType.number, 125, c -> c.getUsed());
		table.addColumn("Remaining", ColumnType.number, 125, c -> c.getRemaining());

		this.table = new DatatableViewer<>(parent, table);
	}

	private void showStatus(String msg) {
		toolBar.setStatusMessage(msg + " from " + connections.size() + " connections");
	}

	private void buildToolbar(Composite parent) {
		toolBar = new ActionToolBar(parent);

		if (!singleConnection) {
			toolBar.addIconItem(null, "Select Connections", "Select one or more connections",
					() -> chooseConnections());
		}
		toolBar.addReloadItem(() -> refreshLimits());

		toolBar.addSeparator();
		toolBar.addDataSearch(v -> applyFilter());
		toolBar.addTextField("used", "Used % >", "Shows the records with used percentage greater than specified value",
				v -> applyFilter());

		toolBar.addSeparator();
		toolBar.addBlankStatusLabel();
	}

	private void chooseConnections() {
		ConnectionSelectionDialog dlg = new ConnectionSelectionDialog(UiUtils.getModalShell(), connections);
		// Goes on only when open() returns zero; any other result leaves the current connections
		// as they are.
		if (!UiUtils.isZero(dlg.open())) {
			return;
		}

		this.connections = dlg.getSelectedItems();
		refreshLimits();
	}

	private void applyFilter() {
		// If the threshold cannot be parsed, it falls back to 0.0, which lets every entry through;
		// "75" keeps only entries at 75% or more.
		double used = Dtils.parseDouble(toolBar.getText("used"), 0.0);
		table.setItems(entries.stream().filter(r -> r.getUsedPercentage() >= used).collect(Collectors.toList()));
		table.setFilterText(toolBar.getDataText());
	}

	private void refreshLimits() {
		if (connections.isEmpty()) {
			toolBar.showError("Select one or more Connections and try agian!");
			return;
		}

		refresher.run(this, "Refreshing Limits", monitor -> {
			// The entries are rebuilt from scratch on each refresh.
			entries = new ArrayList<OrgLimitEntry>();
			List<String> errors = new ArrayList<>();

			for (SalesforceConnection conn : connections) {
				// A cancelled connection is skipped silently; other failures are collected and
				// shown together after every connection has been tried.
				try {
					entries.addAll(conn.getOrgLimits(monitor).getEntries());
				} catch (UserCanceledException e) {
				} catch (Exception e) {
					errors.add(conn.getName() + ": " + e.getMessage());
				}
			}
			// Sorts the highest usage first.
			entries.sort(TypeUtils.compareReverse(OrgLimitEntry::getUsedPercentage));

			UiUtils.runOnUiThread(() -> applyFilter());
			if (!errors.isEmpty())
				UiUtils.runOnUiThread(() -> {
					UiUtils.showError("Refresh Errors",
							"There were following errors while refreshing the limits.\n\n" + Dtils.join(errors, "\n\n"));
				});
		});
	}

	@Override
	public void execute() {
		if (!initialized) {
			buildToolbar(this);
			buildTable(this);
			if (!connections.isEmpty())
				refreshLimits();
			initialized = true;
			layout();
		}
	}
}
