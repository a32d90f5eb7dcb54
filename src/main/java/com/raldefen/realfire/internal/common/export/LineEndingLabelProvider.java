/*
 * Shows each line-separator choice in the dialog's combo by the label LineSeparatorType itself
 * provides, casting each element to that type.
 */
package com.raldefen.realfire.internal.common.export;

import com.brsanthu.dataexporter.LineSeparatorType;

import org.eclipse.jface.viewers.ColumnLabelProvider;

class LineEndingLabelProvider extends ColumnLabelProvider {
    final ExportDataDialog dialog;

    LineEndingLabelProvider(ExportDataDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public String getText(Object element) {
        return ((LineSeparatorType) element).getLabel();
    }
}
