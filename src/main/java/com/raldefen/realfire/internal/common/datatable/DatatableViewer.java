/*
 * A generic tree-grid widget that shows rows of type T as described by a DatatableConfig, with
 * sorting, searching, named filters, editing, drag and drop, and copy or export through a context
 * menu. The constructor snapshots the configured columns, then builds the viewer, wires its
 * providers and listeners, and adds one column per definition. Rows live in a DatatableModel:
 * setItems, setFilterText and setFilter update that store, and refreshViewer then hands the
 * store's visible rows to the viewer as its input. The context menu is rebuilt every time it
 * opens, from the current selection and the cell under the last mouse press. resetColumns disposes
 * the whole viewer and rebuilds it from the snapshot.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.brsanthu.dataexporter.LineSeparatorType;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.CrudStatusProvider;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.FilterSettings;
import com.raldefen.realfire.internal.common.FilterableTree;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.columns.ScrollToColumnAction;
import com.raldefen.realfire.internal.common.columns.ScrollToRowAction;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.export.DataExportWriter;
import com.raldefen.realfire.internal.common.export.ExportAction;
import com.raldefen.realfire.internal.common.export.ExportFormat;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.PreservingTreeViewer;
import com.raldefen.realfire.internal.common.widgets.WildcardPatternFilter;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.action.OpenSalesforceIdAction;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerColumn;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTargetListener;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.ResourceManager;

/**
 * Extends the disposable composite and places every viewer it creates inside a child container, so
 * resetColumns can throw the viewer away and rebuild it without replacing this widget.
 */
public class DatatableViewer<T> extends DisposableComposite {

    /**
     * Configuration that drives every decision below; resetColumns also writes a restored column
     * list back into it.
     */
    DatatableConfig<T> model;
    /**
     * Set by createViewer to a checkbox tree, a filterable tree's viewer or a preserving tree,
     * depending on the configuration flags.
     */
    TreeViewer viewer;
    /**
     * Cached tree control of the viewer, replaced whenever initialize runs again.
     */
    private Tree tree;
    /**
     * Non-null only when the configuration is filterable; setCheckedItems depends on it.
     */
    private CheckboxTreeViewer checkboxViewer;
    /**
     * Assigned only when auto size is on, which is also when the tree gets the VIRTUAL style.
     */
    private DataTableLazyTreeContentProvider<T> treeContentProvider;
    /**
     * Holds all rows plus the search text and active filter, and yields the visible subset that is
     * pushed into the viewer.
     */
    private DatatableModel<T> dataStore;
    /**
     * Shared settings manager used to apply, store and remove saved column layouts keyed by this
     * table.
     */
    private DatatableSettingsManager mode = DatatableSettingsManager.instance;
    /**
     * Labels and widths of the columns as first configured, used by resetColumns to restore the
     * layout.
     */
    private List<TableColumnSetting> columnInfos;
    /**
     * Copy of the original column definitions, taken before any saved settings are applied, so
     * resetColumns can put them back.
     */
    private List<DataTableColumn<T>> columnDefs;
    private Composite container;
    /**
     * Order matters here: the column snapshot is taken before createColumns may apply saved
     * settings, and the container must exist before initialize, because createViewer parents the
     * tree on it.
     */
    public DatatableViewer(Composite parent, DatatableConfig<T> table) {
        super(parent);
        table.isHierarchical();
        this.model = table;
        dataStore = new DatatableModel(table);
        dataStore.setBlankBooleans(true);

        initColumns();

        container = new DisposableComposite(this);

        initialize();
    }

    /**
     * Records each column's UI label and width and copies the definition list itself; both are
     * later read only by resetColumns.
     */
    private void initColumns() {
        columnInfos = model.getColumns().stream().map(x -> new TableColumnSetting(x.getUILabel(), x.getWidth())).collect(Collectors.toList());
        this.columnDefs = Dtils.listOf(model.getColumns());
    }

    /**
     * Must run in this order: configureViewer reads the tree field that createViewer sets, and
     * columns are added only after content and label providers are in place. resetColumns calls
     * this again after disposing the old viewer.
     */
    private void initialize() {
        createViewer();
        configureViewer();
        createColumns();
    }

