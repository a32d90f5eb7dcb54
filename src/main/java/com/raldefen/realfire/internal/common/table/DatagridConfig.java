/*
 * Collects grid settings through chained setters that each return this, so that TablePanel can
 * read them when it builds the grid. The five source fields are stored loosely typed. The three
 * role getters scan them in a fixed order through firstOf, so one object given to any setter can
 * fill several roles. Sizes and flags have defaults, and the three maps start empty and are handed
 * to callers as they are.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.nebula.widgets.nattable.config.IEditableRule;
import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.painter.cell.ICellPainter;

/**
 * Settings a TablePanel is built from: the data sources of body, column header and row header, the
 * menu, sort model, styling and sizes.
 *
 * The grid's three sources are told apart by the interface each implements: the body is a
 * RowDataDefaults, the column header a ColumnDataDefaults and the row header a
 * DatagridDataProvider. Callers hand them over through setDataProvider, setTextProvider,
 * setColumnSource, setColumns or setRowHeaderProvider; each getter returns the first source given
 * that plays its part. Without a row header source the grid shows row numbers.
 */
public class DatagridConfig {

	private SalesforceConnection connection;

	/**
	 * These three fields accept any IDataProvider without a type check; whether an object counts
	 * as body, column header or row header is decided only when a getter runs.
	 */
	private IDataProvider dataProvider;
	private IDataProvider textProvider;
	private IDataProvider columnSource;
	private ColumnDataDefaults columns;
	private DatagridDataProvider rowHeaderProvider;

	private DatagridMenuPopulator menuPopulator;
	private DatagridSortModel sortModel;
	private StylingConfiguration cellStyler;
	private IEditableRule editableRule;

	private Runnable refreshAction;
	/**
	 * Both handlers may stay null; this class supplies no default.
	 */
	private Consumer<DatagridSelection> selectionHandler;
	private Consumer<DatagridSelection> rowSelectHandler;

	/** Height of the column header row. */
	private int columnWidth = 25;
	/**
	 * These values hold until set: rowHeight 20, defaultWidth 100, not read-only, resizable,
	 * auto-sized, and singleClickEdit off.
	 */
	private int rowHeight = 20;
	private int defaultWidth = 100;
	private boolean readOnly = false;
	private boolean resizable = true;
	private boolean autoSize = true;
	private boolean singleClickEdit = false;
	/**
	 * Never null, because setNullText turns null into an empty string, so readers can use it
	 * without a check.
	 */
	private String nullText = "";

	/**
	 * These mutable maps are returned by their getters as they are, so entries a caller adds
	 * through getPainters, getImageNames or getLabelNames change this config directly.
	 */
	private Map<String, ICellPainter> painters = new HashMap<>();
	private Map<String, String> imageNames = new HashMap<>();
	private Map<String, String> labelNames = new HashMap<>();

	public SalesforceConnection getConnection() {
		return connection;
	}

	public DatagridConfig setConnection(SalesforceConnection connection) {
		this.connection = connection;
		return this;
	}

	public DatagridConfig setDataProvider(IDataProvider dataProvider) {
		this.dataProvider = dataProvider;
		return this;
	}

	public DatagridConfig setTextProvider(IDataProvider textProvider) {
		this.textProvider = textProvider;
		return this;
	}

	public DatagridConfig setColumnSource(IDataProvider columnSource) {
		this.columnSource = columnSource;
		return this;
	}

	public DatagridConfig setColumns(ColumnDataDefaults columns) {
		this.columns = columns;
		return this;
	}

	public DatagridConfig setColumnHeaders(List<String> headers, List<Integer> widths) {
		// Wraps the lists in a ListDataProvider that also receives this config, replacing anything
		// given to setColumns. Because columns comes first in getColumnSource's order, it wins
		// over a column-header object passed to the other setters.
		return setColumns(new ListDataProvider(this, headers, widths));
	}

	public DatagridConfig setRowHeaderProvider(DatagridDataProvider rowHeaderProvider) {
		this.rowHeaderProvider = rowHeaderProvider;
		return this;
	}

	/**
	 * The body source.
	 */
	public RowDataDefaults getTextProvider() {
		// Searches textProvider, then dataProvider, then columnSource. For example, if
		// setDataProvider got a RowDataDefaults and setTextProvider got an object that is not one,
		// the data provider is returned. The columns field is never searched, so setColumns cannot
		// supply the body.
		return firstOf(RowDataDefaults.class, textProvider, dataProvider, columnSource);
	}

	/**
	 * The column header source.
	 */
	public ColumnDataDefaults getColumnSource() {
		// columns is searched first, so setColumns or setColumnHeaders wins. After that, an object
		// given to setColumnSource, setTextProvider or setDataProvider is used if it is a
		// ColumnDataDefaults.
		return firstOf(ColumnDataDefaults.class, columns, columnSource, textProvider, dataProvider);
	}

