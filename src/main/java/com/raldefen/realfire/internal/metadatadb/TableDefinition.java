/*
 * Names a table and the ordered columns MetadataDatabase copies from each data object;
 * insertRecords uses getName as the target table and walks getColumns to collect values.
 */
package com.raldefen.realfire.internal.metadatadb;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition {

    private String name;

    private List<ColumnDefinition> columns = new ArrayList<>();

    private List<String> indexNames = new ArrayList<>();

    public TableDefinition() {

    }

    /**
     * Stores the given column list by reference through the fluent setters.
     */
    public TableDefinition(String name, List<ColumnDefinition> columns) {
        setName(name);
        setColumns(columns);
    }

    public String getName() {
        return name;
    }

    public TableDefinition setName(String name) {
        this.name = name;
        return this;
    }

    public List<ColumnDefinition> getColumns() {
        return columns;
    }

    public TableDefinition setColumns(List<ColumnDefinition> columns) {
        this.columns = columns;
        return this;
    }
}
