/*
 * Keeps the full row list and a derived visible list for one table. applyFilters rebuilds the
 * visible list from all rows by running, in turn, the config's row filter, the table-specific
 * filter and the search query. It then calls updateStatus, which sends a count message to the
 * config's message sink. sortByColumn reorders the visible list in place using comparators cached
 * per column label. formatValue turns cell values into display text, and that text also drives
 * search matching and tooltips. Call setRows first; search and setDatatableFilter then refilter,
 * while exclude and setBlankBooleans only store their setting.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.SearchQuery;
import com.raldefen.realfire.internal.common.datatable.filter.FilterMatcher;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.table.SortState;
import com.raldefen.realfire.internal.connection.ConnectionActions;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.nebula.widgets.nattable.sort.SortDirectionEnum;
import org.eclipse.swt.graphics.Image;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the rows, search, filter and sort state of a datatable
 */
public class DatatableModel<T> {
	
	private static final Logger logger = LoggerFactory.getLogger(DatatableModel.class);

	/**
	 * DecimalFormat uses the default locale's symbols. In an English locale, 1234.5 becomes
	 * 1,234.50 here, and integerFormat turns 1234 into 1,234.
	 */
	private NumberFormat numberFormat = new DecimalFormat("###,##0.00");
	private NumberFormat integerFormat = new DecimalFormat("###,##0");

	private DatatableConfig<T> config = new DatatableConfig<>();
	private FilterMatcher<T> filterEvaluator;

	/**
	 * Main list of all the rows
	 */
	private List<T> allRows = new ArrayList<>();
	/**
	 * The rows that are currently visible after search
	 */
	private List<T> visibleRows = new ArrayList<>();
	
	/**
	 * Holds at most one entry, because sortByColumn clears the list before adding the new state.
	 */
	private List<SortState> sortStates = new ArrayList<>();
	/**
	 * Keyed by column UI label, so columns that share a label also share the first comparator
	 * built for that label.
	 */
	private Map<String, Comparator<T>> comparators = new HashMap<>();
	
	/**
	 * The search query
	 */
	private SearchQuery searchFilter = new SearchQuery(true);
	/**
	 * Filter applied by passesExclude
	 */
	private SearchQuery excludeFilter = new SearchQuery(false);
	
	
	/**
	 * Snapshot taken in the constructor. Only the non-boolean columns present at that time are
	 * searched.
	 */
	private List<DataTableColumn<T>> filterColumns;
	
	/**
	 * Only updateStatus writes these counts, and only when a message sink is set and rows exist.
	 * isFiltered compares them.
	 */
	private int totalCount=0;
	private int visibleCount=0;

	// when set, boolean values are formatted as blanks
	private boolean blankBooleans;
	
	/**
	 * Table specific filter 
	 */
	private DatatableFilter datatableFilter;
	
	public DatatableModel(DatatableConfig<T> config) {
		this.config = config;
		this.filterEvaluator = new FilterMatcher<>(config);
		filterColumns = config.getColumns().stream().filter(p->p.getType() != ColumnType.boolean_)
				.collect(Collectors.toList());
	}

	public DatatableModel<T> setRows(List<T> rows) {
		// Both fields now point to the same list, so a later sortByColumn reorders the caller's
		// list. An active search or table filter is not reapplied until applyFilters runs.
		this.allRows = rows;
		this.visibleRows = rows;
		updateStatus();
		return this;
	}

	public List<SortState> getSortStates() {
		return sortStates;
	}
	