    /**
     * Builds the style from flags, e.g. wrap text off and auto size on gives FULL_SELECTION,
     * BORDER, MULTI and VIRTUAL; wrap text on leaves out MULTI, so only one row can be selected.
     */
    private void createViewer() {
        int style = SWT.FULL_SELECTION | SWT.BORDER;

        if (!model.isWrapText()) {
            style = style | SWT.MULTI;
        }

        if (model.isAutoSize()) {
            style = style | SWT.VIRTUAL;
        }

        if (model.isFilterable()) {
            checkboxViewer = new CheckboxTreeViewer(container, style);
            viewer = checkboxViewer;

            // The check state provider is set only when an enabled rule is configured; otherwise
            // checks are left to the viewer's own state.
            if (model.getEnabledRule() != null) {
                checkboxViewer.setCheckStateProvider(new ColumnCheckStateProvider(this));
            }

            if (model.getSelectionPredicate() != null) {
                // Lets the selection predicate veto a check or uncheck: a false result flips the
                // box back to its previous state. The predicate must return a non-null Boolean,
                // because the result is unboxed.
                checkboxViewer.addCheckStateListener(e -> {
                    Boolean applies = (Boolean) model.getSelectionPredicate().apply((T) e.getElement(), e.getChecked());

                    if (!applies) {
                        checkboxViewer.setChecked(e.getElement(), !e.getChecked());
                    }
                });
            }
        } else if (model.isResizable()) {
            // This branch is taken only when the configuration is resizable but not filterable;
            // the search text for each row comes from createSearchTextProvider.
            FilterableTree filterable = new FilterableTree(container, new FilterSettings(), style, createSearchTextProvider(), true);
            viewer = filterable.getViewer();
        } else {
            viewer = new PreservingTreeViewer(container, style);
        }

        ColumnViewerToolTipSupport.enableFor(viewer);

        // Read after the branches, so it works for whichever of the three viewers was created.
        tree = viewer.getTree();
        tree.setLayoutData(UiUtils.createFillGridData());
    }

    private void createColumns() {
        if (LicenseGuard.instance.isAdvancedCsvEnabled() && !SettingsService.INSTANCE.isIgnoreDialogSettings()) {
            mode.applyDefaultSettings(model);
        }

        if (model.isSelectable()) {
            addRowNumberColumn();
        }

        model.getColumns().forEach(this::addColumnDef);
    }

    /**
     * Called before the data columns are added, so the row number column is index 0. It has a
     * fixed 50 pixel start width and can't be moved.
     */
    private void addRowNumberColumn() {
        String text = "Row#";
        ColumnLabelProvider labelProvider = null;
        ViewerComparator comparator = null;

        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        TreeColumn gridColumn = column.getColumn();
        gridColumn.setText(text);
        gridColumn.setWidth(50);
        gridColumn.setMoveable(false);
        gridColumn.setResizable(true);

        column.setLabelProvider(new RowNumberLabelProvider(this));
    }

    /**
     * Hash lookup speeds up finding the tree items for a given element, as refreshItem and
     * updateItem do. Grid lines show only when there is more than one column, and the header shows
     * only when sorting is enabled.
     */
    private void configureViewer() {
        viewer.setUseHashlookup(true);

        if (model.getHeaderTooltip() != null) {
            viewer.setLabelProvider(new TextLabelProvider(this));
        }

        tree.setLinesVisible(model.getColumns().size() > 1);
        tree.setHeaderVisible(model.isSortEnabled());
        tree.setFont(UiUtils.getGridFont());

        // The lazy provider pairs with the VIRTUAL style set in createViewer; otherwise a plain
        // provider reads from the row store.
        if (model.isAutoSize()) {
            treeContentProvider = new DataTableLazyTreeContentProvider<>(model, viewer);
            viewer.setContentProvider(treeContentProvider);
        } else {
            viewer.setContentProvider(new DataTableTreeContentProvider<>(model, dataStore));
        }

        // The caller's action handler gets a MenuBuilder first; fillContextMenu adds the built-in
        // entries after it.
        attachContextMenu(manager -> {
            if (model.getActionHandler() != null) {
                model.getActionHandler().accept(new MenuBuilder(manager));
            }
        });

        // The rows listener is only called when something is selected, while the Enter key handler
        // below calls it even with an empty selection.
        tree.addMouseListener(UiUtils.createMouseAdapter(e -> {
            if (model.getRowsListener() != null && !getSelectedItems().isEmpty()) {
                model.getRowsListener().accept(getSelectedItems());
            }
        }));

        tree.addSelectionListener(UiUtils.createSelectionListener(e -> {
            notifySelectionChanged();
        }));

        tree.addKeyListener(UiUtils.createKeyListener(e -> {
            if (e.keyCode == SWT.CR) {
                if (model.getRowsListener() != null) {
                    model.getRowsListener().accept(getSelectedItems());
                }
            }
        }));

        // Drag and drop is enabled only when a selection model is configured. Each side gets its
        // own adapter instance, and only the table's own transfer type is accepted, for move or
        // copy.
        if (model.getSelectionModel() != null) {
            DragSourceListener dragListener = new DataTableDragDropAdapter<T>(model, this);
            DropTargetListener dropListener = new DataTableDragDropAdapter<T>(model, this);
            int dndOperations = DND.DROP_MOVE | DND.DROP_COPY;
            Transfer[] transferTypes = new Transfer[] { DatatableTransfer.INSTANCE };

            viewer.addDragSupport(dndOperations, transferTypes, dragListener);
            viewer.addDropSupport(dndOperations, transferTypes, dropListener);
        }
    }

