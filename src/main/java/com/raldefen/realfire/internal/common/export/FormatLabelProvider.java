/*
 * Labels each entry of the format combo as the format's label followed by its extension in
 * parentheses, casting the element to ExportFormat.
 */
package com.raldefen.realfire.internal.common.export;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class FormatLabelProvider extends ColumnLabelProvider {
    final ExportDataDialog dialog;

    FormatLabelProvider(ExportDataDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getText(Object element) {
        return ((ExportFormat) element).getLabel() + " (" + ((ExportFormat) element).getExtension() + ")";
    }
}