	/**
	 * The row header source, or null when the grid shows row numbers.
	 */
	public DatagridDataProvider getDataProvider() {
		// Takes setRowHeaderProvider's value first. Failing that, any other source that is a
		// DatagridDataProvider is used, so a body object that also implements that interface
		// becomes the row header too. The columns field is not searched.
		return firstOf(DatagridDataProvider.class, rowHeaderProvider, dataProvider, columnSource, textProvider);
	}

	/**
	 * Returns the first argument that is an instance of role, cast to it. Null arguments fail
	 * isInstance and are skipped, and null is returned when nothing matches, so callers must
	 * handle a missing role.
	 */
	private static <P> P firstOf(Class<P> role, Object... sources) {
		for (Object source : sources) {
			if (role.isInstance(source)) {
				return role.cast(source);
			}
		}
		return null;
	}

	public DatagridMenuPopulator getMenuPopulator() {
		return menuPopulator;
	}

	public DatagridConfig setMenuPopulator(DatagridMenuPopulator menuPopulator) {
		this.menuPopulator = menuPopulator;
		return this;
	}

	public DatagridSortModel getSortModel() {
		return sortModel;
	}

	public DatagridConfig setSortModel(DatagridSortModel sortModel) {
		this.sortModel = sortModel;
		return this;
	}

	public StylingConfiguration getCellStyler() {
		return cellStyler;
	}

	public DatagridConfig setCellStyler(StylingConfiguration cellStyler) {
		this.cellStyler = cellStyler;
		return this;
	}

	public IEditableRule getEditableRule() {
		return editableRule;
	}

	public DatagridConfig setEditableRule(IEditableRule editableRule) {
		this.editableRule = editableRule;
		return this;
	}

	public Runnable getRefreshAction() {
		return refreshAction;
	}

	public DatagridConfig setRefreshAction(Runnable refreshAction) {
		this.refreshAction = refreshAction;
		return this;
	}

	/**
	 * The action the grid runs from its key binding, the same one as setRefreshAction.
	 */
	public DatagridConfig setAction(Runnable action) {
		return setRefreshAction(action);
	}

	public Consumer<DatagridSelection> getSelectionHandler() {
		return selectionHandler;
	}

	public DatagridConfig setSelectionHandler(Consumer<DatagridSelection> selectionHandler) {
		this.selectionHandler = selectionHandler;
		return this;
	}

	public Consumer<DatagridSelection> getRowSelectHandler() {
		return rowSelectHandler;
	}

	public DatagridConfig setRowSelectHandler(Consumer<DatagridSelection> rowSelectHandler) {
		this.rowSelectHandler = rowSelectHandler;
		return this;
	}

	public int getColumnWidth() {
		return columnWidth;
	}

	public DatagridConfig setColumnWidth(int columnWidth) {
		this.columnWidth = columnWidth;
		return this;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public DatagridConfig setRowHeight(int rowHeight) {
		this.rowHeight = rowHeight;
		return this;
	}

	public int getDefaultWidth() {
		return defaultWidth;
	}

	public DatagridConfig setDefaultWidth(int defaultWidth) {
		this.defaultWidth = defaultWidth;
		return this;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public DatagridConfig setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public boolean isResizable() {
		return resizable;
	}

	public DatagridConfig setResizable(boolean resizable) {
		this.resizable = resizable;
		return this;
	}

	/**
	 * Same flag as setResizable, which gates cell editing.
	 */
	public DatagridConfig setEditable(boolean editable) {
		return setResizable(editable);
	}

	public boolean isAutoSize() {
		return autoSize;
	}

	public DatagridConfig setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
		return this;
	}

	public boolean isSingleClickEdit() {
		return singleClickEdit;
	}

	public DatagridConfig setSingleClickEdit(boolean singleClickEdit) {
		this.singleClickEdit = singleClickEdit;
		return this;
	}

	public String getNullText() {
		return nullText;
	}

	public DatagridConfig setNullText(String nullText) {
		// Storing "" instead of null keeps getNullText from ever returning null.
		this.nullText = nullText == null ? "" : nullText;
		return this;
	}

	public Map<String, ICellPainter> getPainters() {
		return painters;
	}

	public DatagridConfig setPainters(Map<String, ICellPainter> painters) {
		// A null map is replaced by a new empty one, so getPainters never returns null; a non-null
		// map is kept by reference and not copied.
		this.painters = painters == null ? new HashMap<>() : painters;
		return this;
	}

	/**
	 * Config label to the name of the image painted in cells carrying it.
	 */
	public Map<String, String> getImageNames() {
		return imageNames;
	}

	public DatagridConfig addImageName(String label, String imageName) {
		// Calling again with the same label replaces the earlier image name, as HashMap.put does.
		imageNames.put(label, imageName);
		return this;
	}

	/**
	 * Config label to the background colour of cells carrying it.
	 */
	public Map<String, String> getLabelNames() {
		return labelNames;
	}

	public DatagridConfig addStyle(String label, String color) {
		// The same replace-on-duplicate rule applies; the value stored in labelNames is a colour.
		labelNames.put(label, color);
		return this;
	}
}