	public void sortByColumn(int columnIdx, SortDirectionEnum dir, boolean accumulate) {
		DataTableColumn<T> col = config.getColumns().get(columnIdx);
		// DESC reverses the cached ascending comparator, so blank values then sort last instead of
		// first.
		Comparator<T> cmp = dir == SortDirectionEnum.ASC ? getComparator(col) : getComparator(col).reversed();
		// Sorts in place. applyFilters rebuilds visibleRows in allRows order, so this order is
		// lost after a new search or filter.
		visibleRows.sort(cmp);
		sortStates.clear();
		sortStates.add(new SortState(columnIdx, dir));
	}

	
	/**
	 * get the image for the column for a given row
	 */
	public Image getImage(DataTableColumn<T> col, T rec) {
		if(col.getType() == ColumnType.boolean_) {
			Boolean val = TypeUtils.toBoolean(col.getValueProvider().apply(rec));
			return val == true ? UIResources.getImage("checkbox_checked.png"):
				UIResources.getImage("checkbox_unchecked.png") ;
		}
		if(col.getImageProvider() == null) {
			return null;
		}
		// A failing image provider is reported on stderr, and the cell gets no image instead of
		// the exception propagating.
		try {
			return col.getImageProvider().apply(rec);
		} catch (Exception e) {
			System.err.println("Exception while getting Column image for "+ col.getHeaderText() +" " + e.toString());
			return null;
		}
	}
	
	
	/**
	 * Comparator on the column's values, cached by column label
	 */
	public Comparator<T> getComparator(DataTableColumn<T> col) {
		// A comparator is built once per label and then reused for both sort directions.
		if(comparators.containsKey(col.getUILabel())) {
			return comparators.get(col.getUILabel());
		}
		Comparator<T> cmp = (item1, item2) -> {
			try {
				Object val1 = col.getValueProvider().apply(item1);
				Object val2 = col.getValueProvider().apply(item2);
				
				if(val1 == null && val2 == null) return 0;
				
				// Blank values sort before non-blank ones. In ascending order, "" comes before "b"
				// because a blank val1 returns -1.
				if(Dtils.isBlank(TypeUtils.toString(val1)) && Dtils.isBlank(TypeUtils.toString(val2))) return 0;
				if(Dtils.isBlank(TypeUtils.toString(val1))) return -1;
				if(Dtils.isBlank(TypeUtils.toString(val2))) return 1;
				
				// date, and any type not listed, falls to the default and compares equal.
				// List.sort is stable, so those rows keep their current order.
				switch(col.getType()) {
					case boolean_:
						return TypeUtils.toBoolean(val1).compareTo(TypeUtils.toBoolean(val2));
					case number:
					case percent:
					case integer:
						return TypeUtils.toDouble(val1).compareTo(TypeUtils.toDouble(val2));
					case text:
						return TypeUtils.toString(val1).compareToIgnoreCase(TypeUtils.toString(val2));
					case datetime:
						return TypeUtils.toDateTime(val1).compareTo(TypeUtils.toDateTime(val2));
					default:
						return 0;
				}

			} catch(Exception e) {
				e.printStackTrace();
			}
			return 0;
		};

		comparators.put(col.getUILabel(), cmp);
		return cmp;
	}
	

	public T getRow(int index) {
		// The index refers to the visible list, after filtering and sorting, not to allRows.
		return visibleRows.get(index);
	}

	public DatatableModel<T> search(String query) {
		searchFilter.setQuery(query);
		applyFilters();
		return this;
	}

	public DatatableModel<T> exclude(String query) {
		// Only stores the query. It does not refilter rows, and only passesExclude reads it.
		excludeFilter.setQuery(query);
		return this;
	}

	public void applyFilters() {
		// Filters run in order: the config's row filter, then the table filter, then the search
		// query.
		Stream<T> rowStream = allRows.stream();
		if(config.getRowFilter()!=null) {
			rowStream = rowStream.filter(config.getRowFilter());
		}
		if(datatableFilter != null) {
			rowStream = rowStream.filter(p -> filterEvaluator.matches(datatableFilter, p));
		}
		
		// With no search, only the first two filters apply.
		if(searchFilter.isEmpty()) {
			this.visibleRows = rowStream.collect(Collectors.toList());
		}
		else {
			if(config.isHierarchical()) {  // rows shown with children
				// The stream is ignored here. collectVisibleRows applies the same three checks,
				// and only to top-level rows.
				this.visibleRows = collectVisibleRows(); 
			}
			else 
				this.visibleRows = rowStream
						.filter(this::matchesFilters)
						.collect(Collectors.toList());
		}
		// Status is pushed after every rebuild so the count message matches the new list.
		updateStatus();
	}


	private List<T> collectVisibleRows() {
		// Assigns the field directly as well as returning it, so the assignment in applyFilters
		// stores this same list.
		this.visibleRows = new ArrayList<>();
		for (T item : this.allRows) {
			if ((config.getRowFilter() == null || config.getRowFilter().test(item))
					&& (datatableFilter == null || filterEvaluator.matches(datatableFilter, item))
					&& matchesRow(item)) {
				visibleRows.add(item);
			}
		}
		return visibleRows;
	}

	private boolean matchesRow(T item) {
		// Check if the filter matches the current row
		if (matchesFilters(item)) {
			return true;
		}

		return false;
	}

	private boolean matchesFilters(T item) {
		// a row matches when any non-boolean column matches the search
		if(searchFilter.isEmpty()) return true;
		for (DataTableColumn<T> column : filterColumns) {
			if (matchesColumn(column, item)) {
				return true; 
			}
		}

		return false;
	}

	public boolean matchesColumn(DataTableColumn<T> col, T item) {
		// The sort provider's value wins. Otherwise the formatted text is searched, so in an
		// English locale a number 1234.5 is matched as "1,234.50". String.valueOf turns a null
		// sort value into "null".
		Object value = col.getSortProvider() != null ? col.getSortProvider().apply(item) : formatValue(col,item);
		return searchFilter.matches(String.valueOf(value));
	}

