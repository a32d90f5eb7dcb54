/*
 * Shows the record types of one sobject on one connection, with reload, search and a Salesforce
 * menu. execute builds the widgets once, but only for Professional or higher licenses. Otherwise
 * it adds a notice panel and leaves table null, which also keeps the refresh-event handler from
 * doing anything. Extra metadata columns appear only when package.xml use is licensed. Refresh
 * works as in the parent-fields panel: the details are fetched in a Refresher job, stored in
 * recordTypes, and the table is updated through runOnUiThread.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.RecordTypeInfo;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class RecordTypesPanel extends MarginDisposableComposite implements Executable {

	private String objectName;
	private SalesforceConnection connection;
	private ActionToolBar toolbar;
	private List<RecordTypeInfo> recordTypes;
	private DatatableViewer<RecordTypeInfo> table;
	private Refresher progressService = new Refresher();
	
	public RecordTypesPanel(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent);
		this.connection = connection;
		this.objectName = sobjectName;
		// The handler is registered before any UI exists, hence the null/disposed check on the
		// table in onSobjectRefreshed.
		subscriptions.subscribe(EventType.Sobject_Refreshed, event -> onSobjectRefreshed((SobjectDetails) event.getData()));
	}
	
	private void onSobjectRefreshed(SobjectDetails sobjectDetails) {
		// skip if table is disposed
		if (UiUtils.isDisposedOrNull(table)) return;
		// Only events for the same connection and for this object name, ignoring case, start a
		// non-forced refresh.
		if (connection.equals(sobjectDetails.getConnection()) && objectName.equalsIgnoreCase(sobjectDetails.getName())) 
			UiUtils.runOnUiThread(() -> refresh(false));
	}
	
	private void createToolbar(Composite parent) {
		toolbar = new ActionToolBar(parent);
		toolbar.addReloadItem(() -> refresh(true));	
		
		toolbar.addSeparator();
		// The typed text is not used here, because updateTable reads the search text from the
		// toolbar itself.
		toolbar.addDataSearch(txt -> updateTable());
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}
	
	private void createTable(Composite parent) {
		DatatableConfig<RecordTypeInfo> config = new DatatableConfig<>();
		config.setName(getClass().getCanonicalName());
		config.setResizable(false);
		// This binds the toolbar that already exists, so createToolbar must run first.
		config.setMessageSink(toolbar::setStatusMessage);
		config.setActionHandler(this::addSalesforceMenu);
		// Opening rows sends them to openTriggers, which builds trigger file paths from the record
		// type names.
		config.setRowsListener(this::openTriggers);
		config.setConnection(connection);
		
		config.setItemLabel("Record Types");

		config.addColumnWithImage("Label", ColumnType.text, 275, RecordTypeInfo::getLabel, rt -> ImageProvider.imageFor(rt));
		config.addColumn("API", ColumnType.text, 275, RecordTypeInfo::getName);
		config.addColumn("Active?", ColumnType.boolean_, 75, RecordTypeInfo::isAvailable);
		config.addColumn("Default?", ColumnType.boolean_, 75, RecordTypeInfo::isDefaultRecordTypeMapping);
		
		// The license is checked once, when the table is built, so the column set stays fixed for
		// the table's life.
		if (LicenseManager.instance.isPackageXmlAllowed()) {
			config.addColumn("Description", ColumnType.text, 200, RecordTypeInfo::getDescription);
			config.addColumn("Compact Layout Assignment", ColumnType.text, 200, RecordTypeInfo::getCompactLayoutAssignment);
			config.addColumn("Business Process", ColumnType.text, 100, RecordTypeInfo::getBusinessProcess);
			
			config.addColumn("Id", ColumnType.text, 150, RecordTypeInfo::getId);
			
			config.addColumn("Namespace", ColumnType.text, 100, RecordTypeInfo::getNamespace);
			config.addColumn("Created By", ColumnType.text, 100, RecordTypeInfo::getCreatedByName);
			config.addColumn("Created Date", ColumnType.datetime, 150, RecordTypeInfo::getCreatedDate);
			
			config.addColumn("Modified By", ColumnType.text, 100, RecordTypeInfo::getLastModifiedByName);
			config.addColumn("Modified Date", ColumnType.datetime, 100, RecordTypeInfo::getLastModifiedDate);
		}
		
		table = new DatatableViewer<>(parent, config);
	}
	
	/**
	 * Each record type becomes "triggers/<name>.trigger", so "Retail" gives
	 * "triggers/Retail.trigger", and all the paths go to refreshFiles in one call.
	 */
	private void openTriggers(List<RecordTypeInfo> triggers) {
		ExplorerActions.instance.refreshFiles(connection, 
				triggers.stream().map(trg -> "triggers/" + trg.getName() + ".trigger").collect(Collectors.toList()));
	}

	private void addSalesforceMenu(MenuBuilder builder) {
		builder.addSubmenu("Open Salesforce UI", null, menu -> {
			menu.addItem("View Page", this::openRecordTypes); 
		});
	}
	
	private void openRecordTypes() {
		// This uses the table's current selection rather than rows passed in, and opens each
		// selected record type in the browser by its Id.
		List<RecordTypeInfo> triggers = table.getSelectedItems();
		for (RecordTypeInfo trigger : triggers)
			connection.openPath(trigger.getId());
	}
	
	private void updateTable() {
		table.setItems(recordTypes);
		table.setFilterText(toolbar.getDataText());
	}
	
	private void refresh(boolean force) {
		progressService.run(this, "Refreshing Record Types...", monitor -> {
			// The force flag decides whether the connection may skip its cache. The list is
			// replaced before the UI update is posted.
			recordTypes = connection.getObjectDetailsNoCache(objectName, force).getRecordTypeInfos();
			UiUtils.runOnUiThread(this::updateTable);
		});
	}

	@Override
	public void execute() {
		if (this.table == null) {
			// The license check runs before any widget is made. Without the license, only the
			// notice panel is added: no toolbar, no table and no refresh.
			if (!LicenseManager.instance.isProfessionalOrAbove()) {
				new TitledPanel(this, "Record Types Widget is available in Profressional+ editions");
				return;
			}
			// Order matters: the toolbar first for the message sink, then the table, then the
			// first load.
			createToolbar(this);
			createTable(this);
			
			refresh(false);
		}
	}

}
