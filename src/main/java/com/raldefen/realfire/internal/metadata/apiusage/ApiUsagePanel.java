/*
 * A panel that lists API usage entries (date, type, count) for one connection in a datatable.
 * Nothing is built until the first execute call, which subscribes to stats updates, builds the
 * table, lays out and loads the entries; the loaded flag stops later calls from rebuilding. Each
 * Stats_Updated event then reloads the entries and hands them to the table on the UI thread.
 */
package com.raldefen.realfire.internal.metadata.apiusage;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ApiUsageService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ApiUsageEntry;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class ApiUsagePanel extends MarginDisposableComposite implements Executable{

	private boolean loaded;
	private SalesforceConnection connection;
	
	private DatatableViewer<ApiUsageEntry> usageTable;
	private EventSubscriptions eventBus = new EventSubscriptions();
	private ApiUsageService usageService = ApiUsageService.INSTANCE;

	
	public ApiUsagePanel(Composite parent, SalesforceConnection connection) {
		super(parent, SWT.NONE);
		this.connection = connection;
	}

	private void buildTable() {
		// Subscribing here rather than in the constructor means no event can reach onStatsUpdated
		// before usageTable exists.
		eventBus.subscribe(EventType.Stats_Updated, this::onStatsUpdated);
		DatatableConfig<ApiUsageEntry> config = new DatatableConfig<>();
		config.setActionHandler(this::addContextMenu);
		config.setName(getClass().getCanonicalName());
		config.addDateColumn("Date", 150, e -> e.getDate());
		config.addTextColumn("Type", 150, e -> e.getType());
		config.addNumberColumn("Count", 125, e -> e.getCount());
 		usageTable = new DatatableViewer<>(this, config);
		usageTable.setLayoutData(UiUtils.createFillGridData());
		
	}
	
	@Override
	public void dispose() {
		super.dispose();
		// Stops stats events from reaching a table that has already been disposed.
		eventBus.unsubscribe();
	}
	
	private void onStatsUpdated(Event2 ev) {
		// The usage is read on the thread that delivers the event, and only the table update is
		// posted to the UI thread.
		List<ApiUsageEntry> usage = usageService.getApiUsage2(connection);
		UiUtils.runOnUiThread(() -> usageTable.setItems(usage));
	}
	
	@Override
	protected void checkSubclass() {
		//Allow Subclass.
	}

	@Override
	public void execute() {
		if(!loaded) {
			buildTable();
			this.layout();
			refreshTable();
			loaded = true;
		}
	}
	
	private void refreshTable() {
		usageTable.setItems(usageService.getApiUsage2(connection));
	}
	
	private void addContextMenu(MenuBuilder menu) {
		// The menu is built only for a non-empty selection: a label summarising the selected
		// entries, then a delete action for them.
		if (!usageTable.getSelectedItems().isEmpty()) {
			menu.addNoOpItem("Usage Stats " + usageService.describeUsage(usageTable.getSelectedItems()));
			menu.addItem("Delete Usage", () -> usageService.deleteUsage(connection, usageTable.getSelectedItems()));
		}
	}
}
