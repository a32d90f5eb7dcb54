/*
 * Mutable holder for what a grid is built from: the row and column objects, the cell data source,
 * a map of settings, and sizes. Each setter returns this, so calls can be chained. Default width,
 * row header width and read-only have only getters, so they keep 150, 25 and false.
 */
package com.raldefen.realfire.internal.common.grid;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GridOptions<R, C> {
    /**
     * Rows and columns start as empty lists, not null, so a grid built without setRows or
     * setColumns has zero rows or columns.
     */
    private List<R> rows = new ArrayList<>();
    private List<C> columns =  new ArrayList<>();
    /**
     * There is no default; it must be set before the body is painted, because BodyDataProvider
     * calls it without a null check.
     */
    private CellDataSource<R, C> dataSource;
    private Map<String, String> settings = Dtils.newMapIgnoreCase();
    private int defaultWidth = 150;
    private int defaultHeight = 300;
    private int rowHeaderWidth = 25;
    private boolean readOnly;

    public List<R> getRows() {
        return rows;
    }

    public GridOptions<R, C> setRows(List<R> rows) {
        this.rows = rows;
        return this;
    }

    public List<C> getColumns() {
        return columns;
    }

    public GridOptions<R, C> setColumns(List<C> columns) {
        this.columns = columns;
        return this;
    }

    public CellDataSource<R, C> getDataSource() {
        return dataSource;
    }

    public GridOptions<R, C> setDataSource(CellDataSource<R, C> dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    public Map<String, String> getSettings() {
        return settings;
    }

    public GridOptions<R, C> setSettings(Map<String, String> settings) {
        this.settings = settings;
        return this;
    }

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public int getDefaultHeight() {
        return defaultHeight;
    }

    public GridOptions<R, C> setDefaultHeight(int defaultHeight) {
        this.defaultHeight = defaultHeight;
        return this;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public int getRowHeaderWidth() {
        return rowHeaderWidth;
    }
}
