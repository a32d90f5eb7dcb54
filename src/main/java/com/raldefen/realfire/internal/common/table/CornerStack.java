/*
 * Builds the grid corner. A blank data layer is sized from the column model and the row header's
 * provider, then wrapped in a CornerLayer whose width follows the row header layer and whose
 * height follows the column header stack.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.grid.layer.CornerLayer;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;

public class CornerStack {

    private CornerLayer cornerLayer;

    public CornerStack(DatagridRowHeader rowHeader, ColumnHeaderStack columnHeaderStack,
            LayerStack layerStack) {
        BlankCornerDataProvider cornerDataProvider = new BlankCornerDataProvider(
            layerStack.getColumnModel(),
                rowHeader.getDataProvider());
        DataLayer cornerDataLayer = new DataLayer(cornerDataProvider);
        cornerLayer = new CornerLayer(cornerDataLayer, rowHeader.getRowHeaderLayer(),
                columnHeaderStack.getHeaderLayer());
    }

    public CornerLayer getCornerLayer() {
        return cornerLayer;
    }

}
