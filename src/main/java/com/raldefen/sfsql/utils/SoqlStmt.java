/*
 * Wraps one parsed SoqlStatement, as built by SfSqlUtils.parseSoql. It reads the FROM object, the
 * ALL ROWS flag and the select list from that statement on each call and keeps no copy.
 */
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.SelectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A single parsed SOQL query, as the query runner needs it: the object, the ALL ROWS flag and the
 * select list.
 */
public class SoqlStmt {

	private final SoqlStatement statement;

	public SoqlStmt(SoqlStatement statement) {
		this.statement = statement;
	}

	public SoqlStatement getStatement() {
		return statement;
	}

	/** The object after FROM. */
	public String getSobject() {
		return statement.getFromClause().getObject();
	}

	public boolean isAllRows() {
		return statement.isAllRows();
	}

	/**
	 * The items of the select list that come back with a value, in order: fields, functions,
	 * subqueries (named by their relationship) and TYPEOF (named by its relationship). * and
	 * FIELDS(...) are left out.
	 */
	public List<SelectField> getFields() {
		// Builds a new list on each call. Unlike SfSqlVisitor.getSelectedFields, it keeps
		// subqueries.
		return statement.getSelectClause().getFields().stream().filter(SelectField::isValueField)
				.collect(Collectors.toList());
	}
}
