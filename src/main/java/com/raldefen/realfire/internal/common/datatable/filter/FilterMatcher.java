/*
 * Decides whether one table row passes a DatatableFilter. For each filter item it looks up the
 * item's column in the DatatableConfig, reads that row's value through the column's sort or value
 * provider, and tests it with the item's operator. matches walks the items and calls matchesItem,
 * which works out blankness and the text form of the value once. matchesItem then hands these to
 * one of four comparison helpers, and the two negative operators reuse the positive helpers and
 * invert their answer.
 */
package com.raldefen.realfire.internal.common.datatable.filter;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DataTableColumn;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilter;
import com.raldefen.realfire.internal.common.datatable.filter.model.DatatableFilterItem;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps only the table configuration and no per-call state, so one instance can test any number of
 * rows.
 */
public class FilterMatcher<T> {
    private DatatableConfig<T> source;

    public FilterMatcher(DatatableConfig<T> source) {
        this.source = source;
    }

    /**
     * A null filter, or one with no items, accepts the row; otherwise every item must pass.
     */
    public boolean matches(DatatableFilter dtFilter, T filterValue) {
        if(dtFilter == null)
            return true;

        for(DatatableFilterItem filterItem : dtFilter.getItems()) {
            DataTableColumn<T> dataTableColumn = this.source.getColumn(filterItem.getField());
            // an unknown column makes the whole filter match
            if (dataTableColumn == null)
                return true;
            Object value;
            // When a column has a sort provider, its output, not the displayed value, is what the
            // item is tested against.
            if(dataTableColumn.getSortProvider() != null)
                value = dataTableColumn.getSortProvider().apply(filterValue);
            else
                value = dataTableColumn.getValueProvider().apply(filterValue);

            boolean matched = matchesItem(filterItem, value);
            if (!matched)
                return false;
        }
        return true;
    }

    private boolean matchesItem(DatatableFilterItem filterItem, Object value) {
        // Blankness of both sides and the text form of the row value are worked out once here and
        // shared by every operator helper.
        boolean isValueBlank = Dtils.isBlank(filterItem.getValue());
        boolean isFieldBlank = Dtils.isBlank(value);
        String valueStr = TypeUtils.toString(value);

        switch (filterItem.getOperator()) {
            case equals:
                return matchesEquals(filterItem, isValueBlank, isFieldBlank, valueStr, value);
            // Inverting matchesEquals also inverts its blank rules: both sides blank gives false
            // here, while exactly one blank side gives true.
            case not_equals:
                return !matchesEquals(filterItem, isValueBlank, isFieldBlank, valueStr, value);
            case contains:
                return matchesContains(filterItem, isValueBlank, isFieldBlank, valueStr, value);
            case does_not_contains:
                return !matchesContains(filterItem, isValueBlank, isFieldBlank, valueStr, value);
            case greater_than:
                return matchesGreaterThan(filterItem, isValueBlank, isFieldBlank, valueStr, value);
            case less_than:
                return matchesLessThan(filterItem, isValueBlank, isFieldBlank, valueStr, value);
        }
        // Any operator without a case above rejects the row.
        return false;
    }

    /**
     * Both sides blank counts as a match and exactly one blank side as a miss; otherwise the row
     * passes if its number is above any one of the item's values, so a row value 3 against values
     * 5 and 1 passes because 3 > 1.
     */
    private boolean matchesGreaterThan(DatatableFilterItem filterItem, boolean isValueBlank, boolean isFieldBlank, String valueStr, Object value) {
        if(isValueBlank && isFieldBlank)
            return true;

        if(isValueBlank || isFieldBlank)
            return false;

        double fieldDouble = TypeUtils.toDouble(valueStr);

        for(String str : filterItem.getValues()) {
            double val = TypeUtils.toDouble(str);
            if(fieldDouble > val)
                return true;
        }
        return false;
    }

    /**
     * Mirrors matchesGreaterThan with the comparison reversed: a row value 3 against values 1 and
     * 5 passes because 3 < 5.
     */
    private boolean matchesLessThan(DatatableFilterItem filterItem, boolean isValueBlank, boolean isFieldBlank, String valueStr, Object value) {
        if(isValueBlank && isFieldBlank)
            return true;

        if(isValueBlank || isFieldBlank)
            return false;

        double fieldDouble = TypeUtils.toDouble(valueStr);

        for(String str : filterItem.getValues()) {
            double val = TypeUtils.toDouble(str);
            if(fieldDouble < val)
                return true;
        }
        return false;
    }

    /**
     * Passes when the row text contains any one of the item's values as a substring, ignoring
     * case, so "Formula (Date)" contains "date"; the blank rules are the same as in the other
     * helpers.
     */
    private boolean matchesContains(DatatableFilterItem filterItem, boolean isValueBlank, boolean isFieldBlank, String valueStrLowerCase, Object value) {
        if(isValueBlank && isFieldBlank)
            return true;

        if(isValueBlank || isFieldBlank)
            return false;

        boolean matches = false;

        for(String str : filterItem.getValues()) {
            if(StringUtils.containsIgnoreCase(valueStrLowerCase, str)) {
                matches = true;
                break;
            }
        }

        if(!matches)
            return false;
        else
            return true;
    }

    /**
     * Same shape as matchesContains, but the whole row text must equal one value ignoring case, so
     * "TEXT" equals "Text" but "Text Area" does not.
     */
    private boolean matchesEquals(DatatableFilterItem filterItem, boolean isValueBlank, boolean isFieldBlank, String valueStrLowerCase, Object value) {
        if(isValueBlank && isFieldBlank)
            return true;

        if(isValueBlank || isFieldBlank)
            return false;

        boolean matches = false;

        for(String str : filterItem.getValues()) {
            if(StringUtils.equalsIgnoreCase(valueStrLowerCase, str)) {
                matches = true;
                break;
            }
        }

        if(!matches)
            return false;
        else
            return true;
    }
}
