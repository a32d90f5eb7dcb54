/*
 * Builds the body layer stack for the grid. A DataLayer over the row data takes its widths from
 * the column model and is wrapped by BodyLayerStack. A freeze layer and a CompositeFreezeLayer
 * then join freeze, viewport and selection, and each step wraps the one built before it. The stack
 * also listens to the column reorder layer and passes real column moves to a listener set through
 * setMoveListener.
 */
package com.raldefen.realfire.internal.common.table;

import java.util.function.Consumer;

import org.eclipse.nebula.widgets.nattable.coordinate.Range;
import org.eclipse.nebula.widgets.nattable.freeze.CompositeFreezeLayer;
import org.eclipse.nebula.widgets.nattable.freeze.FreezeLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.RowHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.layer.event.ILayerEvent;
import org.eclipse.nebula.widgets.nattable.reorder.event.ColumnReorderEvent;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

public class LayerStack {

	private DatagridConfig options;

	public LayerStack(DatagridConfig config, RowDataDefaults dataSource, ColumnDataDefaults columnModel) {
		options = config;
		this.dataSource = dataSource;
		this.columnModel = columnModel;

		// createDataLayer reads dataSource and columnModel, so both fields must be assigned before
		// this call.
		this.dataLayer = createDataLayer();
		layerChain = new BodyLayerStack(config, dataLayer);

		// The freeze layer sits over the selection layer, and the composite layer joins it with
		// the viewport; getCompositeLayer exposes the result.
		this.freezeLayer = new FreezeLayer(layerChain.getSelectionLayer());
		this.compositeLayer = new CompositeFreezeLayer(freezeLayer, layerChain.getViewportLayer(),
				layerChain.getSelectionLayer());

		layerChain.getColumnReorderLayer().addLayerListener(this::onLayerEvent);
	}

	private BodyLayerStack layerChain;

	private DataLayer dataLayer;

	private CompositeFreezeLayer compositeLayer;

	private RowDataDefaults dataSource;

	private ColumnDataDefaults columnModel;

	private DataLayer createDataLayer() {
		// 100 is the default column width, which applies to any column the loop below does not
		// set; rows use the configured height.
		DataLayer dataLayer = new DataLayer(dataSource, 100, options.getRowHeight());

		// The data source also acts as the label accumulator, so it supplies the config labels
		// that styling and label lookups match against.
		dataLayer.setConfigLabelAccumulator(dataSource);

		for (int col = 0; col < columnModel.getColumnCount(); col++) {
			dataLayer.setColumnWidthByPosition(col, columnModel.getColumnWidth(col));
		}

		for (int col = 0; col < columnModel.getColumnCount(); col++) {
			dataLayer.setColumnWidthByPosition(col, columnModel.getColumnWidth(col));
		}

		// Row delete and insert commands that reach the data layer are turned into structural row
		// events here.
		dataLayer.registerCommandHandler(new RowDeleteCommandHandler());
		dataLayer.registerCommandHandler(new RowInsertCommandHandler());

		return dataLayer;
	}

	public ViewportLayer getViewportLayer() {
		return layerChain.getViewportLayer();
	}

	public SelectionLayer getSelectionLayer() {
		return layerChain.getSelectionLayer();
	}

	public RowDataDefaults getDataSource() {
		return dataSource;
	}

	public ColumnDataDefaults getColumnModel() {
		return columnModel;
	}

	public CompositeFreezeLayer getCompositeLayer() {
		return compositeLayer;
	}

	private FreezeLayer freezeLayer;
	/**
	 * Null until setMoveListener is called; reorder events are ignored while it is null.
	 */
	private Consumer<ColumnMove> rowMoveListener;

	/**
	 * Returns this so the call can be chained.
	 */
	public LayerStack setMoveListener(Consumer<ColumnMove> consumer) {
		this.rowMoveListener = consumer;

		return this;
	}

	private void onLayerEvent(ILayerEvent event) {
		if (event instanceof ColumnReorderEvent && rowMoveListener != null) {
			ColumnReorderEvent cre = (ColumnReorderEvent) event;
			// Only the start of the first moved range is reported; for example, dragging columns 2
			// to 4 onto position 7 reports a move from 2 to 7.
			int fromCol = ((Range) cre.getBeforeFromColumnPositionRanges().iterator().next()).start;
			int toCol = cre.getBeforeToColumnPosition();

			// A column dropped back onto its own position fires no move.
			if (fromCol != toCol) {
				rowMoveListener.accept(new ColumnMove(fromCol, toCol));
			}
		}

	}

	public RowHideShowLayer getRowHideShowLayer() {
		return layerChain.getRowHideShowLayer();
	}

	public ColumnHideShowLayer getColumnHideShowLayer() {
		return layerChain.getColumnHideShowLayer();
	}

}
