/*
 * isNumeric is true for number, integer and percent; text, boolean_, date and datetime are not
 * numeric.
 */
package com.raldefen.realfire.internal.common.datatable;

/**
 * Value type of a data table column; decides how its values are sorted and shown.
 */
public enum ColumnType {
	text, boolean_, number, integer, percent, date, datetime;

	public boolean isNumeric() {
		return this == number || this == integer || this == percent;
	}
}
