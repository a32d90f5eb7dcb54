/*
 * Holds chainable settings for a CSV table: whether editing is allowed, a selected row index, a
 * selection callback and a refresh action.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import java.util.function.Consumer;

public class TableOptions {

    private boolean editable;
    private Consumer<Boolean> selectionCallback;
    private Runnable refreshAction;
    /**
     * Stays -1 when no row has been set.
     */
    private int selectedRow = -1;

    /**
     * ColumnMenuContributor reads this flag to decide whether the row and column editing entries
     * are added to its menu.
     */
    public boolean getEditable() {
        return editable;
    }

    public TableOptions setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public Consumer<Boolean> getSelectionCallback() {
        return this.selectionCallback;
    }

    public Runnable getRefreshAction() {
        return refreshAction;
    }

    public int getSelectedRow() {
        return this.selectedRow;
    }

    public TableOptions setSelectedRow(int selectedRow) {
        this.selectedRow = selectedRow;
        return this;
    }
}