    /**
     * When a connection exists and the preview view is on, the text of every selected tree item is
     * joined with spaces and sent as a record preview event; blank text fires nothing. The
     * after-rows listener always gets the selected elements.
     */
    private void notifySelectionChanged() {
        List<T> rows = getSelectedItems();

        if(model.getConnection() != null && RecordPreviewView.isEnabled()) {
            String selectedText = Arrays.asList(viewer.getTree().getSelection()).stream()
                .map(x -> Dtils.emptyIfNull(rowText(x))).collect(Collectors.joining(" "));

            if(!Dtils.isBlank(selectedText)) {
                EventService.instance.fire(EventType.RecordPreview_Show, new RecordPreviewRequest(model.getConnection(), selectedText));
            }
        }

        if (model.getAfterRowsListener() != null) {
            model.getAfterRowsListener().accept(rows);
        }
    }

    /**
     * Each cell is prefixed with a space, so cells "a" and "b" give " a b". The loop covers every
     * tree column, including the row number column when present.
     */
    private String rowText(TreeItem item) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < viewer.getTree().getColumnCount(); i++) {
            sb.append(" ").append(item.getText(i));
        }

        return sb.toString();
    }

    /**
     * Every data column starts with sort order 0. Foreground colors fall back from the column
     * provider to the table color, and background colors go from the column provider through the
     * table background and status colors to the row color provider.
     */
    private void addColumnDef(DataTableColumn<T> col) {
        int sortOrder = 0;

        addColumn(col, col.getUILabel(), col.getWidth(), sortOrder,
            createCellLabelProvider(col, row -> dataStore.getDisplayText(col, row), row -> dataStore.getImage(col, row),
                new ChainedColorProvider(col.getForegroundProvider(), model.getForegroundColor(), null, null),
                new ChainedColorProvider(col.getBackgroundProvider(), model.getBackgroundColor(), model.getStatusColor(),
                    createRowColorProvider(col))),
            dataStore.getComparator(col));
    }

    /**
     * Returns null for columns that are neither enabled nor summary, so those get no update
     * highlight. Otherwise a row is tinted only when it implements CrudStatusProvider and reports
     * this column's header text as updated.
     */
    private Function<T, Color> createRowColorProvider(DataTableColumn<T> col) {
        if (col.isEnabled() || col.isSummary()) {
            return row -> {
                if (row instanceof CrudStatusProvider && ((CrudStatusProvider) row)
                    .isUpdated(col.getHeaderText())) {
                    return UIResources.getColorUpdated();
                }

                return null;
            };
        }

        return null;
    }

    private ColumnLabelProvider createCellLabelProvider(DataTableColumn<T> col,
                                                        Function<T, Object> getText,
                                                        Function<T, Image> getImage,
                                                        Function<T, Color> getForeground,
                                                        Function<T, Color> getBackground) {
        return new CellLabelProvider(this, getText, getImage, getForeground, getBackground, col);
    }

    /**
     * Creates the tree column, sets its alignment from the definition, with left as the default,
     * and attaches the label provider, a sorter and a resize listener. It returns the viewer
     * column so callers can adjust it further.
     */
    public ViewerColumn addColumn(final DataTableColumn<T> def,
                                  String headerText,
                                  int width,
                                  int sortOrder,
                                  ColumnLabelProvider labelProvider,
                                  Comparator<T> comparator) {
        TreeViewerColumn column = new TreeViewerColumn(viewer, SWT.NONE);
        Item gridColumn = column.getColumn();

        gridColumn.setText(headerText);
        if (gridColumn instanceof TreeColumn) {
            TreeColumn item = (TreeColumn)gridColumn;
            item.setWidth(width);
            item.setMoveable(true);
            item.setResizable(true);

            switch (def.getAlignment()) {
                case center:
                    item.setAlignment(SWT.CENTER);
                    break;

                case right:
                    item.setAlignment(SWT.RIGHT);
                    break;

                default: // left
                    item.setAlignment(SWT.LEFT);
            }
        } else {
            TableColumn item = (TableColumn) gridColumn;
            item.setWidth(width);
            item.setMoveable(true);
            item.setResizable(true);
        }

        column.setLabelProvider(labelProvider);

        // The sorter sorts the store's visible rows with the given comparator; after a sort,
        // resetData reloads the viewer so the new order appears.
        ColumnSorter<T> columnSorter = new ColumnSorter<T>(viewer, labelProvider, gridColumn, sortOrder, comparator);
        columnSorter.setItemsSupplier(() -> dataStore.getVisibleRows());
        columnSorter.setTable(model);
        columnSorter.setOnSorted(() -> {
            this.resetData();
        });

        // Width changes are reported through TreeResizeListener, which gets this widget.
        column.getColumn().addControlListener(new TreeResizeListener(this));

        // Editing is attached only when the column is enabled and the header is visible. A missing
        // converter is treated as a configuration error and stops column creation with a
        // BusinessException; a missing sort key provider falls back to the value provider.
        if ((def.isEnabled()) && model.isHeaderVisible()) {
            if (def.getConverter() == null) {
                throw new BusinessException("Editing is enabled for column " + def.getUILabel() + " but editor value setter is null");
            }

            if (def.getSortKeyProvider() == null) {
                def.setSortKeyProvider(def.getValueProvider());
            }

            column.setEditingSupport(createEditingSupport(def));
        }

        return column;
    }

    /**
     * Setting an empty list first replaces the whole input, so the following refresh rebuilds all
     * items from the visible rows instead of updating the existing ones.
     */
    private void resetData() {
        this.viewer.setInput(new ArrayList<>());
        refreshViewer();
    }

    /**
     * Columns with a non-empty option list get a combo editor; all others get free text editing.
     */
    private EditingSupport createEditingSupport(DataTableColumn<T> col) {
        if (!col.getOptions().isEmpty()) {
            return new DataTableComboEditor<>(this.viewer, col);
        }

        return new TreeTextEditingSupport<>(this.viewer, col);
    }

    /**
     * Only saves when the advanced CSV license flag is on. getColumnOrder gives indices in the
     * order the user sees, so a column dragged to the front is stored first, with its current
     * header text and width.
     */
    protected void saveColumnLayout() {
        if (!LicenseGuard.instance.isAdvancedCsvEnabled()) {
            return;
        }

        Dtils.runQuietly(() -> {
            List<TreeColumn> cols = new ArrayList<>();

            for (int x : tree.getColumnOrder()) {
                cols.add(tree.getColumn(x));
            }

            List<TableColumnSetting> columns = cols.stream()
                .map(c -> new TableColumnSetting(c.getText(), c.getWidth()))
                .collect(Collectors.toList());

            mode.storeSettings(model, columns);
        });
    }

    /**
     * The same Point instance goes to the mouse listener and to the menu listener, so the menu
     * reads whatever location the listener stored in it. Remove-all-when-shown empties the menu
     * before each opening, so fillContextMenu rebuilds it from the current state.
     */
    private void attachContextMenu(IMenuListener menuAction) {
        Point point = new Point(0, 0);
        viewer.getControl().addMouseListener(new MouseDownPointListener(this, point));

        MenuManager menuManager = new MenuManager();
        menuManager.setRemoveAllWhenShown(true);
        menuManager.addMenuListener(manager -> {
            fillContextMenu(menuAction, point, manager);
        });

        Menu contextMenu = menuManager.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(contextMenu);
    }

    /**
     * Order of contributions: the caller's listener, then the shared context menu populator with
     * the first and all selected rows, then the built-in entries. Any exception is reported
     * through handleError with the table name instead of being thrown into the menu framework.
     */
    private void fillContextMenu(IMenuListener menuAction, Point point, IMenuManager manager) {
    	try {
            if (menuAction != null) {
                menuAction.menuAboutToShow(manager);
            }

            MenuBuilder mgr = new MenuBuilder(manager);
            List<T> selectedItems = getSelectedItems();

            // Handler to add context menus
            ContextMenuPopulator.populateWithCallback(null, mgr, Dtils.firstOrNull(selectedItems), (List) selectedItems, model.getSelectionHandler());

            fillMenu(point, mgr);
        } catch (Exception ex) {
            UiUtils.handleError("Exception while showing menu for table " + model.getName() + ". Error: " + ex.toString(), ex);
        }
    }

    /**
     * An empty override is needed because SWT by default refuses widget subclasses outside its own
     * packages.
     */
    @Override
    protected void checkSubclass() {
    }

    public List<T> getSelectedItems() {
        return UiUtils.getSelectedElements(viewer);
    }

    public T getSelectedItem() {
        return (T) UiUtils.getSelectedElement(viewer);
    }

    public boolean hasSelection() {
        return !getSelectedItems().isEmpty();
    }

    /**
     * A null list is treated as empty. The viewer is refreshed, and then the store's current
     * search text is applied again, which refreshes a second time with the search applied.
     */
    public void setItems(List<T> items) {
        this.dataStore.setRows(UiUtils.nullToEmptyList(items));

        refreshViewer();
        setFilterText(dataStore.getSearchText());
    }

    /**
     * Does nothing once the control is disposed. For non-editable tables the selection is cleared
     * first, which also sends an empty list to the after-rows listener. The background is tinted
     * while the store reports a filter is active.
     */
    private void refreshViewer() {
        if (UiUtils.isDisposedOrNull(viewer.getControl())) {
            return;
        }

        if (!this.model.isEditable()) {
            setSelectedItem(null);
        }

        viewer.setInput(this.dataStore.getVisibleRows());

        if(this.dataStore.isFiltered()) {
            getTree().setBackground(Preferences.getFilterBackgroundColor());
        } else {
            getTree().setBackground(null);
        }
    }

    public Tree getTree() {
        return tree;
    }

    public void setRows(List<T> rows) {
        setItems(rows);
    }

    public void setSearchText(String text) {
        setFilterText(text);
    }

    public void clearSelection() {
        setSelectedItem(null);
    }

    /**
     * Null clears the selection. The after-rows listener is told either way, with an empty list or
     * a single-element list.
     */
    public void setSelectedItem(T item) {
        viewer.setSelection(item == null ? new StructuredSelection() : new StructuredSelection(item));

        if (model.getAfterRowsListener() != null) {
            model.getAfterRowsListener().accept(item == null ? new ArrayList<>() : Dtils.listOf(item));
        }
    }

    public TreeViewer getViewer3() {
        return viewer;
    }

    public void expandAll() {
        viewer.expandAll();
    }

    public void revealItem(Object item) {
        viewer.reveal(item);
    }

    /**
     * Like refreshItem and updateItem, this returns early on a disposed control and runs the
     * viewer call through runLogged.
     */
    public void refreshAll() {
        if (UiUtils.isDisposedOrNull(viewer.getControl())) {
            return;
        }

        this.model.isEditable();

        UiUtils.runLogged(() -> viewer.refresh(true));
    }

    public void refreshItem(Object obj) {
        if (UiUtils.isDisposedOrNull(viewer.getControl())) {
            return;
        }

        this.model.isEditable();

        UiUtils.runLogged(() -> viewer.refresh(obj));
    }

    /**
     * Updates only the labels of the element and skips the update entirely while the viewer
     * reports it is busy.
     */
    public void updateItem(Object obj) {
        if (UiUtils.isDisposedOrNull(viewer.getControl())) {
            return;
        }

        model.isEditable();

        UiUtils.runLogged(() -> {
            if (viewer.isBusy()) {
                return;
            }
            viewer.update(obj, null);
        });
    }

    @Override
    public boolean setFocus() {
        return viewer.getTree().setFocus();
    }

    /**
     * The store applies the search and refreshViewer shows the result; setItems calls this to
     * reapply the stored search text to new rows.
     */
    public void setFilterText(String filter) {
        dataStore.search(filter);
        refreshViewer();
    }

    public void onTextChanged(String filterText) {
    }

    /**
     * Passing null removes the active filter; the Clear Filter menu item relies on this.
     */
    public void setFilter(DatatableFilter filter) {
        dataStore.setDatatableFilter(filter);
        refreshViewer();
    }

    public Viewer getBaseViewer() {
        return viewer;
    }

    public void revealSelection() {
        viewer.reveal(viewer.getSelection());
    }

    public DatatableFilter getFilter() {
        return dataStore.getDatatableFilter();
    }

    /**
     * Returns the size of dataStore.getRows(), the full row list that exportAll and copyAll use,
     * while getItemCount counts the visible rows.
     */
    public int getSelectedCount() {
        return dataStore.getRows().size();
    }

    public List<T> getSelectedRows() {
        return dataStore.getRows();
    }

    public List<T> getAllItems() {
        return dataStore.getVisibleRows();
    }

    public int getItemCount() {
        return dataStore.getVisibleRows().size();
    }

    /**
     * Requires the checkbox viewer, which exists only when the configuration is filterable.
     */
    public void setCheckedItems(List<T> markers, boolean check) {
        for (T marker : markers) {
            checkboxViewer.setChecked(marker, check);
        }
    }

    // ---- Context menu

    private void addFilterMenu(MenuBuilder builder) {
        // A Clear item naming the active filter appears only while one is set. Configured filters
        // with a blank name or the name "-" become separators, and the rest become items that
        // apply that filter.
        MenuBuilder filterMenu = builder.addSubmenu("Grid Filters");

        if (dataStore.getDatatableFilter() != null) {
            filterMenu.addItem("Clear Filter (" + dataStore.getDatatableFilter().getName() + ")", () -> setFilter(null));
            filterMenu.addSeparator();
        }

        if (!model.getFilters().isEmpty()) {
            for (DatatableFilter filter : model.getFilters()) {
                if (Dtils.isBlank(filter.getName()) || filter.getName().equals("-")) {
                    filterMenu.addSeparator();
                } else {
                    filterMenu.addItem(filter.getName(), () -> setFilter(filter));
                }
            }

            filterMenu.addSeparator();
        }
    }

    /**
     * The cell is looked up at the last mouse press, and is null when that point is outside any
     * cell, which hides the cell-specific items. anySelected and anyRow gate the selection-based
     * and all-rows entries in the submenus.
     */
    private void fillMenu(Point point, MenuBuilder builder) {
        MenuBuilder menu = builder;
        Supplier<List<T>> rows = () -> dataStore.getRows();
        Supplier<List<T>> selectedRows = () -> getSelectedItems();
        boolean anySelected = false;
        boolean anyRow = false;

        if (viewer.getSelection() != null && ((IStructuredSelection) viewer.getSelection()).size() > 0) {
            anySelected = true;
        }

        if (viewer instanceof TreeViewer && viewer.getTree().getItems().length > 0) {
            anyRow = true;
        }

        ViewerCell cell = viewer.getCell(point);

        menu.addSeparator();

        // An Open action for Salesforce IDs is offered only when the clicked cell's text is
        // recognized as one.
        if (cell != null && UiUtils.isSalesforceId(cell.getText())) {
            menu.addAction(new OpenSalesforceIdAction(cell.getText()));
            menu.addSeparator();
        }

        if (cell != null) {
            menu.addAction(UiUtils.createAction("View Value", () -> UiUtils.showInfo("Cell Value", cell.getText())));
            menu.addItem("Copy", () -> UiUtils.copyToClipboard(cell.getText()));

        }

        addCopyMenu(menu, cell, rows, selectedRows, anySelected, anyRow);

        if (cell != null) {
            menu.addItem("Export", () -> exportSelected(ExportFormat.CSV, ","));
        }

        addExportMenu(menu, cell, rows, selectedRows, anySelected, anyRow);
        addGridActions(menu, cell, rows, selectedRows, anySelected, anyRow);

        // The filter submenu appears only when the package XML license flag is on and the table is
        // read-only.
        if (LicenseGuard.instance.isPackageXmlAllowed() && this.model.isReadOnly()) {
            addFilterMenu(menu);
        }
    }

    /**
     * The first entry shows the current column and row counts and does nothing when chosen. Expand
     * actions need both a hierarchical table and expand-children, while collapse actions need only
     * a hierarchical table.
     */
    private void addGridActions(MenuBuilder menu, ViewerCell cell, Supplier<List<T>> rows, Supplier<List<T>> selectedRows, boolean anySelected, boolean anyRow) {
        MenuBuilder gridMenu = menu.addSubmenu("Grid Actions");

        gridMenu.addNoOpItem("Columns: " + UiUtils.getColumnCount(viewer) + ", Rows: " + UiUtils.getItemCount(viewer));
        gridMenu.addSeparator();

        ExpandAllAction expandAll = new ExpandAllAction(this, "Expand All",
            ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/expand_all.png"));

        ExpandToLevelAction expandDown = new ExpandToLevelAction(this, "Expand Down",
            ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/expand.gif"));

        CollapseAllAction collapseAll = new CollapseAllAction(this, "Collapse All",
            ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/collapse_all.png"));

        CollapseToLevelAction collapseDown = new CollapseToLevelAction(this, "Collapse Down",
            ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/collapse.gif"));

        if (viewer instanceof TreeViewer && model.isHierarchical()) {
            if (model.isExpandChildren()) {
                gridMenu.addAction(expandAll);
                gridMenu.addAction(expandDown);
            }

            gridMenu.addAction(collapseAll);
            gridMenu.addAction(collapseDown);
        }

        gridMenu.addContribution(new Separator());

        if (UiUtils.getColumnCount(viewer) > 0) {
            gridMenu.addAction(new ScrollToColumnAction(viewer));
        }

        if (anyRow) {
            gridMenu.addAction(new ScrollToRowAction(viewer));
        }

        gridMenu.addContribution(new Separator());
        gridMenu.addAction(UiUtils.createAction("Reset Columns", () -> resetColumns()));
    }

    /**
     * Entries from the caller's selection handler come first. Selection copies appear only with a
     * selection, and all-row copies only when the tree has items. The ExportAction flag is true
     * here and false in the export menu.
     */
    private void addCopyMenu(MenuBuilder menu, ViewerCell cell, Supplier<List<T>> rows, Supplier<List<T>> selectedRows, boolean anySelected, boolean anyRow) {
        MenuBuilder copyMenu = menu.addSubmenu("Copy Other");

        if (model.getSelectionHandler() != null) {
            model.getSelectionHandler().accept(copyMenu);
            copyMenu.addSeparator();
        }

        if (cell != null) {
            copyMenu.addAction(UiUtils.createAction("Copy Column", () -> copyColumnText(cell)));
        }

        ExportAction<T> copySelected = new ExportAction<T>("Copy Selected...", selectedRows, model.getColumns(), true);
        ExportAction<T> copyAll = new ExportAction<T>("Copy All...", rows, model.getColumns(), true);

        if (anySelected) {
            copyMenu.addAction(UiUtils.createAction("Copy Rows", () -> copySelected(ExportFormat.CSV, "\t")));
            copyMenu.addItem("Copy Selected as Csv", () -> copySelected(ExportFormat.CSV, ","));
            copyMenu.addItem("Copy Selected as Tsv", () -> copySelected(ExportFormat.CSV, "\t"));
            copyMenu.addAction(copySelected);
        }

        if (anyRow) {
            copyMenu.addItem("Copy All as Csv", () -> copyAll(ExportFormat.CSV, ","));
            copyMenu.addItem("Copy All as Tsv", () -> copyAll(ExportFormat.CSV, "\t"));
            copyMenu.addAction(copyAll);
        }
    }

    private void addExportMenu(MenuBuilder menu, ViewerCell cell, Supplier<List<T>> rows, Supplier<List<T>> selectedRows, boolean anySelected, boolean anyRow) {
        MenuBuilder exportMenu = menu.addSubmenu("Export Other");

        ExportAction<T> exportSelected = new ExportAction<T>("Export Selected...", selectedRows, model.getColumns(), false);
        ExportAction<T> exportAll = new ExportAction<T>("Export All...", rows, model.getColumns(), false);

        if (anySelected) {
            exportMenu.addItem("Export Selected as Csv", () -> exportSelected(ExportFormat.CSV, ","));
            exportMenu.addItem("Export Selected as Tsv", () -> exportSelected(ExportFormat.CSV, "\t"));
            exportMenu.addAction(exportSelected);
        }

        if (anyRow) {
            exportMenu.addItem("Export All as Csv", () -> exportAll(ExportFormat.CSV, ","));
            exportMenu.addItem("Export All as Tsv", () -> exportAll(ExportFormat.CSV, "\t"));
            exportMenu.addAction(exportAll);
        }
    }

    /**
     * Exports the store's full row list, while exportSelected uses the viewer selection.
     */
    private void exportAll(ExportFormat format, String separator) {
        exportRows(dataStore.getRows(), format, separator);
    }

    private void exportSelected(ExportFormat format, String separator) {
        exportRows(getSelectedItems(), format, separator);
    }

    /**
     * The suggested file name carries a timestamp. The file type follows the separator: "," gives
     * csv and "\t" gives tsv. A blank chosen name, such as a cancelled dialog, stops the export
     * before anything is written. The file uses native line endings and is then opened in an
     * editor.
     */
    private void exportRows(List<T> rows, ExportFormat format, String separator) {
        String fn = "data-export-" + UiUtils.formatFilenameDatetime(ZonedDateTime.now());
        String type = ",".equalsIgnoreCase(separator) ? "csv" : "tsv";
        String fileName = UiUtils.chooseSaveFile(fn, Dtils.listOf(type));

        if (Dtils.isBlank(fileName)) {
            return;
        }

        DataExportWriter<T> writer = new DataExportWriter<T>(rows, model.getColumns());
        writer.export(format, separator, LineSeparatorType.NATIVE, fileName);

        UiUtils.openFileInEditor2(fileName);
    }

    private void copyAll(ExportFormat format, String separator) {
        copyRows(dataStore.getRows(), format, separator);
    }

    private void copySelected(ExportFormat format, String separator) {
        copyRows(getSelectedItems(), format, separator);
    }

    /**
     * Builds the same writer as exportRows but writes to a string instead of a file.
     */
    private void copyRows(List<T> rows, ExportFormat format, String separator) {
        DataExportWriter<T> writer = new DataExportWriter<T>(rows, model.getColumns());
        writer.exportToString(format, separator, LineSeparatorType.NATIVE, true);
    }

    /**
     * Walks only the tree's top-level items at the clicked column index. Cells that nullIfEmpty
     * maps to null are dropped, so cells "a", "" and "b" copy as "a\nb".
     */
    protected void copyColumnText(ViewerCell cell) {
        int col = cell.getColumnIndex();
        UiUtils.copyToClipboard(Arrays.asList(viewer.getTree().getItems()).stream().map(x -> Dtils.nullIfEmpty(x.getText(col)))
            .filter(Objects::nonNull).collect(Collectors.joining("\n")));

        UiUtils.showStatusMessage("Text copied to clipboard!");
    }

    /**
     * Restores the original definitions and their first labels and widths, and deletes the saved
     * settings for this table name. It then disposes the old tree and runs initialize again,
     * relays out the container, and refreshes so the rows in the store reappear in the new viewer.
     */
    private void resetColumns() {
        this.model.setColumns(Dtils.listOf(columnDefs));

        this.mode.applySettings(this.model, this.columnInfos);
        this.mode.removeSettings(this.model.getName());

        // Recreate tree
        UiUtils.disposeChildren(container);
        this.initialize();

        // Relayout
        container.layout();
        this.refreshViewer();
    }

    /**
     * The search text for a row is built only from numeric columns: each value is converted with
     * TypeUtils.toString and the results are joined with spaces.
     */
    private WildcardPatternFilter<T> createSearchTextProvider() {
        return new PatternFilterAdapter<>(this, row -> model.getColumns().stream().filter(x -> x.isNumeric())
            .map(c -> TypeUtils.toString(c.getValueProvider().apply(row))).collect(Collectors.joining(" ")));
    }
}
