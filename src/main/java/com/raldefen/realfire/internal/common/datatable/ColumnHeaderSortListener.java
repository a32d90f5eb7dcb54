/*
 * Handles clicks on a sortable column header: it builds a SortRequest for the column and the
 * current direction, passes it to the table's handler, then flips the sorter's direction and
 * header arrow and runs the sorter's onSorted callback.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;

import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Item;

class ColumnHeaderSortListener extends CheckedSelectionAdapter {

    final ColumnSorter sorter;
    private final Item column;

    ColumnHeaderSortListener(ColumnSorter sorter, Item column) {
        this.sorter = sorter;
        this.column = column;
    }

    @Override
    public void rfeWidgetSelected(SelectionEvent e) {
        if (!sorter.table.isDefaultVisible()) {
            return;
        }
        int direction = sorter.sortDirection;
        Consumer contextActionHandler = Dtils.firstNotNull(sorter.table.getContextMenuHandler(),
                new SortRequestHandler<>(sorter.table));
        SortRequest request = new SortRequest<>().setColumn(column.getText())
                .setAscending(direction == 1);
        if (sorter.itemsSupplier != null) {
            request.setItems((List) sorter.itemsSupplier.get());
        }
        contextActionHandler.accept(request);

        // Example: direction 1 sends ascending and stores -1, so the next click sends descending;
        // 0 or -1 both store 1.
        direction = direction == 1 ? -1 : 1;
        sorter.updateSortIndicator(sorter, direction);

        if (sorter.onSorted != null) {
            sorter.onSorted.run();
        }

    }
}
