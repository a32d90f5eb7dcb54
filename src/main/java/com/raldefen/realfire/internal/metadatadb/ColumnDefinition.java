/*
 * Describes one table column as a pair of names: the bean property read from each source object
 * and the key the value is stored under in the record. Its FieldType picks the value conversion.
 * The setters are fluent, so a column can be built inside a list literal.
 */
package com.raldefen.realfire.internal.metadatadb;

import com.raldefen.common.core.model.FieldType;

public class ColumnDefinition {
    private String propertyName;

    private String columnName;

    private FieldType fieldType;

    /**
     * Defaults to 255 unless setLength overrides it, as the long-text columns in TableDefinitions
     * do with 10000.
     */
    private int length = 255;

    private String source;

    private boolean primaryKey;

    /**
     * Uses one name for both property and column; for example, ("label", string) reads property
     * label into column label.
     */
    public ColumnDefinition(String name, FieldType type) {
        this(name, name, type);
    }

    public ColumnDefinition(String propertyName, String columnName, FieldType fieldType) {
        this.propertyName = propertyName;
        this.columnName = columnName;
        this.fieldType = fieldType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getColumnName() {
        return columnName;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public ColumnDefinition setLength(int length) {
        this.length = length;
        return this;
    }

    public ColumnDefinition setSource(String source) {
        this.source = source;
        return this;
    }

    public ColumnDefinition setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
        return this;
    }
}
