/*
 * Maps an sobject field's type code to the datatable ColumnType used for its column.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.common.core.model.FieldType;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.Arrays;

public class ColumnTypeMapper {

	public static ColumnType toColumnType(SobjectField field) {
		ColumnType type = null;
		// A text type matches in any letter case and returns before the FieldType lookup.
		if (field.getType().equalsIgnoreCase("text")) {
			return ColumnType.text;
		}

		FieldType fieldType = FieldType.fromCode(field.getType());
		if (Arrays.asList(FieldType.boolean_).contains(fieldType)) {
			type = ColumnType.boolean_;
		} else if (Arrays.asList(FieldType.currency, FieldType.double_, FieldType.percent).contains(fieldType)) {
			type = ColumnType.number;
		} else if (Arrays.asList(FieldType.int_).contains(fieldType)) {
			type = ColumnType.integer;
		} else if (Arrays.asList(FieldType.datetime, FieldType.date).contains(fieldType)) {
			type = ColumnType.date;
		} else {
			type = ColumnType.text;
		}
		return type;
	}

}
