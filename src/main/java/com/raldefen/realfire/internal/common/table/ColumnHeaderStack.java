/*
 * Builds the column header stack over the column model: a data layer, then a hover layer, then a
 * header layer tied to the body's composite and selection layers, and an optional sort layer on
 * top. The header configuration is added to whichever layer ends up topmost.
 */
package com.raldefen.realfire.internal.common.table;

import org.eclipse.nebula.widgets.nattable.grid.layer.ColumnHeaderLayer;
import org.eclipse.nebula.widgets.nattable.grid.layer.DefaultColumnHeaderDataLayer;
import org.eclipse.nebula.widgets.nattable.hover.HoverLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractLayer;
import org.eclipse.nebula.widgets.nattable.sort.ISortModel;
import org.eclipse.nebula.widgets.nattable.sort.SortHeaderLayer;
import org.eclipse.nebula.widgets.nattable.sort.config.SingleClickSortConfiguration;

public class ColumnHeaderStack {

    private AbstractLayer headerLayer;

    public ColumnHeaderStack(DatagridConfig settings, LayerStack layerStack, ISortModel sortModel) {
        DefaultColumnHeaderDataLayer columnHeaderDataLayer =
                new DefaultColumnHeaderDataLayer(layerStack.getColumnModel());
        // The false flag leaves out default hover bindings; HeaderConfiguration later adds resize
        // hover bindings on this same layer.
        HoverLayer columnHeaderHoverLayer = new HoverLayer(columnHeaderDataLayer, false);
        ColumnHeaderLayer columnHeaderLayer =
                new ColumnHeaderLayer(columnHeaderHoverLayer, layerStack.getCompositeLayer(),
                        layerStack.getSelectionLayer(), false);

        headerLayer = columnHeaderLayer;
        
        // With a null sort model no sort layer is built and the plain header layer stays on top.
        if (sortModel != null) {
            SortHeaderLayer sortHeaderLayer =
                    new SortHeaderLayer(columnHeaderLayer, sortModel, false);
            // The sort layer is built without its default configuration, so single-click sorting
            // is added here.
            sortHeaderLayer.addConfiguration(new SingleClickSortConfiguration());

            headerLayer = sortHeaderLayer;
        }

        headerLayer.addConfiguration(new HeaderConfiguration(settings, columnHeaderHoverLayer));
    }

    public AbstractLayer getHeaderLayer() {
        return headerLayer;
    }

}
