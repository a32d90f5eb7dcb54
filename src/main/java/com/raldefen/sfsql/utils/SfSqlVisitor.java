/*
 * Sorts the statements of a parsed model into SOQL, SOSL and DML lists, once, in the constructor,
 * keeping script order. A statement of any other kind is kept nowhere. The list getters hand out
 * read-only views of these lists. The select-list methods read only the SOQL list and build a new
 * list on every call.
 */
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.DmlStatement;
import com.raldefen.sfsql.sfsql.Model;
import com.raldefen.sfsql.sfsql.SelectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.SoslStatement;
import com.raldefen.sfsql.sfsql.Statement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Walks a parsed script and sorts its statements by kind; gives the select lists of its top-level
 * queries.
 */
public class SfSqlVisitor {

	private final List<SoqlStatement> soqlStatements = new ArrayList<>();
	private final List<SoslStatement> soslStatements = new ArrayList<>();
	private final List<DmlStatement> dmlStatements = new ArrayList<>();

	public SfSqlVisitor(Model model) {
		for (Statement s : model.getStatements()) {
			if (s instanceof SoqlStatement) {
				soqlStatements.add((SoqlStatement) s);
			} else if (s instanceof SoslStatement) {
				soslStatements.add((SoslStatement) s);
			} else if (s instanceof DmlStatement) {
				dmlStatements.add((DmlStatement) s);
			}
		}
	}

	public List<SoqlStatement> getSoqlStatements() {
		return Collections.unmodifiableList(soqlStatements);
	}

	public List<SoslStatement> getSoslStatements() {
		return Collections.unmodifiableList(soslStatements);
	}

	public List<DmlStatement> getDmlStatements() {
		return Collections.unmodifiableList(dmlStatements);
	}

	/**
	 * The select items of the queries that give a column of their own: fields and functions, not
	 * subqueries, * or FIELDS(...).
	 */
	public List<SelectField> getSelectedFields() {
		// Items come in script order, and in select-list order within each query.
		List<SelectField> fields = new ArrayList<>();
		for (SoqlStatement s : soqlStatements) {
			s.getSelectClause().getFields().stream().filter(f -> f.isValueField() && !f.isSubquery())
					.forEach(fields::add);
		}
		return fields;
	}

	/** The child relationships queried by subqueries of the select lists, e.g. Contacts. */
	public List<String> getSelectedChildFields() {
		// There is one name per subquery, as getName gives it; a repeated relationship appears
		// once for each subquery.
		List<String> names = new ArrayList<>();
		for (SoqlStatement s : soqlStatements) {
			s.getSelectClause().getFields().stream().filter(SelectField::isSubquery)
					.forEach(f -> names.add(f.getName()));
		}
		return names;
	}
}
