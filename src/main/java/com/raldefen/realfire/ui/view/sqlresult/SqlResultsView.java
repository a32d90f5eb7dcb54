/*
 * Runs an SQL query against the local database and shows the resulting records in a read-only data
 * table. The toolbar offers refresh plus row and column filters over the current table. execute
 * stores the name and query and clears the previous result. It then works in a background progress
 * job: it refreshes the metadata database, runs the query and hands the record set to the UI
 * thread to build the grid. If anything fails, it builds an error panel instead. refresh simply
 * repeats the last execute.
 */
package com.raldefen.realfire.ui.view.sqlresult;

import com.raldefen.common.core.model.Field;
import com.raldefen.realfire.internal.common.ErrorComposite;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.metadatadb.LocalDatabase;
import com.raldefen.realfire.internal.metadatadb.MetadataDatabase;
import com.raldefen.realfire.internal.metadatadb.model.Record;
import com.raldefen.realfire.internal.metadatadb.model.RecordSet;
import com.raldefen.realfire.internal.ui.ErrorDetails;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class SqlResultsView extends ViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.sqlresult.SqlResultsView";

	/**
	 * Set to a fresh random id for each instance and exposed through getEditorId.
	 */
	private String editorId = UiUtils.randomUuid();

	private Action actionPinView;
	private boolean pinned;
	private Composite compGrid;
	/**
	 * Stays null until the first successful query builds a table. This is why both filter methods
	 * check it first.
	 */
	private DataTable<Record> grid;
	private String query;
	private ActionToolBar tb;
	private String name;

	@Override
	public void createPartControl(Composite parent) {
		MarginDisposableComposite cc = new MarginDisposableComposite(parent, SWT.NONE);

		createToolbar(cc);
		compGrid = new DisposableComposite(cc);

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private void createToolbar(Composite container) {
		tb = new ActionToolBar(container);
		tb.addRefresh(this::refresh);
		tb.addSeparator();
		// The data search filters rows of the current table, and the field search filters its
		// columns.
		tb.addDataSearch(val -> searchData(val));
		tb.addFieldSearch(val -> searchFields(val));
		tb.addSeparator();
		tb.build();
	}

	private void searchFields(String val) {
		if (grid != null)
			grid.filterColumns(val);
	}

	private void searchData(String val) {
		if (grid != null)
			grid.filterRows(val);
	}

	private void refresh() {
		// Reruns the stored name and query through the same path as a new execution.
		execute(name, query);
	}

	private void createActions() {
		actionPinView = UiUtils.createAction("Pin View", "pin_view.gif", () -> pinned = !pinned);
		actionPinView.setChecked(pinned);
	}

	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		toolbarManager.add(actionPinView);
	}

	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
	}

	public boolean isPinned() {
		return pinned;
	}

	public String getEditorId() {
		return editorId;
	}

	public boolean isReusable(String editorId) {
		try {
			// The result depends only on the pin state: an unpinned view is always reusable.
			if (!pinned)
				return true;
		} catch (Exception e1) {
		}
		return false;
	}

	public void execute(String name, String query) {
		this.name = name;
		this.query = query;
		this.setPartName(name);
		// Removes the table or error panel of the previous run, so the area is empty while the new
		// query runs.
		UiUtils.disposeChildren(compGrid);
		compGrid.layout();
		tb.setStatus("Executing...");
		UiUtils.runWithProgress(compGrid, "Executing Sql...", monitor -> {
			try {
				// The metadata database is refreshed before every query, using the same progress
				// monitor.
				MetadataDatabase.instance.refresh(false, monitor);
				RecordSet rs = LocalDatabase.instance.executeQuery(query, monitor);
				// Widgets may only be created on the UI thread, so the record set is passed over
				// to build the grid there.
				UiUtils.runOnUiThread(() -> createGrid(rs));
			} catch (Exception e) {
				// Any exception from the refresh or the query ends here. It is shown as an error
				// panel in the grid area in place of a table.
				ErrorDetails ed = UiUtils.buildErrorInfo(null, e);
				UiUtils.runOnUiThread(() -> new ErrorComposite(compGrid, ed.getMessage()));
			}
		});
	}

	private void createGrid(RecordSet rs) {
		DatatableConfig<Record> dtc = new DatatableConfig<>();
		dtc.setId(getClass().getCanonicalName());
		dtc.setEditable(false);
		// Status text from the table is forwarded to the toolbar, replacing "Executing...".
		dtc.setStatusListener(sts -> tb.setStatus(sts));
		for (Field f : rs.getFields()) {
			// Each result field becomes a text column 150 pixels wide. The header uses the field's
			// label, and the cell is read from the record by the field's name. For example, a
			// field named "acct_id" with label "Account" gives an "Account" column showing
			// record.get("acct_id").
			dtc.addColumn(f.getLabel(), ColumnType.text, 150, e -> e.get(f.getName()));
		}
		grid = new DataTable<>(compGrid, dtc);
		grid.setRows(rs.getRecords());
	}

}
