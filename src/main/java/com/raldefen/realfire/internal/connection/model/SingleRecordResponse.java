/*
 * A LinkedHashMap, so iterating the record gives the fields in the order they were put.
 */
package com.raldefen.realfire.internal.connection.model;

import java.util.LinkedHashMap;

/**
 * One record as returned by REST /sobjects/{object}/{id}: its field values by name, including the
 * "attributes" entry with the record's type and URL.
 */
public class SingleRecordResponse extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
