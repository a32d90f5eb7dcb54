/*
 * Three field access levels, declared in the order none, read, edit.
 */
package com.raldefen.realfire.internal.compareprosets.fields.model;

/**
 * Access level that can be set on a field for a proset.
 */
public enum FieldAccessType {
	none, read, edit;
}
