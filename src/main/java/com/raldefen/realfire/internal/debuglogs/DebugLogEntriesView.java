/*
 * Shows a connection's parsed debug log entries as an expandable tree table, filtered by
 * event-type include and exclude lists and by a search box. The type lists come from a saved
 * preference, and the search text comes from the toolbar. Each repopulation reads both, keeps the
 * top-level tree entries whose own fields or descendants match, and updates the status label and
 * the table. Loading is deferred until execute() is first called. Later searches rerun the same
 * populate path.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntriesFilter;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DebugLogEntriesView extends Composite implements Executable {

	private DebugLogContent content;

	private DatatableViewer<DebugLogEntry> table;

	private List<DebugLogEntry> entries;

	private DebugLogEntriesFilter filter;

	private List<String> includeTypes;

	private List<String> excludeTypes;

	private boolean loaded;

	private ActionToolBar searchBar;

	private String searchText;

	public DebugLogEntriesView(Composite parent, DebugLogContent content) {
		super(parent, SWT.NONE);
		this.content = content;
		setLayout(new GridLayout(1, false));
		setLayoutData(UiUtils.createFillGridData());

		// The filter is read once from the "DebugLogEntriesView.filters" preference; when that
		// yields nothing, an empty filter is used. Type edits made elsewhere therefore show up
		// here only on the next populate.
		filter = Dtils.firstNotNull(Preferences.getJson("DebugLogEntriesView.filters", DebugLogEntriesFilter.class),
				new DebugLogEntriesFilter());

		searchBar = new ActionToolBar(this);
		// Every search from the default box reruns the whole filter over the content tree rather
		// than narrowing the previous result.
		searchBar.addDefaultSearch(text -> populate());
		searchBar.addSeparator();
		searchBar.addStatusLabel("");

		DatatableConfig<DebugLogEntry> config = new DatatableConfig<>();
		config.setResizable(false);
		config.setAutoSize(false);
		// Hierarchical with expanded children, so an entry kept only because a descendant matched
		// still shows that descendant beneath it.
		config.setHierarchical(true);
		config.setExpandChildren(true);
		config.setName(getClass().getCanonicalName());
		config.addColumn("Type", ColumnType.text, 300, entry -> entry.getEventType());
		config.addColumn("Event#", ColumnType.integer, 75, entry -> entry.getEventNum());
		config.addColumn("Start Time", ColumnType.text, 125, entry -> entry.getTimeText());
		config.addColumn("Unit Time (ms)", ColumnType.number, 75, entry -> entry.getUnitExecutionTimeMs());
		config.addColumn("Block Time (ms)", ColumnType.number, 75, entry -> entry.getBlockExecutionTimeMs());
		config.addColumn("Details", ColumnType.text, 800, entry -> entry.getDetails());
		table = new DatatableViewer<>(this, config);
		table.setLayoutData(UiUtils.createFillGridData());
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	@Override
	public void execute() {
		// The flag makes only the first call load; later calls are no-ops, and refreshing goes
		// through the search callback.
		if (loaded)
			return;
		loaded = true;
		populate();
	}

	private void populate() {
		// Lowercased here so each entry's search key can be tested with a plain contains.
		searchText = Dtils.firstNotBlank(searchBar.getDefaultText(), "").toLowerCase();
		excludeTypes = splitTypes(filter.getExcludeTypes());
		includeTypes = splitTypes(filter.getIncludeTypes());
		// Only top-level tree entries are tested; matches recurses into their children.
		entries = content.getTree().stream().filter(this::matches).collect(Collectors.toList());
		// The count of kept top-level entries is set against the size of content.getEntries(). For
		// example, 40 kept of 120 reads "Showing 40 of 120 Entries", and equal sizes read just
		// "120 Entries".
		searchBar.setStatusMessage(entries.size() == content.getEntries().size()
				? UiUtils.formatLong(entries.size()) + " Entries"
				: "Showing " + UiUtils.formatLong(entries.size()) + " of "
						+ UiUtils.formatLong(content.getEntries().size()) + " Entries");
		table.setItems(entries);
		table.refreshAll();
		table.expandAll();
	}

	/**
	 * A tree entry is kept when it or any entry below it matches, so nested entries such as
	 * USER_DEBUG can be found. Type terms match as substrings, as in DebugLogListWidget.
	 */
	private boolean matches(DebugLogEntry entry) {
		String type = Dtils.firstNotBlank(entry.getEventTypeString(), "").toLowerCase();
		// An empty include list lets every type through, and an exclude hit always rejects. For
		// example, with include "user" and exclude "debug", type "user_debug" fails while
		// "user_info" passes, provided its search key holds the search text.
		boolean match = (includeTypes.isEmpty() || includeTypes.stream().anyMatch(type::contains))
				&& excludeTypes.stream().noneMatch(type::contains) && entry.getSearchKey().contains(searchText);
		return match || entry.getChildren().stream().anyMatch(this::matches);
	}

	private List<String> splitTypes(String list) {
		// Empty pieces are dropped, so a list such as "a,,b" gives ["a","b"], and a list with no
		// terms gives an empty list, which leaves includes unrestricted.
		return Arrays.asList(Dtils.firstNotBlank(list, "").split(",")).stream().filter(Dtils::isNotBlank)
				.map(String::toLowerCase).collect(Collectors.toList());
	}
}
