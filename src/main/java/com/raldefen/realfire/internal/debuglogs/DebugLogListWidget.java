/*
 * Lists debug log entries in a table and narrows them by search text and by include/exclude
 * event-type lists kept in a DebugLogEntriesFilter. The filter is loaded from preferences under a
 * fixed key and written back only after the filter dialog is confirmed. All changes (search text,
 * dialog, context menu, refresh) run applyFilters, which rebuilds the shown subset from the full
 * content, updates the status label and table, and handles the "#N" row jump. The search bar must
 * exist before the table, because building the table calls refresh, which reads the search bar
 * text.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntriesFilter;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogEntry;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DebugLogListWidget extends Composite implements Executable {

	private DebugLogContent	content;

	private DataTable<DebugLogEntry>	table;

	/**
	 * The subset currently shown. It starts as all content entries and is replaced on every
	 * applyFilters.
	 */
	private List<DebugLogEntry>	entries;

	private DebugLogEntriesFilter		filter;

	private String					searchText;

	/**
	 * Lowercased tokens parsed from the filter strings. They are matched as substrings of each
	 * entry's event type name.
	 */
	private List<String>			includeTypes	= new ArrayList<>();
	private List<String>			excludeTypes	= new ArrayList<>();

	/**
	 * execute runs applyFilters only on its first call, because this flag is set before filtering
	 * and no shown code clears it.
	 */
	private boolean					refreshQueued;

	private ActionToolBar			searchBar;

	/**
	 * One colorizer instance serves as the background provider and as the source of each row's
	 * style name, so the Colorize checkbox affects both.
	 */
	private DebugLogRowColorizer	colorizer		= new DebugLogRowColorizer();

	public DebugLogListWidget(Composite parent,DebugLogContent content) {
		super(parent, SWT.NONE);
		this.content = content;
		this.entries = content.getEntries();

		setLayout(new GridLayout(1, false));
		setLayoutData(UiUtils.createFillGridData());

		// Falls back to an empty filter when no filter JSON has been stored.
		filter = Dtils.firstNotNull(Preferences.getJson("DebugLogListWidget.filters", DebugLogEntriesFilter.class),
				new DebugLogEntriesFilter());

		// Order matters here: createTable ends in refresh, and applyFilters dereferences
		// searchBar.
		createSearchBar();
		createTable();
	}

	@Override
	public void execute() {
		if (refreshQueued) {
			return;
		}
		refreshQueued = true;
		applyFilters();
	}

	private void createTable() {

		DatatableConfig<DebugLogEntry> config = new DatatableConfig<>();
		config.setResizable(false);
		config.setName(getClass().getCanonicalName());
		config.setActionHandler(this::populateMenu);
		config.setBackgroundColor(colorizer);
		config.setAutoSize(true);
		// Each row gets the single style name from the colorizer. The styles registered below map
		// "ENTRY_USER_DEBUG" and "ENTRY_" plus each LogCategory name to colours.
		config.setColumnNamesProvider(entry -> {
			return Dtils.listOf(colorizer.rowStyle(entry));
		});

		config.getSizing().addStyle("ENTRY_USER_DEBUG", "#a5d3f6");
		for (LogCategory category : LogCategory.values()) {
			config.getSizing().addStyle("ENTRY_" + category.name(), category.getColor());
		}

		config.addColumn("Event#", ColumnType.integer, 75, entry -> entry.getEventNum());
		config.addColumn("Start Time", ColumnType.text, 125, entry -> entry.getTimeText());
		config.addColumn("Start Time (nano)", ColumnType.integer, 125, entry -> entry.getStartTime());
		config.addColumn("Unit Time (ms)", ColumnType.number, 75, entry -> entry.getUnitExecutionTimeMs());
		config.addColumn("Block Time (ms)", ColumnType.number, 75, entry -> entry.getBlockExecutionTimeMs());
		// The cell text is the reference-data tooltip for the event type name, or null when no
		// info is known for that type.
		config.addColumn("Type", ColumnType.text, 225, entry -> entry.getEventType())
				.setTextProvider(entry -> applyOptional(SfdcRefData.INSTANCE.getLogEventTypeInfo(entry.getEventType().name()),
						t -> t.getTooltipString()));

		config.addColumn("Category", ColumnType.text, 150, entry -> entry.getEventType().getCategory());

		config.addColumn("Details1", ColumnType.text, 200, entry -> entry.getDetails1());

		config.addColumn("Details2", ColumnType.text, 200, entry -> entry.getDetails2());
		config.addColumn("Details3", ColumnType.text, 300, entry -> entry.getDetails3());

		config.addColumn("Raw Details", ColumnType.text, 800, entry -> entry.getDetails());

		table = new DataTable<>(this, config);
		table.setLayoutData(UiUtils.createFillGridData());
		refresh();
	}

	/**
	 * Returns null without calling the mapper when the input is null.
	 */
	private <I, O> O applyOptional(I input, Function<I, O> mapper) {
		if (input == null)
			return null;
		return mapper.apply(input);
	}

	private void populateMenu(MenuBuilder mb) {
		// "Hide Type(s)" is offered only when rows are selected; "Clear Filters" is always
		// offered.
		if (table.hasSelection()) {
			mb.addItem("Hide Type(s)", this::hideTypes);
		}
		mb.addItem("Clear Filters", this::clearFilters);
	}

	/**
	 * Setting both lists to null leaves no type filtering, because parseFilterList turns a blank
	 * string into an empty list. The cleared filter is not written to preferences here.
	 */
	private void clearFilters() {
		filter.setIncludeTypes(null);
		filter.setExcludeTypes(null);
		applyFilters();
	}

	private void hideTypes() {
		// Appends the distinct event type names of the table's rows to the existing exclude
		// string. For example, "a" with rows of types X and Y becomes "a,X,Y". With no prior value
		// the result starts with a comma, and parseFilterList drops that empty token.
		filter.setExcludeTypes(
				Dtils.firstNotBlank(filter.getExcludeTypes(), "") + "," + table.getRows().stream().map(r -> r.getEventType().name())
						.distinct().collect(Collectors.joining(",")));
		applyFilters();
	}

	private void createSearchBar() {
		searchBar = new ActionToolBar(this);
		searchBar.addTextField(null, "Search or #Line Num", "Search for Entries", t -> applyFilters());
		searchBar.addFilterItem(this::editFilters);
		searchBar.addSeparator();
		// The checkbox callback passes its state to the colorizer and resets the rows so they are
		// repainted. The null check covers a callback that runs before createTable has assigned
		// table.
		searchBar.addCheckboxItem(null, "Colorize", "Colorizes the entries", null, "debugLogViewer.colorize", b -> {
			colorizer.setUserDebugOnly(b);
			if (table != null) {
				table.setRows(entries);
			}
		});
		searchBar.addSeparator();
		searchBar.addStatusLabel("");
	}

	private void editFilters() {
		DebugLogEntriesFilterDialog dialog = new DebugLogEntriesFilterDialog(UiUtils.getModalShell(), filter);
		int result = dialog.open();
		// Only a zero dialog result applies and saves the edited filter; any other result leaves
		// the current filter in place.
		if (!UiUtils.isZero(result)) {
			return;
		}
		filter = dialog.getFilter();
		Preferences.setJson("DebugLogListWidget.filters", filter);
		applyFilters();
	}

	private void applyFilters() {
		searchText = Dtils.firstNotBlank(searchBar.getDefaultText(), "").toLowerCase();
		excludeTypes = parseFilterList(filter.getExcludeTypes());
		includeTypes = parseFilterList(filter.getIncludeTypes());

		// Filtering always starts from the full content list, not the previous subset, so
		// loosening a filter brings entries back.
		entries = content.getEntries().stream().filter(entry -> matches(entry)).collect(Collectors.toList());
		updateStatus();
		table.setRows(entries);

		// "#N" selects the N-th shown entry
		if (searchText.startsWith("#") && !entries.isEmpty()) {
			// For "#5" with 10 shown entries, the parsed number minus one gives index 4, bounded
			// to the valid range. If any step of the parse fails, the row falls back to 0.
			int row = Dtils.tryOf(() -> Dtils.getInt(TypeUtils.toInteger(StringUtils.substringAfter(searchText, "#")) - 1, 0, entries.size() - 1))
					.orElse(0);
			table.onRowSelected(entries.get(Dtils.getInt(row, 0, entries.size() - 1)));
		}
	}

	private void updateStatus() {
		// Produces "Showing N Entries" when nothing is filtered out, otherwise "Showing N of M
		// Entries".
		searchBar.setStatusMessage(entries.size() == content.getEntries().size() ? "Showing " + UiUtils.formatLong(entries.size()) + " Entries"
				: "Showing " + UiUtils.formatLong(entries.size()) + " of " + UiUtils.formatLong(content.getEntries().size()) + " Entries");
	}

	private List<String> parseFilterList(String text) {
		// Splits on commas, drops blank tokens and lowercases the rest. For example, "Foo,,bar"
		// yields "foo" and "bar"; spaces around a token are kept.
		return Arrays.asList(Dtils.firstNotBlank(text, "").split(",")).stream().filter(s -> Dtils.isNotBlank(s)).map(s -> s.toLowerCase())
				.collect(Collectors.toList());
	}

	private boolean matches(DebugLogEntry entry) {
		if (Dtils.isNotBlank(searchText)) {
			// A search starting with "#" is a row jump, so it never filters out entries by text.
			if (!searchText.startsWith("#") && !entry.getSearchKey().contains(searchText)) {
				return false;
			}
		}

		// An entry passes when its lowercased type name contains any include token, so a short
		// token can match several types.
		if (!includeTypes.isEmpty()) {
			boolean contains = false;
			for (String include : includeTypes) {
				if (entry.getEventType().name().toLowerCase().contains(include)) {
					contains = true;
					break;
				}
			}
			if (!contains) {
				return false;
			}
		}

		// Exclusion is checked after inclusion, so a type matching both lists is hidden.
		if (!excludeTypes.isEmpty()) {
			for (String exclude : excludeTypes) {
				if (entry.getEventType().name().toLowerCase().contains(exclude)) {
					return false;
				}
			}
		}

		return true;
	}

	@Override
	protected void checkSubclass() {

	}

	/**
	 * Reapplies the current filters to the content; createTable calls it once to fill the table
	 * initially.
	 */
	public void refresh() {
		System.out.println("Refreshing logs");
        applyFilters();
	}
}
