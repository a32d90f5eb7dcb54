/*
 * Six plain constants with no data or methods; callers decide what each one means.
 */
package com.raldefen.realfire.internal.common.datatable.filter;

/**
 * Comparison of a filter item against a column's text.
 */
public enum FilterOperator {
	equals, not_equals, contains, does_not_contains, greater_than, less_than;
}
