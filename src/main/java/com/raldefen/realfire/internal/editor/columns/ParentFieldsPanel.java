/*
 * Shows the parent relationship fields of one sobject on one connection, with a toolbar for reload
 * and search above a data table. Nothing is built until execute runs, which creates the toolbar,
 * then the table, then starts a non-forced refresh. A refresh fetches the object details inside a
 * Refresher job, stores them in parentFields, and posts updateTable back through runOnUiThread.
 * Sobject_Refreshed events for the same connection and object name start a non-forced refresh, but
 * only once the table exists. The reload button starts a forced one.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.model.ParentField;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ParentFieldsPanel extends DisposableComposite implements Executable {
	
	private String sobjectName;
	private SalesforceConnection connection;
	private ActionToolBar toolbar;
	private List<ParentField> parentFields;
	private DatatableViewer<ParentField> table;
	private Refresher progressService = new Refresher();
	
	public ParentFieldsPanel(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent);
		this.connection = connection;
		this.sobjectName = sobjectName;
		// The subscription is made at construction, before any widget exists, so the handler must
		// cope with a table that is still null.
		subs.subscribe(EventType.Sobject_Refreshed, event -> onSobjectRefreshed((SobjectDetails) event.getData()));
	}
	
	private void onSobjectRefreshed(SobjectDetails sobjectDetails) {
		// skip if table is disposed
		if (UiUtils.isDisposedOrNull(table)) return;
		// The connection is matched by equals and the name ignoring case, so an event for
		// "account" refreshes a panel opened for "Account".
		if (connection.equals(sobjectDetails.getConnection()) && sobjectName.equalsIgnoreCase(sobjectDetails.getName())) 
			UiUtils.runOnUiThread(() -> refresh(false));
	}

	private void createToolbar(Composite parent) {
		toolbar = new ActionToolBar(parent);
		// Reload passes force=true. The event path and the first load pass false.
		toolbar.addReloadItem(() -> refresh(true));		
		toolbar.addSeparator();
		// The typed text is not used here, because updateTable reads the search text back from the
		// toolbar and also reloads the items from parentFields.
		toolbar.addDataSearch(txt -> updateTable());
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}
	
	private void createTable(Composite parent) {
		DatatableConfig<ParentField> config = new DatatableConfig<>();
		config.setName(getClass().getCanonicalName());
		config.setResizable(false);
		// The method reference captures the toolbar when it is evaluated, so createToolbar must
		// run before createTable or this line fails on a null toolbar.
		config.setMessageSink(toolbar::setStatusMessage);
		config.setActionHandler(this::addSalesforceMenu);
		config.setRowsListener(this::openObjects);
		config.setConnection(connection);
		
		config.setItemLabel("Parent Fields");

		config.addColumnWithImage("Parent Field", ColumnType.text, 225, ParentField::getRelationshipName, 
				pf -> ImageProvider.imageForParentField(pf));
		config.addColumn("Parent Object", ColumnType.text, 200, ParentField::getObjectName);
		config.addColumn("Relationship Type", ColumnType.text, 275, ParentField::getRelationshipType);
		config.addColumn("Master/Detail Level", ColumnType.text, 275, ParentField::getMasterDetailLevel);
		
		// The cell is true when the parent object's name ends in __c or __b. For example,
		// "Invoice__c" gives true and "Account" gives false.
		config.addColumn("Custom Object", ColumnType.text, 275, i -> i.getObjectName().endsWith("__c") || i.getObjectName().endsWith("__b"));
		
		table = new DatatableViewer<>(parent, config);
	}
	
	/**
	 * Each row handed over by the table opens its parent object, with one openObject call per row.
	 */
	private void openObjects(List<ParentField> objects) {
		for (ParentField parentField : objects) 
			ExplorerActions.instance.openObject(connection, parentField.getObjectName());
	}

	private void addSalesforceMenu(MenuBuilder builder) {
		builder.addSubmenu("Open Salesforce UI", null, menu -> {
			menu.addItem("View Page", this::onViewPage); 
		});
	}
	
	private void onViewPage() {
	}
	
	private void updateTable() {
		// This replaces all items and then reapplies the current search text, so a refresh keeps
		// the user's filter.
		table.setItems(parentFields);
		table.setFilterText(toolbar.getDataText());
	}
	
	private void refresh(boolean force) {
		progressService.run(this, "Refreshing Parent Fields...", monitor -> {
			// The fetch happens inside the Refresher job, so the table update is posted through
			// runOnUiThread rather than done directly here.
			parentFields = connection.getObjectDetailsNoCache(sobjectName, force).getParentFields();
			UiUtils.runOnUiThread(this::updateTable);
		});
	}

	@Override
	public void execute() {
		// A null table is the only marker of "not built yet", so repeated execute calls neither
		// rebuild the widgets nor refresh again.
		if (this.table == null) {
			createToolbar(this);
			createTable(this);
			refresh(false);
		}
	}
}
