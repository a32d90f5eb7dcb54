/*
 * Shows a debug log's call stack as a hierarchical, fully expanded table with a single name
 * column. A filter of include and exclude type patterns is loaded from preferences at
 * construction, and an empty filter is used when none is stored. applyFilter turns the search text
 * and the filter into a lowercase key and type lists, then reloads the call stack from the content
 * and refreshes the table. execute runs that step once, and refresh only puts the current items
 * back into the table.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogCallStackItem;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntriesFilter;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class DebugLogTreeWidget extends Composite implements Executable {

	private DebugLogContent content;
	private DatatableViewer<DebugLogCallStackItem> table;
	private List<DebugLogCallStackItem> callStack = new ArrayList<>();
	private DebugLogEntriesFilter filter;
	private Text searchText;
	private String searchKey;
	private List<String> includeTypes = new ArrayList<>();
	private List<String> excludeTypes = new ArrayList<>();
	private boolean initialized;

	public DebugLogTreeWidget(Composite parent, DebugLogContent content) {
		super(parent, SWT.NONE);
		this.content = content;
		this.callStack = content.getCallStack();

		setLayout(new GridLayout(1, false));
		setLayoutData(UiUtils.createFillGridData());

		// The stored filter under this preference key is used when one is returned; otherwise a
		// new filter with no patterns is used.
		filter = Dtils.firstNotNull(
				Preferences.getJson("DebugLogTreeWidget.filters", DebugLogEntriesFilter.class),
				new DebugLogEntriesFilter());

		createTable();

	}

	private void createTable() {
		DatatableConfig<DebugLogCallStackItem> dtableConfig = new DatatableConfig<>();
		dtableConfig.setResizable(false);
		dtableConfig.setAutoSize(false);
		dtableConfig.setHierarchical(true);
		dtableConfig.setExpandChildren(true);
		dtableConfig.setName(getClass().getCanonicalName());
		// The one column is a fixed 1500 wide, and with resizing and auto-size both off it stays
		// at that width.
		dtableConfig.addColumn("Name", ColumnType.text, 1500, i -> i.getName());
		table = new DatatableViewer<>(this, dtableConfig);
		table.setLayoutData(UiUtils.createFillGridData());
		// This first call runs before any search box exists, so the search key starts out empty.
		applyFilter();
		table.expandAll();
	}

	private void applyFilter() {
		// Takes the box text if it is not blank and an empty string otherwise, then lowercases it,
		// e.g. "SOQL" becomes "soql".
		searchKey = Dtils.firstNotBlank((searchText == null) ? null : searchText.getText(), "").toLowerCase();
		excludeTypes = parseTypes(filter.getExcludeTypes());
		includeTypes = parseTypes(filter.getIncludeTypes());

		// Re-reads the call stack from the content, so a later refresh shows what the content held
		// at this point.
		this.callStack = content.getCallStack();
		refreshTable();
	}

	private void refreshTable() {
		table.setItems(callStack);
		table.refreshAll();
		table.expandAll();
	}

	/**
	 * Splits on commas, drops blank parts and lowercases the rest without trimming, e.g.
	 * "Method,,SOQL, DML" gives ["method", "soql", " dml"], while null or blank input gives an
	 * empty list.
	 */
	private List<String> parseTypes(String str) {
		return Arrays.asList(Dtils.firstNotBlank(str, "").split(",")).stream().filter(s -> Dtils.isNotBlank(s))
				.map(s -> s.toLowerCase()).collect(Collectors.toList());
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public void execute() {
		// Only the first execute rebuilds the filter state, and later calls return at once.
		if (initialized) {
			return;
		}
		initialized = true;
		applyFilter();
	}

	public void refresh() {
		// Puts the current callStack list back into the table without reloading it from the
		// content or re-reading the filter.
		refreshTable();
		
	}
}