	public boolean passesExclude(String item) {
		// Returns false only when an exclude query is set and the item does not match it.
		if (excludeFilter.isEmpty()) {
			return true;
		}
		else if (excludeFilter.matches(item))
			return true;

		return false;
	}

	public String getSearchText() {
		return searchFilter.getQuery();
	}
	
	public boolean isSearchEmpty() {
		return searchFilter.isEmpty();
	}
	
	public boolean isFiltered() {
		// Compares the counts from the last updateStatus run, so it reports false while no message
		// sink has been set, because both counts stay 0.
		if (this.visibleCount != this.totalCount) 
			return true;
		
		return false;
	}
	
	public void updateStatus() {
		if(config.getMessageSink()==null) {
			return;
		}

		// With no rows, only the empty message is sent and the counts keep their previous values.
		if(allRows.isEmpty()) {
			config.getMessageSink().accept(config.getEmptyMessage());
			return;
		}

		String msg;
		// Hierarchical counts include descendants through countAll and countVisible; flat counts
		// are simply the list sizes.
		if(config.isHierarchical()) {
			totalCount=0;
			for (T t : allRows) {
				totalCount += countAll(t);
			}
			visibleCount=0;
			for (T t : visibleRows) {
				visibleCount += countVisible(t);
			}
		} else {
			totalCount = this.allRows.size();
			visibleCount = visibleRows.size();
		}

		// For example, 12 of 50 rows visible gives "Showing 12 of 50" followed by the item label;
		// with nothing hidden only the total is shown.
		if(isFiltered()) {
			msg= "Showing " +UiUtils.formatLong(visibleCount) + " of " + UiUtils.formatLong(totalCount) + " " + config.getItemLabel();
		} else {
			msg = "Showing " +UiUtils.formatLong(totalCount) + " " + config.getItemLabel();
		}
		
		if(datatableFilter != null) {
			msg += " (Filter: " + datatableFilter.getName() + ")";
			
		}
		config.getMessageSink().accept(msg);
	}
	
	private int countVisible(T parent) {
		// Counts the node itself plus, when children are expanded, every descendant. A parent with
		// two children that each hold one child gives 5.
		int count=1;
		if(parent instanceof ChildrenProvider && config.isExpandChildren()) {
			// Uses getChildren2, so a children provider on the config takes precedence here;
			// countAll reads ChildrenProvider directly.
			List<?> children = getChildren2(parent);
			if(children != null) {
				for(Object item : children) {
					count += countVisible((T)item); 
				}
			} 
		}
		return count;
	}
	
	private int countAll(T parent) {
		int count=1;
		if(parent instanceof ChildrenProvider && config.isExpandChildren()) {
			List<T> children = ((ChildrenProvider<T>)parent).getChildren();
			if(children != null) {
				for(T item : children) {
					count += countAll(item); 
				}
			} 
		}
		return count;
	}
	
	public Object formatValue(DataTableColumn<T> col, T item) {
		Object valObj = col.getValueProvider().apply(item);
		try {
			// A UILabelProvider's label is used before any null, blank or type handling.
			if(valObj instanceof UILabelProvider) {
				return ((UILabelProvider)valObj).getUILabel();
			}
			// A null value shows the column's filter text if that is not blank, and an empty
			// string otherwise.
			if(valObj == null)
				return Dtils.firstNotBlank(col.getFilterText(), "");
	
			if(Dtils.isBlank(TypeUtils.toString(valObj))) {
				return "";
			}
	
			if(col.getType() == ColumnType.boolean_) {
				// blankBooleans hides every boolean value; otherwise the Boolean object itself is
				// returned.
				if (blankBooleans) {
					return "";
				} else {
					return valObj == null ? false : TypeUtils.toBoolean(valObj);
				}
			}
			else if(col.getType() == ColumnType.datetime) {
				return UiUtils.formatDatetime(TypeUtils.toDateTime(valObj));
			}
			else if(col.getType() == ColumnType.date) {
				return UiUtils.formatDate(TypeUtils.toDate(valObj));
			}
			else if(col.getType() == ColumnType.percent) {
				// The value is printed as given, not multiplied by 100, so 12.5 becomes "12.50%".
				return numberFormat.format(TypeUtils.toDouble(valObj)) + "%";
			}
			else if(col.getType() == ColumnType.number) {
				// Integer and Long values get the whole-number format; other numbers get two
				// decimals. For example, 3 gives "3" but 3.0 gives "3.00".
				if(valObj instanceof Integer || valObj instanceof Long)
					return integerFormat.format(TypeUtils.toLong(valObj));
				else
					return numberFormat.format(TypeUtils.toDouble(valObj));
			}
			else if(col.getType() == ColumnType.integer) {
				return integerFormat.format(TypeUtils.toLong(valObj));
			}
			else {
				// Text, and any other type, returns the raw object unchanged.
				return valObj;
			}
		}catch(Throwable e) {
			// Formatting errors are logged with the table and column names, and the raw value's
			// string form is shown instead.
			String msg = "Exception while formatting value " +valObj +" for column [" + config.getName() + "/" +col.getUILabel()+ "]" + e.toString(); 
			logger.warn(msg);
			return String.valueOf(valObj);
		}
	}

