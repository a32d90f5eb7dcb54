/*
 * Lists the page layouts of one object in a filterable table, loaded through the connection's
 * object manager and kept in the layouts field. The reload button forces a fresh fetch while the
 * first load does not; each fetch then refills the table on the UI thread with the current search
 * text applied. Opening rows, from the table or its menu, asks the explorer to refresh the
 * matching layout files, and a submenu opens the layout editor in Salesforce for each selected
 * layout. Editions below Professional get a notice panel instead.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.PageLayoutRecord;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.ui.ExplorerActions;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Composite;

public class PageLayoutsWidget extends MarginDisposableComposite implements Executable {
	private String objectName;
	private ActionToolBar toolbar;
	private DatatableViewer<PageLayoutRecord> layoutTable;
	private SalesforceConnection connection;
	private Refresher progressRunner = new Refresher();
	private List<PageLayoutRecord> layouts;

	public PageLayoutsWidget(Composite parent, SalesforceConnection connection, String objectName) {
		super(parent);
		this.connection = connection;
		this.objectName = objectName;
	}

	private void createToolbar(Composite panel) {
		toolbar = new ActionToolBar(panel);

		toolbar.addReloadItem(() -> refreshLayouts(true));
		toolbar.addSeparator();
		// The typed text is ignored here; refreshTable reads it back from the toolbar.
		toolbar.addDataSearch(text -> refreshTable());
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();

	}

	private void createTable(Composite panel) {
		DatatableConfig<PageLayoutRecord> config = new DatatableConfig<>();
		config.setName(getClass().getCanonicalName());
		config.setResizable(false);
		// The toolbar must exist before this runs, since the method reference is bound to it;
		// execute creates the toolbar first.
		config.setMessageSink(toolbar::setStatusMessage);
		config.setActionHandler(this::populateMenu);
		// The rows listener opens whatever rows it is handed as layout files.
		config.setRowsListener(this::openLayouts);
		config.setConnection(connection);
		config.setItemLabel("Page Layouts");

		config.addColumnWithImage("Name", ColumnType.text, 300, PageLayoutRecord::getName,
				f -> UIResources.getImage("source.gif"));
		config.addColumn("Namespace", ColumnType.text, 75, PageLayoutRecord::getNamespace);
		config.addColumn("LayoutType", ColumnType.text, 75, PageLayoutRecord::getLayoutType);
		config.addColumn("Show Button", ColumnType.boolean_, 75, PageLayoutRecord::isShowSubmitAndAttachButton);
		config.addColumn("Created By", ColumnType.text, 150, PageLayoutRecord::getCreatedByName);
		config.addColumn("Created Date", ColumnType.datetime, 150, PageLayoutRecord::getCreatedDate);
		config.addColumn("Modified By", ColumnType.text, 150, PageLayoutRecord::getModifiedByName);
		config.addColumn("Modified Date", ColumnType.datetime, 150, PageLayoutRecord::getModifiedDate);

		layoutTable = new DatatableViewer<>(panel, config);
	}

	private void openLayouts(List<PageLayoutRecord> layoutRecords) {
		List<String> paths = layoutRecords.stream()
				.map(f -> "layouts/" + objectName + "-"
						+ Dtils.urlEncode(f.getName()).replace("+", " ") + ".layout")

				.collect(Collectors.toList());
		ExplorerActions.instance.refreshFiles(connection, paths);
	}

	private void populateMenu(MenuBuilder menu) {
		// Without a selection the menu gets no items at all.
		if (!layoutTable.hasSelection()) {
			return;
		}

		menu.addItem("Open", () -> openLayouts(layoutTable.getSelectedItems()));

		menu.addSubmenu("Open Salesforce UI", null, sub -> {
			sub.addItem("Edit Page", this::openInSalesforce);
		});
	}

	private void openInSalesforce() {
		for (PageLayoutRecord rec : layoutTable.getSelectedItems()) {
			// One editor page is opened for each selected layout, keyed by the object name and the
			// record id.
			String url = "/layouteditor/layoutEditor.apexp?type=" + objectName + "&lid=" + rec.getId();
			connection.openPath(url);
		}
	}

	private void refreshTable() {
		// The filter is reapplied after setRows, so a reload keeps showing only rows that match
		// the search box.
		layoutTable.setRows(layouts);
		layoutTable.setFilterText(toolbar.getDataText());
	}

	private void refreshLayouts(boolean runForceRefresh) {
		// The fetch runs inside the Refresher's progress task; the table is updated only through
		// runOnUiThread.
		progressRunner.run(this, "Refreshing Page Layouts...", monitor -> {
			layouts = connection.getObjectManager().getPageLayouts(objectName,
					runForceRefresh, monitor);

			UiUtils.runOnUiThread(this::refreshTable);
		});
	}

	@Override
	public void execute() {
		// A built table means execute already ran, so later calls do nothing.
		if (layoutTable != null) {
			return;
		}

		if (!LicenseManager.instance.isProfessionalOrAbove()) {
			new TitledPanel(this, "Page Layouts Widget is available in Profressional+ editions");
			return;
		}

		createToolbar(this);
		createTable(this);

		refreshLayouts(false);
	}

}
