/*
 * Typed view over a GlobalValueSet query row, reading its master label through the lowercase key
 * "masterlabel".
 */
package com.raldefen.realfire.internal.connection.model.valueset;

import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

/**
 * A GlobalValueSet row.
 */
public class ValueSetRecord extends SfdcRecord {

	public String getMasterLabel() {
		return getString("masterlabel");
	}
}
