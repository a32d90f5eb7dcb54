/*
 * Viewer comparator attached to one table or tree column. Its constructor hooks a
 * ColumnHeaderSortListener onto the column header and sets the initial arrow. The listener then
 * reads sortDirection, table, itemsSupplier and onSorted, which are package-visible fields here,
 * and calls updateSortIndicator after each click. When the viewer itself sorts, rows are ordered
 * by the supplied comparator or, without one, by the column's label text.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public class ColumnSorter<T> extends ViewerComparator {

    private ColumnViewer viewer;

    @SuppressWarnings("rawtypes")
    private Comparator comparator = null;

    /**
     * 1 is ascending, -1 descending and SWT.NONE (0) unsorted; compare multiplies by this value,
     * so while it is 0 every pair compares equal.
     */
    int sortDirection = SWT.NONE;
    private final ColumnLabelProvider labelProvider;
    private Item column;
    DatatableConfig<T> table;
    Supplier<List<T>> itemsSupplier;
    Runnable onSorted;

    public ColumnSorter(ColumnViewer viewer, ColumnLabelProvider labelProvider, Item column, int direction, Comparator comparator) {
        this.labelProvider = labelProvider;
        this.column = column;
        this.viewer = viewer;
        this.comparator = comparator;
        ColumnHeaderSortListener columnHeaderSortListener = new ColumnHeaderSortListener(this, column);
        if (this.column instanceof TableColumn) {
            ((TableColumn) this.column).addSelectionListener(columnHeaderSortListener);
        }

        if (this.column instanceof TreeColumn) {
            ((TreeColumn) this.column).addSelectionListener(columnHeaderSortListener);
        }
        updateSortIndicator(this, direction);
    }

    /**
     * Sets the direction on the passed sorter, while the arrow is drawn on this sorter's column.
     * SWT.NONE clears the parent's sort column and removes the viewer's comparator but leaves
     * cs.sortDirection as it was.
     */
    public void updateSortIndicator(ColumnSorter<T> cs, int direction) {
        if (column instanceof TableColumn) {
            Table parent = ((TableColumn) column).getParent();
            if (direction == SWT.NONE) {
                // reset
                parent.setSortColumn(null);
                parent.setSortDirection(SWT.NONE);
                viewer.setComparator(null);
            } else {
                parent.setSortColumn((TableColumn) column);
                cs.sortDirection = direction;
                // Direction 1 shows SWT.DOWN, and any other non-zero value shows SWT.UP.
                if (direction == 1) {
                    parent.setSortDirection(SWT.DOWN);
                } else {
                    parent.setSortDirection(SWT.UP);
                }
            }
        } else if (column instanceof TreeColumn) {
            Tree parent = ((TreeColumn) column).getParent();
            if (direction == SWT.NONE) {
                // reset
                parent.setSortColumn(null);
                parent.setSortDirection(SWT.NONE);
                viewer.setComparator(null);
            } else {
                parent.setSortColumn((TreeColumn) column);
                cs.sortDirection = direction;
                if (direction == 1) {
                    parent.setSortDirection(SWT.DOWN);
                } else {
                    parent.setSortDirection(SWT.UP);
                }
            }
        }
        viewer.getComparator();
    }

    public int compare(Viewer viewer, Object e1, Object e2) {
        // Example: without a comparator, labels apple and Banana give a negative value; with
        // sortDirection -1 the result turns positive, putting Banana first.
        return sortDirection * compareValues(viewer, e1, e2);
    }

    protected int compareValues(Viewer viewer, Object e1, Object e2) {
        if (comparator != null) {
            return comparator.compare(e1, e2);
        }
        // Without a comparator, the column's label texts are compared case-insensitively, with
        // null labels treated as empty so they sort before any non-empty text.
        String leftColumnText = labelProvider.getText(e1);
        String rightColumnText = labelProvider.getText(e2);

        if (leftColumnText == null) {
            leftColumnText = ""; //$NON-NLS-1$
        }
        if (rightColumnText == null) {
            rightColumnText = ""; //$NON-NLS-1$
        }
        return (leftColumnText.toLowerCase()).compareToIgnoreCase(rightColumnText.toLowerCase());
    }

    /**
     * Setters return this for chaining; table must be set before any header click, because the
     * listener reads it first.
     */
    public ColumnSorter<T> setTable(DatatableConfig<T> table) {
        this.table = table;
        return this;
    }

    public ColumnSorter<T> setItemsSupplier(Supplier<List<T>> itemsSupplier) {
        this.itemsSupplier = itemsSupplier;
        return this;
    }

    public ColumnSorter<T> setOnSorted(Runnable onSorted) {
        this.onSorted = onSorted;
        return this;
    }

}
