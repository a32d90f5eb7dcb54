/*
 * Lookup sources; none is the starting type of a LookupConfig.
 */
package com.raldefen.dataloader.common.model;

/**
 * Where a mapped value is looked up: nowhere, in a file, in a parent record or through a SOQL query.
 */
public enum LookupType {
	none, from_file, from_parent, from_soql;
}
