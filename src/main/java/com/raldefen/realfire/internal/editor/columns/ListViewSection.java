/*
 * A panel, built on first use, that lists one object type's list views in a filterable table with
 * a toolbar and context menu. execute builds the widgets and starts the first load once.
 * refreshViews fetches the views in a background job and hands them to updateViews on the UI
 * thread, which reapplies the toolbar filter. Menu actions fetch or reuse a view's SOQL to run,
 * show or copy it, or open views in the browser.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ListView;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;

public class ListViewSection extends MarginDisposableComposite implements Executable {

	/**
	 * Maps lowercased object names to the filter type used in the "New" list view URL. Objects not
	 * in this map get no New action.
	 */
	private Map<String, String> keyPrefixes = Dtils.mapOf("campaign", "0", "account", "a", "lead", "l", "contact", "c",
			"opportunity", "o", "contract", "R", "order", "O", "case", "t", "solution", "f", "product2", "Product2");

	private String objectType;

	private SalesforceConnection connection;

	private ActionToolBar toolbar;

	private List<ListView> listViews;

	private DatatableViewer<ListView> listTable;

	/**
	 * Runs the refresh work as a background job tied to this composite.
	 */
	private Refresher jobRunner = new Refresher();

	public ListViewSection(Composite root, SalesforceConnection connection, String objectType) {
		super(root);

		this.connection = connection;
		this.objectType = objectType;
	}

	private void buildToolbar(Composite root) {
		toolbar = new ActionToolBar(root);
		// Refresh forces a reload from the connection. Typing in the filter only re-filters the
		// views already loaded.
		toolbar.addRefreshAction(() -> refreshViews(true));
		toolbar.addSeparator();
		toolbar.addFilter(s -> updateViews());
		toolbar.addSeparator();
		toolbar.addStatusLabel();
	}

	private void buildTable(Composite root) {
		DatatableConfig<ListView> config = new DatatableConfig<>();
		config.setId(getClass().getCanonicalName());
		config.setEditable(false);
		config.setStatusListener(s -> toolbar.setStatus(s));
		config.setMenuListener(this::populateMenu);
		config.setOpenListener(this::openSoqlEditor);
		config.setConnection(connection);
		config.setTitle("List Views");
		config.addColumn("Label", ColumnType.text, 275, view -> view.getLabel(), view -> UIResources.getImage("stckframe_obj.gif"));
		config.addColumn("Developer Name", ColumnType.text, 275, view -> view.getDeveloperName());
		config.addColumn("Id", ColumnType.text, 275, view -> view.getId());
		// Assigned last; execute treats a non-null table as a sign that the section is already
		// built.
		this.listTable = new DatatableViewer<ListView>(root, config);
	}

	private void populateMenu(MenuBuilder menu) {
		menu.addContribution(new Separator());

		// The object type is lowercased before the lookup, so "Account" also matches and opens
		// /ui/list/FilterEditPage?ftype=a.
		if (keyPrefixes.containsKey(this.objectType.toLowerCase())) {
			menu.addAction(UiUtils.createAction("New",
					() -> this.connection.openUrl(new StringBuilder().append("/ui/list/FilterEditPage?ftype=").append(this.keyPrefixes.get(this.objectType.toLowerCase())).toString())));

		}
		menu.addContribution(new Separator());

		listTable.hasSelection();

		menu.addContribution(new Separator());
		menu.addAction(UiUtils.createAction("Refresh", () -> refreshViews(true)));

		// Copy and View work on the single selected item, so they appear only when something is
		// selected.
		if (listTable.hasSelection()) {
			menu.addAction(UiUtils.createAction("Copy Soql", () -> copySoql(listTable.getSelectedItem())));
			menu.addAction(UiUtils.createAction("View Soql", () -> showSoql(listTable.getSelectedItem())));
		}

		menu.addContribution(new Separator());
		menu.addAction(UiUtils.createAction("Execute", "execute.gif", () -> openSoqlEditor(listTable.getSelectedItems())));

		menu.addSubmenu("Open Salesforce UI", null, submenu -> {
			submenu.addItem("View Page", () -> openViewsInBrowser());
		});
	}

	/**
	 * Only the first selected view runs. Its SOQL is fetched once and cached on the view, so later
	 * runs skip the query. Failures are shown in a dialog instead of being thrown.
	 */
	protected void openSoqlEditor(List<ListView> views) {
		if (views.isEmpty()) {
			return;
		}

		ListView listView = views.get(0);

		try {
			String soql = listView.getSoql();
			if (soql == null) {
				soql = this.connection.queryRecordsByLabel(this.objectType, listView.getId());
				listView.setSoql(soql);
			}

			ScriptExecutor.runSoql("List view " + listView.getLabel(), this.connection, soql, new SoqlQueryOptions(), listView.getId());
		} catch (Exception e) {
			UiUtils.displayError(e);
		}
	}

	private void showSoql(ListView view) {
		if (view == null) {
			return;
		}
		// Unlike openSoqlEditor, this fetches the SOQL again on every call and does not cache it
		// on the view.
		String soql = UiUtils.runWithProgressResult("Fetching Soql", -1, monitor -> {
			return connection.queryRecordsByLabel(objectType, view.getId());
		});

		UiUtils.showInfoDialog("Soql behind list view '" + view.getLabel() + "'", soql);
	}

	private void copySoql(ListView view) {
		if (view == null) {
			return;
		}
		String soql = UiUtils.runWithProgressResult("Fetching Soql", -1, monitor -> {
			return connection.queryRecordsByLabel(objectType, view.getId());
		});

		UiUtils.copyToClipboard(soql);
	}

	private void openViewsInBrowser() {
		// Opens one browser page per selected view.
		for (ListView view : listTable.getSelectedItems()) {
			connection.openPath(view.getId());
		}
	}

	private void updateViews() {
		// Items are set before the filter text so the filter applies to the new list.
		this.listTable.setItems(listViews);
		this.listTable.setFilterText(toolbar.getDataText());
	}

	/**
	 * refresh is passed to getListViewsForObject: the first load passes false and the Refresh actions pass
	 * true. The table update is sent back to the UI thread because SWT widgets may only be touched
	 * there.
	 */
	private void refreshViews(boolean refresh) {
		jobRunner.run(this, "Refreshing List Views...", monitor -> {
			// Assigned on the job's thread; updateViews reads it only after being posted to the UI
			// thread.
			listViews = connection.getListViewsForObject(objectType, refresh, monitor).getListViews();
			UiUtils.runOnUiThread(() -> updateViews());
		});
	}

	@Override
	public void execute() {
		// Builds only on the first call; later calls do nothing, and further reloads come from
		// Refresh.
		if (listTable == null) {
			buildToolbar(this);
			buildTable(this);
			refreshViews(false);
		}
	}

}
