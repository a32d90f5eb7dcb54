/*
 * Builds a composite holding one TablePanel whose row header, column header and body providers all
 * read the same GridModel built from the given options. Filtering changes the model's row or
 * column list first and then refreshes the panel, so the providers read the filtered lists on the
 * next paint.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.realfire.internal.common.table.DatagridConfig;
import com.raldefen.realfire.internal.common.table.TablePanel;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;

import org.eclipse.swt.widgets.Composite;

public class DataGrid<R, C> extends DisposableComposite {
    private GridModel<R, C> model;
    private RowHeaderProvider<R, C> rowHeader;
    private ColumnHeaderProvider<R, C> columnHeader;
    private BodyDataProvider<R, C> bodyProvider;
    private TablePanel table;

    public DataGrid(Composite parent, GridOptions<R, C> options) {
        super(parent);
        // The model must exist before createLayers runs, because each provider keeps the model it
        // is given at construction.
        this.model = new GridModel<>(options);
        createLayers(this);
    }

    private void createLayers(Composite parent) {
        this.rowHeader = new RowHeaderProvider<>(this.model);
        this.columnHeader = new ColumnHeaderProvider<>(this.model);
        this.bodyProvider = new BodyDataProvider<>(this.model);

        DatagridConfig config = new DatagridConfig();
        config.setRowHeaderProvider(this.rowHeader);
        config.setColumnSource(this.columnHeader);
        config.setDataProvider(this.bodyProvider);
        config.setResizable(this.model.getOptions().isReadOnly());
        config.setNullText("");
        config.setRowHeight(this.model.getOptions().getRowHeaderWidth());

        // Each settings entry is passed to the config as an image name and its value; a null
        // settings map skips this step.
        if (this.model.getOptions().getSettings() != null) {
            for (String imageName : this.model.getOptions().getSettings().keySet()) {
                config.addImageName(imageName, this.model.getOptions().getSettings().get(imageName));
            }
        }

        // The panel is made last, so it receives a config that is already complete.
        this.table = new TablePanel(parent, config);
    }

    @Override
    protected void checkSubclass() {
    }

    public void filterRows(String query) {
        // The model's list is replaced before the refresh; in the other order the panel would
        // repaint from the old rows.
        this.model.filterRows(query);
        this.table.refreshTable();
    }

    public void filterColumns(String query) {
        this.model.filterColumns(query);
        this.table.refreshTable();
    }
}
