/*
 * Turns statement text into parsed models and derived SOQL, and keeps no state between calls.
 * Every public method parses through parseToModel. The conversions go through single, which
 * demands exactly one statement of the expected kind, and then through buildSelect, which
 * assembles the select from the DML statement's object, condition and limit. expandSoql instead
 * edits the original text, using the start and end offsets the parser records on each select item.
 */
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.Assignment;
import com.raldefen.sfsql.sfsql.DeleteStatement;
import com.raldefen.sfsql.sfsql.DmlStatement;
import com.raldefen.sfsql.sfsql.Model;
import com.raldefen.sfsql.sfsql.PurgeStatement;
import com.raldefen.sfsql.sfsql.SelectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.UndeleteStatement;
import com.raldefen.sfsql.sfsql.UpdateStatement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Entry points of the statement parser: parse scripts, expand "select *", and turn the DML
 * statements (update, delete, undelete, purge) into the SOQL that selects the records they touch.
 * Syntax errors throw {@link DslException}.
 */
public class SfSqlUtils {

	private SfSqlUtils() {
	}

	/** Parses a script of one or more statements separated by semicolons. */
	public static ParsedState parseToModel(String script) {
		return new ParsedState(script, new SfSqlParser(script).parseModel());
	}

	public static SfSqlVisitor parse(String script) {
		// A syntax error throws before the visitor is built.
		return new SfSqlVisitor(parseToModel(script).getModel());
	}

	/** Parses text that must be exactly one SOQL query. */
	public static SoqlStmt parseSoql(String soql) {
		// Throws DslException when the text holds no statement, more than one, or a statement of
		// another kind.
		return new SoqlStmt(single(soql, SoqlStatement.class, "soql query"));
	}

	/** The statement's text as it stands in the script, without the separating semicolon. */
	public static String serialize(Statement statement) {
		return statement.getText();
	}

	/**
	 * Replaces the * of each query's select list by the fields fieldsProvider gives for the query's
	 * object, leaving out fields the list names already. Queries without *, and everything else in
	 * the text, stay as written.
	 */
	public static String expandSoql(String soql, Function<String, List<String>> fieldsProvider) {
		Model model = parseToModel(soql).getModel();
		StringBuilder sb = new StringBuilder(soql);
		List<Statement> statements = new ArrayList<>(model.getStatements());
		// replace from the end so the offsets before stay valid
		for (int s = statements.size() - 1; s >= 0; s--) {
			if (!(statements.get(s) instanceof SoqlStatement)) {
				continue;
			}
			SoqlStatement stmt = (SoqlStatement) statements.get(s);
			List<SelectField> items = stmt.getSelectClause().getFields();
			if (!stmt.getSelectClause().hasStar()) {
				continue;
			}
			// Example: "select *, Name from Account" with fields Id, Name and Industry. Name is
			// removed because the list already names it, so the * becomes "Id, Industry", giving
			// "select Id, Industry, Name from Account".
			List<String> provided = fieldsProvider.apply(stmt.getFromClause().getObject());
			// When the provider has no fields for the object, the * stays in the text.
			if (provided == null || provided.isEmpty()) {
				continue;
			}
			Map<String, String> fields = new LinkedHashMap<>();
			// Lower-case keys make fields that differ only in case count once; the first spelling
			// given wins.
			provided.forEach(f -> fields.putIfAbsent(f.toLowerCase(), f));
			items.stream().filter(f -> f.getKind() == SelectField.Kind.field)
					.forEach(f -> fields.remove(f.getName().toLowerCase()));
			String replacement = String.join(", ", fields.values());
			// Counted first so that the backward walk knows the first * by stars reaching zero.
			int stars = (int) items.stream().filter(SelectField::isStar).count();
			// Items are also walked backwards, so removing a later * never shifts an earlier one.
			// Example "select *, * from X": the * at index 1 sees stars 1 and is dropped with its
			// comma, then the * at index 0 takes the fields.
			for (int i = items.size() - 1; i >= 0; i--) {
				SelectField item = items.get(i);
				if (!item.isStar()) {
					continue;
				}
				stars--;
				// the first * takes the fields; a further one, or one with nothing left to add, goes
				// away together with its comma
				String text = stars == 0 ? replacement : "";
				if (!text.isEmpty() || items.size() == 1) {
					sb.replace(item.getStartOffset(), item.getEndOffset(), text);
				} else if (i > 0) {
					// Deletes from the previous item's end to the * end, which takes the
					// separating comma too.
					sb.replace(items.get(i - 1).getEndOffset(), item.getEndOffset(), "");
				} else {
					// A leading * with items after it is deleted up to the next item's start,
					// which takes the trailing comma.
					sb.replace(item.getStartOffset(), items.get(i + 1).getStartOffset(), "");
				}
			}
		}
		return sb.toString();
	}

