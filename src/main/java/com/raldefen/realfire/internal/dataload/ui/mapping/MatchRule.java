/*
 * Constant names are lowercase and used as they stand, so name() returns e.g. "ignore_c", and
 * ordinal() follows the declared order.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping;

/**
 * Rules of the automatic mapping, strictest first: exact names, names without the "__c" suffix,
 * then also with underscores read as spaces, then also with spaces and underscores dropped.
 */
public enum MatchRule {
	exact, ignore_c, ingnore_underscore, ignore_spaceunderscore;
}
