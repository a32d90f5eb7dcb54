/*
 * Built once from the four region stacks; the resulting GridLayer is the layer the NatTable shows,
 * and getLayer returns that same instance on every call.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.grid.layer.GridLayer;
import org.eclipse.nebula.widgets.nattable.layer.ILayer;

/**
 * Puts body, column header, row header and corner together into the grid layer the NatTable
 * shows.
 */
public class DatagridLayerHolder {

	private final GridLayer gridLayer;

	public DatagridLayerHolder(LayerStack body, ColumnHeaderStack columnHeader, DatagridRowHeader rowHeader,
			CornerStack corner, DatagridConfig config) {
		// The trailing true asks GridLayer to add its default configuration.
		gridLayer = new GridLayer(body.getCompositeLayer(), columnHeader.getHeaderLayer(),
				rowHeader.getRowHeaderLayer(), corner.getCornerLayer(), true);
	}

	public ILayer getLayer() {
		return gridLayer;
	}
}
