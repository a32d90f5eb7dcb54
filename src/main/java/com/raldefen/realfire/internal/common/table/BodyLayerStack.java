/*
 * Builds the grid body as a chain of NatTable layers over a given data layer: column reorder,
 * column hide/show, row hide/show, selection and then viewport, with this transform sitting on the
 * viewport. Copy commands are handled against the selection layer. When the settings supply a
 * selection handler, each event from the selection layer records a new selection snapshot and
 * triggers a debounced callback. That callback hands the latest snapshot to the handler on the UI
 * thread.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.github.underscore.$;
import com.github.underscore.Function;

import org.eclipse.nebula.widgets.nattable.copy.command.CopyDataCommandHandler;
import org.eclipse.nebula.widgets.nattable.hideshow.ColumnHideShowLayer;
import org.eclipse.nebula.widgets.nattable.hideshow.RowHideShowLayer;
import org.eclipse.nebula.widgets.nattable.layer.AbstractIndexLayerTransform;
import org.eclipse.nebula.widgets.nattable.layer.DataLayer;
import org.eclipse.nebula.widgets.nattable.reorder.ColumnReorderLayer;
import org.eclipse.nebula.widgets.nattable.selection.SelectionLayer;
import org.eclipse.nebula.widgets.nattable.util.IClientAreaProvider;
import org.eclipse.nebula.widgets.nattable.viewport.ViewportLayer;

/**
 * Body layer stack: column reorder, column hide/show, row hide/show, selection and viewport layers.
 */
public class BodyLayerStack extends AbstractIndexLayerTransform {

    private ColumnReorderLayer columnReorderLayer;
    private ColumnHideShowLayer columnHideShowLayer;
    private SelectionLayer selectionLayer;
    private ViewportLayer viewportLayer;

    private RowHideShowLayer rowHideShowLayer;

    private DatagridConfig settings;

    /**
     * Created only when a selection handler is configured. Bursts of calls within 250 ms produce a
     * single run, which then posts the handler call to the UI thread.
     */
    private Function<Void> debouncedNotifier;

    /**
     * Written by the selection listener on every event and read when the debounced callback
     * finally runs, so the handler gets the state of the most recent event.
     */
    private DatagridSelection selectionSnapshot;

    public BodyLayerStack(DatagridConfig settings, DataLayer bodyDataLayer) {
        this.settings = settings;
        this.columnReorderLayer = new ColumnReorderLayer(bodyDataLayer);
        this.columnHideShowLayer = new ColumnHideShowLayer(this.columnReorderLayer);

        // Row hiding sits above column hiding and below selection, so positions seen by selection
        // and viewport leave out hidden rows and columns.
        this.rowHideShowLayer = new RowHideShowLayer(this.columnHideShowLayer);
        this.selectionLayer = new SelectionLayer(this.rowHideShowLayer);

        this.viewportLayer = new ViewportLayer(this.selectionLayer);

        setUnderlyingLayer(this.viewportLayer);

        // The copy handler reads the selection layer, so copying uses the current selection.
        registerCommandHandler(new CopyDataCommandHandler(this.selectionLayer));

        registerSelectionListener();

        if (settings.getSelectionHandler() != null) {
            debouncedNotifier = $.debounce(() -> {
                UiUtils.runOnUiThread(() -> {
                    settings.getSelectionHandler().accept(selectionSnapshot);
                });

                return null;
            }, 250);
        }
    }

    @Override
    public void setClientAreaProvider(IClientAreaProvider provider) {
        super.setClientAreaProvider(provider);
    }

    public ColumnReorderLayer getColumnReorderLayer() {
        return this.columnReorderLayer;
    }

    public ColumnHideShowLayer getColumnHideShowLayer() {
        return this.columnHideShowLayer;
    }

    public SelectionLayer getSelectionLayer() {
        return this.selectionLayer;
    }

    public ViewportLayer getViewportLayer() {
        return this.viewportLayer;
    }

    private void registerSelectionListener() {
        // Runs for every event the selection layer fires, not only selection changes. The snapshot
        // is taken at once, while the handler call is delayed by the debouncer.
        this.selectionLayer.addLayerListener(evt -> {
            if (settings.getSelectionHandler() != null) {
                this.selectionSnapshot = DatagridSelectionUtils.getSelection(this.selectionLayer);
                debouncedNotifier.apply();
            }
        });
    }

    public RowHideShowLayer getRowHideShowLayer() {
        return rowHideShowLayer;
    }

}
