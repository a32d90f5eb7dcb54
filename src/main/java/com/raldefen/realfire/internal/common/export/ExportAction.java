/*
 * Action that opens the export dialog over the current modal shell. The rows come from the
 * supplier on every run, so each export sees the data of that moment, while the column list is
 * fixed when the action is built. toClipboard tells the dialog whether to export to the clipboard
 * or to a file.
 */
package com.raldefen.realfire.internal.common.export;

import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

public class ExportAction<T> extends Action {
    private final boolean toClipboard;
    private List<DataTableColumn<T>> columns;
    private Supplier<List<T>> rowSupplier;

    public ExportAction(String text, Supplier<List<T>> rowSupplier, List<DataTableColumn<T>> columns,
            boolean toClipboard) {
        super(text);
        this.rowSupplier = rowSupplier;
        this.columns = columns;
        this.toClipboard = toClipboard;
    }

    /**
     * Supplies no image descriptor for this action.
     */
    @Override
    public ImageDescriptor getImageDescriptor() {
        return null;
    }

    @Override
    public void run() {
        new ExportDataDialog<>(UiUtils.getModalShell(), rowSupplier.get(), columns, toClipboard).open();
    }
}
