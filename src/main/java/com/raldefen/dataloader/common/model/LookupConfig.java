/*
 * Holds the settings of a value lookup: the lookup type, a file and its match column, a parent
 * lookup field, a SOQL query with its lookup and value fields, and two policies for zero or
 * multiple matches. Which fields matter depends on type; the rest are simply stored.
 */
package com.raldefen.dataloader.common.model;

/**
 * How the value of a mapped field is looked up before it is written: in a file (file, the column
 * file_lookup_field to match and the column to take), through a parent record or a SOQL query, and
 * what to do when none or more than one row matches.
 */
public class LookupConfig {

	/**
	 * Starts as none, so a config with only file or soql filled in still has type none until the
	 * type is changed.
	 */
	private LookupType type = LookupType.none;
	private String file;
	private String file_lookup_field;
	private String parent_lookup_field;
	private String soql;
	private String soql_lookup_field;
	private String soql_value_field;
	/**
	 * Both match policies start as throw_error, and stay so unless set_null or pick_first is
	 * chosen.
	 */
	private LookupMatchMode none_match_mode = LookupMatchMode.throw_error;
	private LookupMatchMode more_match_mode = LookupMatchMode.throw_error;

	public LookupType getType() {
		return type;
	}

	public LookupConfig setType(LookupType type) {
		// Accepts null, which replaces the none default, so readers cannot assume type is
		// non-null.
		this.type = type;
		return this;
	}

	public String getFile() {
		return file;
	}

	public LookupConfig setFile(String file) {
		this.file = file;
		return this;
	}

	public String getFile_lookup_field() {
		return file_lookup_field;
	}

	public LookupConfig setFile_lookup_field(String file_lookup_field) {
		this.file_lookup_field = file_lookup_field;
		return this;
	}

	public String getParent_lookup_field() {
		return parent_lookup_field;
	}

	public LookupConfig setParent_lookup_field(String parent_lookup_field) {
		this.parent_lookup_field = parent_lookup_field;
		return this;
	}

	/**
	 * The query is stored as given. soql_lookup_field and soql_value_field name result fields, but
	 * nothing here checks that they appear in the query.
	 */
	public String getSoql() {
		return soql;
	}

	public LookupConfig setSoql(String soql) {
		this.soql = soql;
		return this;
	}

	public String getSoql_lookup_field() {
		return soql_lookup_field;
	}

	public LookupConfig setSoql_lookup_field(String soql_lookup_field) {
		this.soql_lookup_field = soql_lookup_field;
		return this;
	}

	public String getSoql_value_field() {
		return soql_value_field;
	}

	public LookupConfig setSoql_value_field(String soql_value_field) {
		this.soql_value_field = soql_value_field;
		return this;
	}

	public LookupMatchMode getNone_match_mode() {
		return none_match_mode;
	}

	public LookupConfig setNone_match_mode(LookupMatchMode none_match_mode) {
		this.none_match_mode = none_match_mode;
		return this;
	}

	public LookupMatchMode getMore_match_mode() {
		return more_match_mode;
	}

	public LookupConfig setMore_match_mode(LookupMatchMode more_match_mode) {
		this.more_match_mode = more_match_mode;
		return this;
	}

}
