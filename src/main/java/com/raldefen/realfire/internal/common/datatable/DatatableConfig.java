/*
 * Builds the settings for one datatable through chained setters, each returning this config.
 * Columns are created by the add*Column methods, which bind every DataTableColumn to this config
 * and append it to an ordered list. That list is also reachable by a label map that is built
 * lazily. DatatableModel reads the row filter, hierarchy flags, item label and message sink from
 * here when it filters rows and reports counts. Order matters in three places: setName replaces
 * the context-menu handler, resizeColumns is copied into each column only as it is added, and the
 * label map is built from the columns present at the first getColumn call.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.UIResources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class DatatableConfig<T> {
	private Consumer<MenuBuilder> selectionHandler;
	private String name;
	private SalesforceConnection connection;
	private List<DataTableColumn<T>> columns = new ArrayList<>();
	private Map<String, DataTableColumn<T>> columnMap;
	private Consumer<List<T>> rowsListener;
	private Consumer<List<T>> afterRowsListener;
	private TreeNodeAccessor<T> rowLoader;
	private Function<T, String> rowLabeler;
	private Consumer<MenuBuilder> actionHandler;
	private boolean resizable=true, filterable;

	private boolean selectable;
	private boolean hierarchical, expandChildren;

	private boolean defaultVisible = true;
	
	private boolean autoSize = false;
	private String label;
	private boolean readOnly;
	
	/**
	 * setName overwrites this with a SortRequestHandler for this config, so set a custom handler
	 * only after the name has been set.
	 */
	private Consumer<SortRequest<T>> contextMenuHandler;

	private Function<T, String> headerTooltip;
	private Function<T, String> tooltipProvider;
	private Function<T, Color> backgroundColor;
	/**
	 * Checks errored, then deleted, then new, so a record that is both errored and deleted gets
	 * the error colour. Rows that are not a CrudStatusProvider, or that have none of these states,
	 * get null.
	 */
	private Function<T, Color> statusColor = (T rec) ->  {
		if(rec instanceof CrudStatusProvider) {
			CrudStatusProvider i = (CrudStatusProvider)rec;
			if(i.isErrored()) return UIResources.getColorError();
			if(i.isDeleted()) return UIResources.getColorWarning();
			if(i.isNew()) return UIResources.getColorNew();
		}
		return null;
	};
	private Function<T, Color> foregroundColor;
	private boolean zebraRows;
	private int maxRows = 100000;
	private int rowHeight = 20;
	private DatagridConfig sizing = new DatagridConfig();
	private Consumer<String> messageSink;
	private Predicate<T> rowFilter;
	/**
	 * Default item label, used by getEmptyMessage and by the status text that DatatableModel
	 * builds, which gives for example "No records to show".
	 */
	private String itemLabel = "Records";
	private String fieldLabel = "Fields";
	private boolean headerVisible;
	private String emptyText; // text to show when empty
	private boolean wrapText = false;
	private boolean sortEnabled = true;
	private boolean editable = true;
	private List<String> hiddenFields = new ArrayList<String>();
	private Function<T, List<String>> columnNamesProvider;
	private List<DatatableFilter> filters = new ArrayList<>();
	
	/**
	 * Read only at the moment a column is added: addColumnFull copies it into the new column
	 * through setEnabled. Changing it later leaves columns that already exist as they were.
	 */
	private boolean resizeColumns=true;
	private boolean locked;
	
	private DataTableDropValidator<T> selectionModel;
	private Function<T, Boolean> enabledRule;
	private BiFunction<T, Boolean, Boolean> selectionPredicate;
	
	/**
	 * Each call also builds a new SortRequestHandler around this config, which replaces any
	 * context-menu handler set earlier.
	 */
	public DatatableConfig<T> setName(String name) {
		this.name = name;
		this.contextMenuHandler = new SortRequestHandler<>(this);
		return this;
	}
	
	public DataTableColumn<T> addColumn(String label, ColumnType type, int width, Function<T, Object> valueProvider) {
		// Only text columns are frozen here. A number column added this way is not frozen, whereas
		// addNumberColumn always freezes its column.
		return addColumnFull(label, type, width, type == ColumnType.text,valueProvider, null, null, null);
	}

	public DataTableColumn<T> addColumnWithImage(String label, ColumnType type, int width, 
			Function<T, Object> valueProvider, Function<T, Image> imageProvider) {
		return addColumnFull(label, type, width, type == ColumnType.text,valueProvider, imageProvider, null, null);
	}

	public DataTableColumn<T> addTextColumn(String label, int width, Function<T, Object> valueProvider) {
		return addColumnFull(label, ColumnType.text, width, true, valueProvider, null, null, null);
	}

	public DataTableColumn<T> addTextColumnWithImage(String label, int width, Function<T, Object> valueProvider, Function<T, Image> imageProvider) {
		return addColumnFull(label, ColumnType.text, width, true, valueProvider, imageProvider, null, null);
	}

	/**
	 * This helper and the typed helpers after it pass frozen as true whatever the column type.
	 */
	public DataTableColumn<T> addBooleanColumn(String label, int width, Function<T, Object> valueProvider) {
		return addColumnFull(label, ColumnType.boolean_, width, true, valueProvider, null, null, null);
	}
	public DataTableColumn<T> addNumberColumn(String label, int width, Function<T, Object> valueProvider) {
		return addColumnFull(label, ColumnType.number, width, true, valueProvider, null, null, null);
	}
	public DataTableColumn<T> addDatetimeColumn(String label, int width, Function<T, Object> valueProvider) {
		return addColumnFull(label, ColumnType.datetime, width, true, valueProvider, null, null, null);
	}
	public DataTableColumn<T> addDateColumn(String label, int width, Function<T, Object> valueProvider) {
		return addColumnFull(label, ColumnType.date, width, true, valueProvider, null, null, null);
	}

	public DataTableColumn<T> addColumnFull(String label, ColumnType type, int width, boolean frozen, 
			Function<T, Object> valueProvider, 
			Function<T, Image> imageProvider, 
			Function<T, String> textProvider, 
			String summary) {
		// The column receives this config together with all the providers. Null image or text
		// providers and a null summary are passed on as given.
		DataTableColumn<T> col = new DataTableColumn<>(this, label, type, width, frozen, valueProvider, imageProvider, 
				textProvider, summary);
		
		col.setEnabled(this.resizeColumns);
		// Appending does not clear columnMap. Columns added after the first getColumn lookup
		// therefore stay out of that lookup until setColumns resets the map.
		columns.add(col);
		return col;
	}
	

	
	public DatatableConfig<T> setRowsListener(Consumer<List<T>> rowsListener) {
		this.rowsListener = rowsListener;
		return this;
	}
	
	public DatatableConfig<T> setActionHandler(Consumer<MenuBuilder> actionHandler) {
		this.actionHandler = actionHandler;
		return this;
	}

	// Other names under which callers reach the members of this class.

	public DatatableConfig<T> setId(String id) {
		// Because this goes through setName, setting an id also replaces the context-menu handler.
		return setName(id);
	}

	public DatatableConfig<T> setStatusListener(Consumer<String> statusListener) {
		// The sink receives the status and empty-message texts that DatatableModel.updateStatus
		// produces. While it is null, no status is computed.
		return setMessageSink(statusListener);
	}

	public DatatableConfig<T> setMenuListener(Consumer<MenuBuilder> menuListener) {
		return setActionHandler(menuListener);
	}

	public DatatableConfig<T> setOpenListener(Consumer<List<T>> openListener) {
		return setRowsListener(openListener);
	}

	public DatatableConfig<T> setTitle(String title) {
		// Sets the item label, not the label field, so it changes the status text and the default
		// empty message.
		return setItemLabel(title);
	}

	public DataTableColumn<T> addColumn(String label, ColumnType type, int width, Function<T, Object> valueProvider,
			Function<T, Image> imageProvider) {
		return addColumnWithImage(label, type, width, valueProvider, imageProvider);
	}


	public String getName() {
		return name;
	}

	public List<DataTableColumn<T>> getColumns() {
		// Returns the live list. Columns added to it directly bypass addColumnFull, so they skip
		// the resizeColumns copy.
		return columns;
	}
	
	public Consumer<MenuBuilder> getActionHandler() {
		return actionHandler;
	}

	public Consumer<List<T>> getRowsListener() {
		return rowsListener;
	}

	public DatatableConfig<T> setAfterRowsListener(Consumer<List<T>> afterRowsListener) {
		this.afterRowsListener = afterRowsListener;
		return this;
	}

	public Consumer<List<T>> getAfterRowsListener() {
		return afterRowsListener;
	}

	public boolean isResizable() {
		return resizable;
	}

	public DatatableConfig<T> setResizable(boolean resizable) {
		this.resizable = resizable;
		return this;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public DatatableConfig<T> setSelectable(boolean selectable) {
		this.selectable = selectable;
		return this;
	}

	public boolean isHierarchical() {
		return hierarchical;
	}

	public DatatableConfig<T> setHierarchical(boolean hierarchical) {
		this.hierarchical = hierarchical;
		return this;
	}

	public boolean isFilterable() {
		return filterable;
	}

	public DatatableConfig<T> setFilterable(boolean filterable) {
		this.filterable = filterable;
		return this;
	}

	public boolean isExpandChildren() {
		return expandChildren;
	}

	public DatatableConfig<T> setExpandChildren(boolean expandChildren) {
		this.expandChildren = expandChildren;
		return this;
	}

	public String getLabel() {
		return label;
	}


	public boolean isAutoSize() {
		return autoSize;
	}

	public DatatableConfig<T> setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
		return this;
	}


	public Consumer<SortRequest<T>> getContextMenuHandler() {
		return contextMenuHandler;
	}

	public DatatableConfig<T> setContextMenuHandler(Consumer<SortRequest<T>> contextMenuHandler) {
		this.contextMenuHandler = contextMenuHandler;
		return this;
	}

	public Function<T, Color> getBackgroundColor() {
		return backgroundColor;
	}

	public DatatableConfig<T> setBackgroundColor(Function<T, Color> rowBackgroundProvider) {
		this.backgroundColor = rowBackgroundProvider;
		return this;
	}

	public Function<T, Color> getForegroundColor() {
		return foregroundColor;
	}


	public DatatableConfig<T> setZebraRows(boolean zebraRows) {
		this.zebraRows = zebraRows;
		return this;
	}

	public int getRowHeight() {
		return rowHeight;
	}
	
	public DatagridConfig getSizing() {
		return sizing;
	}

	public Consumer<String> getMessageSink() {
		return messageSink;
	}

	public DatatableConfig<T> setMessageSink(Consumer<String> messageSink) {
		this.messageSink = messageSink;
		return this;
	}

	/**
	 * DatatableModel applies this before the table filter and the search. Null means no row is
	 * dropped at this stage.
	 */
	public Predicate<T> getRowFilter() {
		return rowFilter;
	}

	public String getItemLabel() {
		return itemLabel;
	}

	/**
	 * This item label is used in the status message to show as
	 * label of the item
	 */
	public DatatableConfig<T> setItemLabel(String itemLabel) {
		this.itemLabel = itemLabel;
		return this;
	}

	public boolean isHeaderVisible() {
		return headerVisible;
	}

	public DatatableConfig<T> setHeaderVisible(boolean headerVisible) {
		this.headerVisible = headerVisible;
		return this;
	}
	
	public Function<T, String> getRowLabeler() {
		return rowLabeler;
	}

	public DatatableConfig<T> setRowLabeler(Function<T, String> rowLabeler) {
		this.rowLabeler = rowLabeler;
		return this;
	}

	public String getEmptyMessage() {
		// Uses emptyText unless it is blank; otherwise it builds a message from the lowercased
		// item label. For example, after setTitle("Accounts") it reads "No accounts to show".
		return Dtils.firstNotBlank(emptyText, 
				"No " + getItemLabel().toLowerCase() + " to show");
	}

	public DatatableConfig<T> setEmptyMessage(String emptyMessage) {
		this.emptyText = emptyMessage;
		return this;
	}
	
	public boolean isWrapText() {
		return wrapText;
	}

	public DatatableConfig<T> setWrapText(boolean wrapText) {
		this.wrapText = wrapText;
		return this;
	}

	public boolean isSortEnabled() {
		return sortEnabled;
	}

	public DatatableConfig<T> setSortEnabled(boolean sortEnabled) {
		this.sortEnabled = sortEnabled;
		return this;
	}

	public DataTableColumn<T> getColumn(String label) {
		// Goes through the lazily built label map, so a label that no column has gives null.
		return getColumnMap().get(label);
	}

	public DataTableColumn<T> getColumnAt(int index) {
		// Indexes the columns list in the order the columns were added. An out-of-range index
		// throws IndexOutOfBoundsException.
		return this.columns.get(index);
	}

	private Map<String, DataTableColumn<T>> getColumnMap() {
		// Built on first use from each column's UI label. A later column with the same label
		// replaces the earlier one in the map.
		if(columnMap==null) {
			// The map comes from Dtils.newMapIgnoreCase, and getColumn looks up labels through it.
			columnMap = Dtils.newMapIgnoreCase();
			for(DataTableColumn<T> col : columns) {
				columnMap.put(col.getUILabel(), col);
			}
		}
		return columnMap;
	}

	public boolean isEditable() {
		return editable;
	}

	public DatatableConfig<T> setEditable(boolean editable) {
		this.editable = editable;
		return this;
	}

	public Function<T, List<String>> getColumnNamesProvider() {
		return columnNamesProvider;
	}

	public DatatableConfig<T> setColumnNamesProvider(Function<T, List<String>> columnNamesProvider) {
		this.columnNamesProvider = columnNamesProvider;
		return this;
	}

	public List<DatatableFilter> getFilters() {
		return filters;
	}

	public DatatableConfig<T> setFilters(List<DatatableFilter> filters) {
		this.filters = filters;
		return this;
	}

	public DatatableConfig<T> setColumns(List<DataTableColumn<T>> columns) {
		this.columns = columns;
		// Dropping the cached map makes the next getColumn call rebuild it from the new list.
		this.columnMap = null;
		return this;
	}

	public DatatableConfig<T> setResizeColumns(boolean resizeColumns) {
		this.resizeColumns = resizeColumns;
		return this;
	}

	public boolean isLocked() {
		return locked;
	}

	public DatatableConfig<T> setLocked(boolean locked) {
		this.locked = locked;
		return this;
	}

	public TreeNodeAccessor<T> getChildrenProvider() {
		return rowLoader;
	}

	public Function<T, Color> getStatusColor() {
		return statusColor;
	}

	public DataTableDropValidator<T> getSelectionModel() {
		return this.selectionModel;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	public DatatableConfig<T> setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public Consumer<MenuBuilder> getSelectionHandler() {
		return this.selectionHandler;
	}

	public DatatableConfig<T> setSelectionHandler(Consumer<MenuBuilder> selectionHandler) {
		this.selectionHandler = selectionHandler;
		return this;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}

	public DatatableConfig<T> setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public Function<T, Boolean> getEnabledRule() {
		return enabledRule;
	}

	public DatatableConfig<T> setEnabledRule(Function<T, Boolean> enabledRule) {
		this.enabledRule = enabledRule;
		return this;
	}

	public BiFunction<T, Boolean, Boolean> getSelectionPredicate() {
		return selectionPredicate;
	}

	public DatatableConfig<T> setSelectionPredicate(BiFunction<T, Boolean, Boolean> selectionPredicate) {
		this.selectionPredicate = selectionPredicate;
		return this;
	}

	public Function<T, String> getHeaderTooltip() {
		return this.headerTooltip;
	}

	public Function<T, String> getCellTooltip() {
		return this.tooltipProvider;
	}

	public boolean isDefaultVisible() {
		return this.defaultVisible;
	}

}
