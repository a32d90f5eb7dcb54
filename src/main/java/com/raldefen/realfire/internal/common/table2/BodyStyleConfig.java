/*
 * Registers per-column painters and editors on top of the theme configuration. Each is keyed by
 * "COL_" plus the column's UI label, the same label TableBodyProvider puts on every body cell of
 * that column. When the definition's header is not visible, only the theme's registration runs.
 * For each column, only the first rule that matches is applied.
 */
package com.raldefen.realfire.internal.common.table2;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableModel;
import com.raldefen.realfire.internal.common.table.ThemeConfiguration;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;

public class BodyStyleConfig<T> extends ThemeConfiguration {
    private DatatableModel<T> model;
    private DatatableConfig<T> definition;

    public BodyStyleConfig(DatatableModel<T> model, DatatableConfig<T> definition) {
        super(definition.getSizing());
        
        this.model = model;
        this.definition = definition;
    }


    @Override
    public void configureRegistry(IConfigRegistry configRegistry) {
        super.configureRegistry(configRegistry);

        if (!this.definition.isHeaderVisible()) {
            return;
        }


        for (DataTableColumn column : this.definition.getColumns()) {
            // This must match the label built in TableBodyProvider; two columns with the same UI
            // label share one key.
            String label = "COL_" + column.getUILabel();

            // A disabled column gets no editor, but a disabled boolean column still gets a check
            // box painter, so its values are drawn as boxes.
            if (!column.isEnabled()) {
                if (column.getType() == ColumnType.boolean_) {
                    registerCheckBoxPainter(configRegistry, label);
                }
                continue;
            } else if (column.getType() == ColumnType.boolean_) {
                registerCheckBoxEditor(configRegistry, label);
            } else if (column.getCellEditor() != null) {
                registerDialogEditor(configRegistry, label, column.getCellEditor());
            } else if (!column.getOptions().isEmpty()) {
                registerComboBoxEditor(configRegistry, label, column.getOptions(), column.isEditable());
            } else if (column.getType() == ColumnType.text) {
                if (column.isHidden()) {
                    registerMultiLineEditor(configRegistry, label);
                } else {
                    registerTextEditor(configRegistry, label);
                }
            }
        }

    }
}
