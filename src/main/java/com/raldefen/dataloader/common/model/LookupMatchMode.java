/*
 * Three policies for zero or multiple lookup matches; LookupConfig starts both of its policies at
 * throw_error.
 */
package com.raldefen.dataloader.common.model;

/**
 * What a value lookup does when no row, or more than one row, matches.
 */
public enum LookupMatchMode {
	throw_error, set_null, pick_first;
}
