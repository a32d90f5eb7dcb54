/*
 * Wraps a NatTable datagrid inside an SWT composite and exposes selection, hiding, freezing,
 * copying and state-saving operations. The constructor builds the body, column header, row header
 * and corner stacks from the config and adds the menu, resize, key, style, fill-handle and theme
 * configurations. It then calls configure and registers command handlers that act on the body
 * selection layer. Selection-layer events drive a debounced record preview. Most public methods
 * convert row or column indexes to layer positions before issuing a command, so they still address
 * the right data after hides and reorders. dispose nulls the fields, so no other method should be
 * called after it.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.recordpreview.model.RecordPreviewRequest;
import com.raldefen.realfire.internal.ui.Disposable;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.view.recordpreview.RecordPreviewView;
import com.github.underscore.$;
import com.github.underscore.Function;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.nebula.widgets.nattable.NatTable;
import org.eclipse.nebula.widgets.nattable.copy.command.CopyDataToClipboardCommand;
import org.eclipse.nebula.widgets.nattable.copy.command.InternalCopyDataCommandHandler;
import org.eclipse.nebula.widgets.nattable.copy.command.InternalPasteDataCommandHandler;
import org.eclipse.nebula.widgets.nattable.edit.command.DeleteSelectionCommandHandler;
import org.eclipse.nebula.widgets.nattable.fillhandle.config.FillHandleConfiguration;
import org.eclipse.nebula.widgets.nattable.freeze.command.FreezeColumnCommand;
import org.eclipse.nebula.widgets.nattable.hideshow.command.MultiColumnHideCommand;
import org.eclipse.nebula.widgets.nattable.hideshow.command.MultiRowHideCommand;
import org.eclipse.nebula.widgets.nattable.hideshow.command.RowHideCommand;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.NatTableBorderOverlayPainter;
import org.eclipse.nebula.widgets.nattable.resize.command.RowResizeCommand;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.selection.command.SelectRowsCommand;
import org.eclipse.nebula.widgets.nattable.ui.matcher.MouseEventMatcher;
import org.eclipse.nebula.widgets.nattable.ui.menu.DebugMenuConfiguration;
import org.eclipse.nebula.widgets.nattable.viewport.command.ShowCellInViewportCommand;
import org.eclipse.nebula.widgets.nattable.viewport.command.ViewportSelectColumnCommand;
import org.eclipse.nebula.widgets.nattable.viewport.command.ViewportSelectRowCommand;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TablePanel implements Disposable {

	private NatTable table;
	private LayerStack layerStack;
	private ColumnHeaderStack headerLayers;
	private DatagridRowHeader rowHeaderLayers;
	private CornerStack syncHelper;
	private DatagridLayerHolder layerStackBuilder;
	private SelectionLayer bodySelection;

	private DatagridConfig options;
	/**
	 * Debounced wrapper around refreshPreview, created near the end of the constructor.
	 */
	private Function<Void> refresher;

	public TablePanel(Composite parent, DatagridConfig config) {
		this.options = config;

		RowDataDefaults rowText = config.getTextProvider();
		ColumnDataDefaults columnText = config.getColumnSource();

		DatagridDataProvider dataRow = config.getDataProvider();

		DatagridMenuPopulator menuHandler = config.getMenuPopulator();
		DatagridSortModel sortModel = config.getSortModel();

		parent.setLayout(UiUtils.createGridLayout(1, 0, 0));

		// The body stack must be built first, because the header, row header and corner stacks are
		// all built against it.
		layerStack = new LayerStack(config, rowText, columnText);
		bodySelection = layerStack.getSelectionLayer();

		headerLayers = new ColumnHeaderStack(config, layerStack, sortModel);

		rowHeaderLayers = new DatagridRowHeader(config, layerStack, dataRow);

		syncHelper = new CornerStack(rowHeaderLayers, headerLayers, layerStack);
		layerStackBuilder = new DatagridLayerHolder(layerStack, headerLayers, rowHeaderLayers, syncHelper, config);

		// The last argument turns off NatTable's automatic default configuration, so only the
		// configurations added below apply and configure must be called explicitly.
		table = new NatTable(parent, 538184448, layerStackBuilder.getLayer(), false);
		
		table.setConfigRegistry(table.getConfigRegistry());

		// The debug menu is added only when the config is read-only.
		if(config.isReadOnly()) {
			table.addConfiguration(new DebugMenuConfiguration(table));
		}

		table.addConfiguration(new BodyMenuConfiguration(table, bodySelection, menuHandler));

		table.addConfiguration(new ResizeBindingConfiguration());

		table.addConfiguration(new DatagridKeyBindings(this, table));

		table.addConfiguration(new CellStyleConfiguration(this));

		table.addConfiguration(new FillHandleConfiguration(bodySelection));

		// if custom cell styler is specified use that, otherwise apply default theme
		table.addConfiguration(Dtils.firstNotNull(config.getCellStyler(), new ThemeConfiguration(config)));

		// The double-click binding exists only when a row select handler is configured; it matches
		// a left double click in the body with no modifier keys and passes the current selection
		// to the handler.
		if(config.getRowSelectHandler() != null) {
			table.getUiBindingRegistry().registerDoubleClickBinding(MouseEventMatcher.bodyLeftClick(0), 
					(events, event) -> {
						config.getRowSelectHandler().accept(getSelection());
					});
		}
		
		// configure applies the configurations added above, so every addConfiguration call must
		// come before this line.
		table.configure();

		// The overlay painter reads the config registry, which configure has filled by this point.
		table.addOverlayPainter(new NatTableBorderOverlayPainter(table.getConfigRegistry()));

		table.setTheme(new DatagridThemeConfiguration());

		// Copy and paste share the table's internal cell clipboard, so paste inserts exactly the
		// cells the internal copy stored.
		table.registerCommandHandler(
				new InternalCopyDataCommandHandler(bodySelection, table.getInternalCellClipboard()));
		table.registerCommandHandler(
				new InternalPasteDataCommandHandler(bodySelection, table.getInternalCellClipboard()));
		table.registerCommandHandler(new DeleteSelectionCommandHandler(bodySelection));

		table.doCommand(new RowResizeCommand(table, 0, config.getColumnWidth()));

		@SuppressWarnings("unused")
		DatagridTooltipProvider tooltipProvider = new DatagridTooltipProvider(table, rowText);

		GridDataFactory.fillDefaults().grab(true, true).applyTo(table);

		// Rapid selection changes collapse into a single refreshPreview call, made once 500 ms
		// pass without a new call.
		refresher = $.debounce(() -> {
			refreshPreview();
			return null;
		}, 500);

		// update preview when selection changes
		bodySelection.addLayerListener(e -> {
			// Any event the selection layer fires restarts the debounce timer, not only selection
			// changes.
			refresher.apply();
		});
	}

	private void refreshPreview() {
		// Without a connection, or while the preview view is disabled, nothing is sent.
		if(options.getConnection() == null || !RecordPreviewView.isEnabled()) {
			return;
		}
		
		DatagridSelection selection = getSelection();
		
		StringBuilder s = new StringBuilder();

		// Builds the preview text from every selected row and column pair, row by row, appending
		// only String values with a leading space; for example, rows 1 and 2 of column 0 holding
		// "a" and "b" give " a b".
		for (int row : selection.getSelectedRows()) {
			for (int col : selection.getSelectedColumns()) {
				// getDataValue takes the column first, then the row.
				Object val = layerStack.getDataSource().getDataValue(col, row);
				if(val != null && val instanceof String) {
					s.append(" ").append(val.toString());
				}
			}
		}

		// When no selected cell holds a non-blank string, no event fires.
		if (!Dtils.isBlank(s.toString())) {
			EventService.instance.fire(EventType.RecordPreview_Show,
					new RecordPreviewRequest(options.getConnection(), s.toString()));
		}

	}

	public void refreshTable() {
		// Refresh and redraw are posted to the UI thread, so they may be called from other
		// threads.
		UiUtils.runOnUiThread(() -> {
			table.refresh(true);
		});
	}

	public void redrawTable() {
		UiUtils.runOnUiThread(() -> table.redraw());
	}

	@Override
	public void dispose() {
		// The null check makes a repeated dispose harmless for the table itself.
		if (table != null) {
			table.dispose();
			table = null;
		}
		layerStack = null;
		headerLayers = null;
		rowHeaderLayers = null;
		syncHelper = null;
		layerStackBuilder = null;
		bodySelection = null;
	}

	public Control getControl() {
		return table;
	}

	public void selectRow(int rowIndex) {
		// The row index is mapped to a selection-layer position, with the position of column index
		// 1 passed as the anchor column; both flags false means the new row replaces the current
		// selection.
		bodySelection.doCommand(new SelectRowsCommand(bodySelection, bodySelection.getColumnPositionByIndex(1),
				bodySelection.getRowPositionByIndex(rowIndex), false, false));
	}

	public void selectRows(List<Integer> rowIndexes) {
		// A null or empty list leaves the selection unchanged.
		if (rowIndexes == null || rowIndexes.isEmpty())
			return;

		// Indexes become positions so that hidden or reordered rows map correctly; the last
		// position in the list becomes the anchor row.
		List<Integer> rowPositions = rowIndexes.stream().map((rowIndex) -> bodySelection.getRowPositionByIndex(rowIndex))
				.collect(Collectors.toList());

		int[] positionArray = ArrayUtils
				.toPrimitive(rowPositions.toArray(new Integer[rowPositions.size()]));
		bodySelection.doCommand(
				new SelectRowsCommand(bodySelection, bodySelection.getColumnPositionByIndex(1), positionArray, false, false,
						Dtils.lastOrNull(rowPositions)));
	}

	public int getSelectedRowIndex() {
		// The result is read from the selection anchor, converted from a position back to a row
		// index.
		return bodySelection.getRowIndexByPosition(bodySelection.getSelectionAnchor().getRowPosition());
	}

	public TablePanel setMoveListener(Consumer<ColumnMove> consumer) {
		layerStack.setMoveListener(consumer);
		return this;
	}

	public void freezeColumns(int tocol) {
		// tocol is a column position; the false and true flags request a plain freeze that
		// overrides any existing one, rather than a toggle.
		table.doCommand(new FreezeColumnCommand(table, tocol, false, true));
	}

	public DatagridSelection getSelection() {
		return DatagridSelectionUtils.getSelection(bodySelection);
	}

	public void setSelection(DatagridSelection selection) {
		DatagridSelectionUtils.applySelection(bodySelection, selection);
	}

	public List<ILayerCell> getSelectedCells() {
		// Returns a new list, so changes to it do not affect the selection layer.
		return new ArrayList(bodySelection.getSelectedCells());
	}

	void runCallback() {
		// Does nothing when no refresh action is configured.
		if (options.getRefreshAction() != null) {
			options.getRefreshAction().run();
		}
	}

	public void selectColumn(int colIndex) {
		// Uses viewport positions, unlike selectRow, which uses selection-layer positions.
		int colPosition = layerStack.getViewportLayer().getColumnPositionByIndex(colIndex);
		table.doCommand(new ViewportSelectColumnCommand(layerStack.getViewportLayer(), colPosition, false, false));
	}

	public void selectRowInViewport(int rowIndex) {
		int rowPosition = layerStack.getViewportLayer().getRowPositionByIndex(rowIndex);
		table.doCommand(new ViewportSelectRowCommand(layerStack.getViewportLayer(), rowPosition, false, false));
	}

	public void hideRow(int rowIndex) {
		bodySelection.doCommand(new RowHideCommand(bodySelection, bodySelection.getRowPositionByIndex(rowIndex)));
	}

	public void showAllRows2() {
		layerStack.getRowHideShowLayer().showAllRows();
	}

	public void showAllColumns2() {
		layerStack.getColumnHideShowLayer().showAllColumns();
	}

	/**
	 * Delegates to showAllRows2, which clears every row hidden in the hide/show layer.
	 */
	public void showAllRows() {
		showAllRows2();
	}

	public void showAllColumns() {
		showAllColumns2();
	}

	public void clearSelection() {
		bodySelection.clear();
	}

	public void hideRows(List<Integer> rowIndexes) {
		// A null or empty list returns early; otherwise each index becomes its current
		// selection-layer position before hiding.
		if (rowIndexes == null || rowIndexes.isEmpty())
			return;
		bodySelection.doCommand(new MultiRowHideCommand(bodySelection, Ints.toArray(rowIndexes.stream()
				.map((rowIndex) -> bodySelection.getRowPositionByIndex(rowIndex)).collect(Collectors.toList()))));
	}

	public void hideColumns(List<Integer> colIndexes) {
		bodySelection.doCommand(new MultiColumnHideCommand(bodySelection, Ints.toArray(colIndexes.stream()
				.map((colIndex) -> bodySelection.getColumnPositionByIndex(colIndex)).collect(Collectors.toList()))));
	}

	/**
	 * Scans columns in the outer loop and rows in the inner loop, then scrolls to the first cell
	 * whose labels contain cellLabel; when no cell matches, nothing happens.
	 */
	public void showCellWithLabel(String cellLabel) {
		for (int col = 0; col < layerStack.getSelectionLayer().getColumnCount(); col++) {
			for (int row = 0; row < layerStack.getSelectionLayer().getRowCount(); row++) {
				if (layerStack.getViewportLayer().getConfigLabelsByPosition(col, row).hasLabel(cellLabel)) {
					table.doCommand(new ShowCellInViewportCommand(col, row));
					return;
				}
			}
		}
	}

	public Properties saveState() {
		Properties props = new Properties();
		// State is stored with an empty key prefix, the same prefix loadState reads with, so the
		// two calls must stay in step.
		table.saveState("", props);

		return props;
	}

	public void loadState(Properties props) {
		table.loadState("", props);
	}

	/**
	 * Turns 1-based row numbers into 0-based indexes and selects them; for example, "#1-3,8"
	 * becomes indexes 0, 1, 2 and 7.
	 */
	public void selectRowsFromText(String text) {
		/* text is of form 1-5,8,10 or # prefixed version of that */
		if (text.startsWith("#")) {
			text = StringUtils.substringAfter(text, "#");
		}

		List<Integer> indexes = new ArrayList<>();

		for (String val : text.split(",")) {
			if (val.contains("-")) {
				// A range is inclusive at both ends, so "3-5" adds 2, 3 and 4; a reversed range
				// such as "5-3" adds nothing.
				int start = Dtils.parseIntOrZero(StringUtils.substringBefore(val, "-"));
				int end = Dtils.parseIntOrZero(StringUtils.substringAfter(val, "-"));

				for (int x = start; x <= end; x++) {
					// Math.max keeps indexes from going below 0, so a number 0 or below maps to
					// index 0.
					indexes.add(Math.max(x - 1, 0));
				}
			}
			else {
				indexes.add(Math.max(Dtils.parseIntOrZero(val) - 1, 0));
			}
		}

		// Duplicates are removed and the indexes sorted, so "2,1-2" selects indexes 0 and 1 once
		// each.
		indexes = indexes.stream().distinct().sorted().collect(Collectors.toList());

		selectRows(indexes);
	}

	public void copySelection() {
		// Copies the selection with tabs between columns and the platform line separator between
		// rows.
		table.doCommand(new CopyDataToClipboardCommand("\t", System.getProperty("line.separator"),
				table.getConfigRegistry()));
	}

	public boolean focusTable() {
		// Returns the result of setFocus, which is false when the table could not take focus.
		return table.setFocus();
	}

	public int getRowIndex(int rowPosition) {
		return bodySelection.getRowIndexByPosition(rowPosition);
	}

	public int getColumnIndex(int colPosition) {
		return bodySelection.getColumnIndexByPosition(colPosition);
	}

	/**
	 * colPosition is a position in the NatTable's own coordinates, which include the headers,
	 * unlike getColumnIndex, which reads selection-layer positions.
	 */
	public int getColumnWidth(int colPosition) {
		return table.getColumnWidthByPosition(colPosition);
	}

}