	/** delete [from] Obj [where c] [limit n] gives select Id from Obj [where c] [limit n]. */
	public static String convertDeleteToSoqlStmt(String sql) {
		DeleteStatement stmt = single(sql, DeleteStatement.class, "delete statement");
		return buildSelect("Id", stmt, null, false);
	}

	/**
	 * update Obj set f = expr, ... [where c] [limit n] gives select Id, the set fields and the
	 * fields the expressions read, from Obj [where c] [limit n]. Each expression is handed to the
	 * validator first, which throws when it is no valid formula.
	 */
	public static String convertUpdateToSoqlStmt(String sql, Consumer<String> expressionValidator) {
		UpdateStatement stmt = single(sql, UpdateStatement.class, "update statement");
		// "id" goes in first, so Id always leads the select list, and a set Id or a referenced id
		// is not listed twice.
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("id", "Id");
		// Each expression is checked before its field is recorded, so an invalid formula throws
		// before any SOQL is built. A null validator skips the check.
		for (Assignment a : stmt.getAssignments()) {
			if (expressionValidator != null) {
				expressionValidator.accept(a.getExpression());
			}
			fields.putIfAbsent(a.getField().toLowerCase(), a.getField());
		}
		// Example: "update Account set Rating = 'Hot', rating = 'Cold' limit 5" gives "select Id,
		// Rating from Account limit 5", plus each field from getReferencedFields once.
		stmt.getReferencedFields().forEach(f -> fields.putIfAbsent(f.toLowerCase(), f));
		return buildSelect(String.join(", ", fields.values()), stmt, null, false);
	}

	/** purge [from] Obj [where c] [limit n] selects the deleted records of Obj, with ALL ROWS. */
	public static String convertPurgeToSoqlStmt(String sql) {
		PurgeStatement stmt = single(sql, PurgeStatement.class, "purge statement");
		// Example: "purge Account where Name = 'x' limit 5" gives "select Id from Account where
		// IsDeleted = true and (Name = 'x') limit 5 all rows".
		return buildSelect("Id", stmt, "IsDeleted = true", true);
	}

	/** undelete [from] Obj [where c] [limit n] selects the deleted records of Obj, with ALL ROWS. */
	public static String convertUndeleteToSoqlStmt(String sql) {
		UndeleteStatement stmt = single(sql, UndeleteStatement.class, "undelete statement");
		return buildSelect("Id", stmt, "IsDeleted = true", true);
	}

	/**
	 * The clause order is fixed: where, then limit, then all rows.
	 */
	private static String buildSelect(String fields, DmlStatement stmt, String extraCondition, boolean allRows) {
		StringBuilder soql = new StringBuilder("select ").append(fields).append(" from ").append(stmt.getObject());
		if (extraCondition != null && stmt.getWhereCondition() != null) {
			// The parentheses keep an OR inside the statement's own condition from mixing with the
			// added AND.
			soql.append(" where ").append(extraCondition).append(" and (").append(stmt.getWhereCondition()).append(")");
		} else if (extraCondition != null) {
			soql.append(" where ").append(extraCondition);
		} else if (stmt.getWhereCondition() != null) {
			soql.append(" where ").append(stmt.getWhereCondition());
		}
		if (stmt.getLimit() != null) {
			soql.append(" limit ").append(stmt.getLimit());
		}
		if (allRows) {
			soql.append(" all rows");
		}
		return soql.toString();
	}

	/**
	 * The whole text is parsed, so statements after a semicolon count too. "delete Account; delete
	 * Contact" reports 2, and empty text reports 0.
	 */
	private static <T extends Statement> T single(String text, Class<T> type, String what) {
		List<Statement> statements = parseToModel(text).getModel().getStatements();
		if (statements.size() != 1) {
			throw new DslException("Expected a single " + what + " but found " + statements.size() + " statements");
		}
		Statement stmt = statements.get(0);
		if (!type.isInstance(stmt)) {
			throw new DslException("Expected a " + what + " but found [" + stmt.getText() + "]");
		}
		return type.cast(stmt);
	}
}
