/*
 * Supplies a grid cell's value, style labels and text for one row object and one column object;
 * every method defaults to null, which the body provider reads as no value, no labels or no text.
 */
package com.raldefen.realfire.internal.common.grid;

import java.util.List;

public interface CellDataSource<R, C> {
    default Object getValue(R row, C column) {
        return null;
    }

    default List<String> getLabels(R row, C column) {
        return null;
    }

    default String getText(R row, C column) {
        return null;
    }
}
