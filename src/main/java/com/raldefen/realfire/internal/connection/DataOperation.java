/*
 * Six operations as lowercase constants; compound ones use an underscore, as in export_all and
 * insert_update.
 */
package com.raldefen.realfire.internal.connection;

/**
 * A data operation an object can be picked for; it decides which objects qualify (e.g. only
 * creatable objects for insert). export_all also exports deleted/archived rows.
 */
public enum DataOperation {
	export, export_all, insert, update, insert_update, delete;
}
