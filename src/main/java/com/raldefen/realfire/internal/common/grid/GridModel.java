/*
 * Holds the row and column lists that the grid providers read. They start as the options' own
 * lists and are swapped for filtered copies. Filtering compares each item's label, its UI label or
 * else its toString, against a SearchQuery; a blank query restores the options' lists. Providers
 * look up objects by index in the current lists, so an index is valid only for the list state it
 * came from.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.UILabelProvider;
import com.raldefen.realfire.internal.common.SearchQuery;

import java.util.List;
import java.util.stream.Collectors;

public class GridModel<R, C> {
    private GridOptions<R, C> options;

    /**
     * Each field holds either the options' list itself or a new list from filtering; this class
     * never changes a list in place.
     */
    private List<R> rows;
    private List<C> columns;

    public GridModel(GridOptions<R, C> options) {
        this.options = options;
        loadItems();
    }

    private void loadItems() {
        this.rows = this.options.getRows();
        this.columns = this.options.getColumns();
    }


    public GridOptions<R, C> getOptions() {
        return options;
    }

    public List<R> getRows() {
        return rows;
    }

    public List<C> getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return getColumns().size();
    }

    public C getColumn(int index) {
        return getColumns().get(index);
    }

    /**
     * Returns null for null, the UI label for a UILabelProvider, and toString for anything else;
     * the filters wrap the result in String.valueOf, so a null item is matched against the text
     * "null".
     */
    public Object labelOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof UILabelProvider) {
            return ((UILabelProvider) value).getUILabel();
        } else if (value instanceof UILabelProvider) {
            return ((UILabelProvider) value).getUILabel();
        }
        return value.toString();
    }

    public int getRowCount() {
        return getRows().size();
    }

    public R getRow(int index) {
        return getRows().get(index);
    }

    public void filterRows(String query) {
        // A blank query puts back the options' list instance itself, not a copy.
        if (Dtils.isBlank(query)) {
            this.rows = this.options.getRows();
            return;
        }
        SearchQuery q = new SearchQuery(true)
                .setQuery(query);
        // Each filter starts again from the options' full list, so queries do not stack: filtering
        // by "ab" after "a" searches all rows again, not just those that matched "a".
        this.rows = this.options.getRows()
                .stream().filter(r -> q.matches(String.valueOf(labelOf(r))))
                .collect(Collectors.toList());

        System.out.println(this.rows);
    }

    public void filterColumns(String query) {
        if (Dtils.isBlank(query)) {
            this.columns = this.options.getColumns();
            return;
        }
        SearchQuery q = new SearchQuery(true)
                .setQuery(query);
        this.columns = this.options.getColumns()
                .stream().filter(c -> q.matches(String.valueOf(labelOf(c))))
                .collect(Collectors.toList());
    }
}
