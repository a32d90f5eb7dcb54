/*
 * Builds the row header's data layer from either a supplied source or a fallback provider, then
 * wraps it in a RowHeaderLayer. The header follows the body composite layer vertically, so its
 * rows scroll and hide in step with the body. It also reads the selection layer to mark selected
 * rows. The chosen provider is kept for callers that need the header data.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.data.IDataProvider;
import org.eclipse.nebula.widgets.nattable.grid.layer.RowHeaderLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;

/**
 * Row header of a TablePanel: the configured row-header source, or row numbers when there is
 * none, tied to the body's composite and selection layers.
 */
public class DatagridRowHeader {

	private final IDataProvider dataProvider;
	private final RowHeaderLayer rowHeaderLayer;

	public DatagridRowHeader(DatagridConfig config, LayerStack layerStack, DatagridDataProvider rowHeaderSource) {
		DataLayer rowHeaderDataLayer;
		if (rowHeaderSource != null) {
			dataProvider = rowHeaderSource;
			// The source also supplies cell labels and per-column widths, so each header column
			// can be styled and sized on its own.
			rowHeaderDataLayer = new DataLayer(rowHeaderSource, config.getDefaultWidth(), config.getRowHeight());
			rowHeaderDataLayer.setConfigLabelAccumulator(rowHeaderSource);
			// Widths are set by position: for a source with two columns, positions 0 and 1 get
			// getColumnWidth(0) and getColumnWidth(1).
			for (int col = 0; col < rowHeaderSource.getColumnCount(); col++) {
				rowHeaderDataLayer.setColumnWidthByPosition(col, rowHeaderSource.getColumnWidth(col));
			}
		} else {
			dataProvider = new ConditionalRowHeaderProvider(config, layerStack.getDataSource());
			// The fallback header has a default column width of 40 pixels and uses the body's row
			// height.
			rowHeaderDataLayer = new DataLayer(dataProvider, 40, config.getRowHeight());
		}
		rowHeaderLayer = new RowHeaderLayer(rowHeaderDataLayer, layerStack.getCompositeLayer(),
				layerStack.getSelectionLayer());
	}

	public IDataProvider getDataProvider() {
		return dataProvider;
	}

	public ILayer getRowHeaderLayer() {
		return rowHeaderLayer;
	}
}
