/*
 * Shows the shared recent-objects list as a searchable table with object, connection and
 * last-access columns, and lets the user open or remove entries. When the license restricts the
 * feature, only a notice panel is created, with no table, search bar or subscription. Otherwise
 * the table is filled once on creation and reloaded on each RecentObjects_Updated event, which the
 * manager fires after every save. Removals from the context menu therefore reach the table through
 * that event, not through a direct reload.
 */
package com.raldefen.realfire.internal.view.recentobjects;

import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.recentobjects.model.RecentObjectEntry;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * View for showing the recent Salesforce objects accessed by user.
 */
public class RecentObjectsView extends MarginDisposableComposite {
	private ActionToolBar searchBar;
	private DatatableViewer<RecentObjectEntry> table;
	private RecentObjectsManager manager = RecentObjectsManager.instance;
	private EventSubscriptions listeners = new EventSubscriptions();

	public RecentObjectsView(Composite parent) {
		super(parent);

		// Returning here leaves the table null, which refresh tolerates through its null check.
		if (LicenseGuard.instance.isPackageXmlRestricted()) {
			new TitledPanel(this, "Recent Objects feature is available in Essential+ editions");
			return;
		}

		createSearchBar(this);
		createTable(this);

		listeners.subscribe(EventType.RecentObjects_Updated, (e) -> refresh());
	}

	@Override
	public void dispose() {
		// Unsubscribing first keeps later update events from reaching a disposed view.
		listeners.unsubscribe();
		super.dispose();
	}

	private void refresh() {
		// The reload is posted to the UI thread, and the table is checked there because the view
		// may be disposed by then or may never have built it.
		UiUtils.runOnUiThread(() -> {
			if (! UiUtils.isDisposedOrNull(table)) {
				reloadTable();
			}
		});
	}

	private void createSearchBar(Composite parent) {
		searchBar = new ActionToolBar(parent);
		searchBar.addDefaultSearch(text -> onSearchChanged());
	}

	private void createTable(Composite parent) {
		DatatableConfig<RecentObjectEntry> config = new DatatableConfig<>();
		config.setName(getClass().getSimpleName());
		// Activating rows opens each chosen entry's object in the explorer.
		config.setRowsListener((Consumer<List<RecentObjectEntry>>) items -> openEntries(items));
		config.setActionHandler(item -> fillContextMenu(item));
		config.setResizable(false);

		// Each row shows the label followed by the API name in brackets, such as Account
		// (Account), with the same standard object icon for every object.
		config.addColumnWithImage("Object", ColumnType.text, 275,
				(RecentObjectEntry sobj) -> sobj.getSobjectLabel() + " (" + sobj.getSobjectName() + ")",
				(RecentObjectEntry sobj) -> UIResources.getImage("object_standard.png"));

		// The connection name and row colour are looked up by id from the connection service each
		// time the cell is rendered.
		config.addColumn("Connection", ColumnType.text, 200, sobj -> ConnectionService.instance.getConnectionName(sobj.getConnectionId()))
			.setBackgroundProvider(sobj -> ConnectionService.instance.getConnectionColorById(sobj.getConnectionId()));

		config.addColumn("Last Accessed", ColumnType.datetime, 200, sobj -> sobj.getAccessedAt());

		table = new DatatableViewer<>(parent, config);
		reloadTable();
	}

	private void reloadTable() {
		// Entries whose connection is no longer known are hidden here but stay in the manager's
		// list.
		table.setItems(manager.getContent().getEntries().stream()
			.filter(e -> ConnectionService.instance.findConnectionById(e.getConnectionId()) != null) // Skip entries without a known connection
			.collect(Collectors.toList()));
	}

	private void openEntries(List<RecentObjectEntry> items) {
		for (RecentObjectEntry entry : items) {
			SalesforceConnection conn = ConnectionService.instance.findConnectionById(entry.getConnectionId());
			// An entry whose connection has gone since the table was filled is skipped, and the
			// rest still open.
			if (conn == null) continue;

			ExplorerActions.instance.openObject(conn, entry.getSobjectName());
		}
	}

	private void fillContextMenu(MenuBuilder builder) {
		List<RecentObjectEntry> items = table.getSelectedItems();

		if (! items.isEmpty()) {
			builder.addItem("Open", () -> openEntries(items));
		}

		if (! items.isEmpty()) {
			builder.addSeparator();
			builder.addItem("Remove", () -> removeEntries(items));
		}

		// Remove All is offered even when nothing is selected.
		builder.addItem("Remove All", () -> removeAll());
	}

	private void removeAll() {
		// The count shown is read when the item runs; declining the question leaves the list
		// untouched.
		if (! UiUtils.askQuestion("Remove All Entries", "Remove all " + manager.getContent().getEntries().size() + " Recent objects from the list?")) {
			return;
		}

		manager.clearEntries();
	}

	private void removeEntries(List<RecentObjectEntry> items) {
		if (! UiUtils.askQuestion("Remove Entries", "Remove selected " + items.size() + " Recent objects from the list?")) {
			return;
		}

		// The manager's save fires the update event, and that event reloads this table.
		manager.removeEntries(items);
	}

	private void onSearchChanged() {
		table.setFilterText(searchBar.getDefaultText());
	}


	@Override
	protected void checkSubclass() {
		// Disable to allow create in subclass
	}

	@Override
	public boolean setFocus() {
		return UiUtils.setFocusQuietly((Control) table);
	}
}