	public List<T> getVisibleRows() {
		return this.visibleRows;
	}

	public List<T> getRows() {
		return this.allRows;
	}

	public String getTooltip(DataTableColumn<T> col, T item) {
		// Priority order: CRUD error messages, then the column's text provider, then the config's
		// row labeler, then a record summary.
		if(item instanceof CrudStatusProvider) {
			String errorText = Dtils.toCsv(((CrudStatusProvider)item).getErrors());
			if(Dtils.isNotBlank(errorText)) {
				return errorText;
			}
		}
		
		if(col.getTextProvider()!=null) {
			return col.getTextProvider().apply(item);
		}

		if(config.getRowLabeler()!=null) {
			return config.getRowLabeler().apply(item);	
		}
		
		// The fallback passes the formatted cell text and the config's connection to
		// ConnectionActions.getRecordSummary.
		return ConnectionActions.getRecordSummary(config.getConnection(), TypeUtils.toString(formatValue(col, item)));
		
	}

	@SuppressWarnings("unchecked")
	public List<T> getChildren2(T item) {
		// A children provider on the config overrides a row's own ChildrenProvider.
		if(config.getChildrenProvider()!=null) 
			return config.getChildrenProvider().getChildren(item);
		if(item instanceof ChildrenProvider) {
			if (searchFilter.isEmpty()) { // search is empty
				return ((ChildrenProvider<T>)item).getChildren();
			} else {
				return ((ChildrenProvider<T>)item).getChildren();
			}
		}
		// Rows with neither source get a fresh empty list from this branch, not null.
		return new ArrayList<>();
	}
	
	public void setValue(DataTableColumn<T> col, T item, Object value) {
		// With no converter, the edit is dropped without error.
		if(col.getConverter()==null) {
			return;
		}
		Object convertedValue = value; 
		// Converts the incoming value to the column's type through TypeUtils before the converter
		// stores it on the row; any other type is stored as a string.
		if(col.getType() == ColumnType.integer) {
			convertedValue = TypeUtils.toLong(value);
		} else if(col.getType() == ColumnType.number || col.getType()==ColumnType.percent) {
			convertedValue = TypeUtils.toDouble(value);
		} else if(col.getType() == ColumnType.boolean_) {
			convertedValue = TypeUtils.toBoolean(value);
		} else if(col.getType() == ColumnType.date) {
			convertedValue = TypeUtils.toDate(value);
		} else if(col.getType() == ColumnType.datetime) {
			convertedValue = TypeUtils.toDateTime(value);
		} else {
			convertedValue = TypeUtils.toString(convertedValue);
		}
		
		col.getConverter().accept(item, convertedValue);
	}

	public String getDisplayText(DataTableColumn<T> col, T item) {
		// String.valueOf turns Boolean results into "true" or "false", and null results into
		// "null".
		return String.valueOf(formatValue(col, item));
	}

	public DatatableModel<T> setBlankBooleans(boolean blankBooleans) {
		// Takes effect on the next formatValue call; visible rows are not refiltered.
		this.blankBooleans = blankBooleans;
		return this;
	}

	public void setDatatableFilter(DatatableFilter filter) {
		// Null clears the table filter. In either case the rows are refiltered and the status is
		// updated.
		this.datatableFilter = filter;
		applyFilters();
	}

	public DatatableFilter getDatatableFilter() {
		return datatableFilter;
	}

	public boolean hasMatchingChildren(Object path) {
		// Non-hierarchical tables never report children. Otherwise a children provider decides
		// first, then the expanded child list.
		if(!config.isHierarchical()) return false;
		if(config.getChildrenProvider() != null) {
			return ((TreeNodeAccessor<T>)config.getChildrenProvider()).hasChildren((T) path);
		} else if(config.isExpandChildren()) {
			List<T> children = getChildren2((T)path);
			if(children != null && !children.isEmpty()) return true;
			return false;
		}
		// A hierarchical table with neither a provider nor expanded children reports children for
		// every row.
		return true;
	}
}
