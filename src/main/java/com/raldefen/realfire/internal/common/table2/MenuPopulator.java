/*
 * Fills a table's context menu on each request. The definition's own action handler adds its
 * entries first, then ExportMenuBuilder adds the copy and export entries. All rows are read from
 * the model on each call; selected rows come from a supplier that the owner sets after
 * construction.
 */
package com.raldefen.realfire.internal.common.table2;

import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.table.DatagridMenuBuilderRequest;
import com.raldefen.realfire.internal.common.table.DatagridMenuPopulator;

import java.util.List;
import java.util.function.Supplier;

public class MenuPopulator<T> implements DatagridMenuPopulator {
    /**
     * Despite its name, this holds the whole definition, used here for its action handler and its
     * column list.
     */
    private final DatatableConfig<T> columns;
    private DatatableModel<T> model;
    private ExportMenuBuilder<T> menuBuilder = new ExportMenuBuilder<>();
    private Supplier<List<T>> rowsSupplier;


    public MenuPopulator(DatatableConfig<T> columns, DatatableModel<T> model) {
        this.columns = columns;
        this.model = model;
    }

    @Override
    public void populateMenu(DatagridMenuBuilderRequest req) {
        // Handler entries are added before the export entries, so they appear above them in the
        // menu.
        if (this.columns.getActionHandler() != null) {
            this.columns.getActionHandler().accept(req.getSelectionUtils());
        }

        this.menuBuilder.buildMenu(req, this.columns, () -> this.model.getRows(), rowsSupplier);
    }

    /**
     * Must be called before the first populateMenu, because buildMenu calls the supplier without a
     * null check.
     */
    public void setRowsSupplier(Supplier<List<T>> rowsSupplier) {
        this.rowsSupplier = rowsSupplier;
    }
}
