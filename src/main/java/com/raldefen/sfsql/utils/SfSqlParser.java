/*
 * Splits the lexer's tokens into statements at top-level semicolons and parses each by its first
 * keyword into the model classes, throwing DslException at the first error. Each parse method
 * takes a half-open token range [from, to) without the semicolon and moves an index through it.
 * lastFromObject is the only state carried between calls: parseSoql sets it and parseStatement
 * reads it right after, to check how the outer query ends. Statement and item texts are cut from
 * the source by token offsets, so they keep the user's spacing and comments.
 */
package com.raldefen.sfsql.utils;

import com.raldefen.sfsql.sfsql.Assignment;
import com.raldefen.sfsql.sfsql.DeleteStatement;
import com.raldefen.sfsql.sfsql.FromClause;
import com.raldefen.sfsql.sfsql.Model;
import com.raldefen.sfsql.sfsql.PurgeStatement;
import com.raldefen.sfsql.sfsql.SelectClause;
import com.raldefen.sfsql.sfsql.SelectField;
import com.raldefen.sfsql.sfsql.SoqlStatement;
import com.raldefen.sfsql.sfsql.SoslStatement;
import com.raldefen.sfsql.sfsql.Statement;
import com.raldefen.sfsql.sfsql.UndeleteStatement;
import com.raldefen.sfsql.sfsql.UpdateStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hand-written parser of scripts made of SOQL queries, SOSL searches and the DML statements update,
 * delete, undelete and purge, separated by semicolons.
 * <p>
 * The parts the application works with are parsed in full: the select list of a query (fields,
 * functions, aliases, subqueries, TYPEOF), its FROM object and a trailing ALL ROWS, and the object,
 * set list, where condition and limit of a DML statement. What follows the FROM object of a query
 * is only checked for balanced parentheses and a complete ending; Salesforce checks the rest.
 */
final class SfSqlParser {

	/** Functions whose value comes back under the name of the field they wrap. */
	private static final Set<String> FIELD_WRAPPERS = new HashSet<>(Arrays.asList("tolabel", "convertcurrency", "format"));

	/** Words after which a statement cannot end. */
	private static final Set<String> DANGLING_WORDS = new HashSet<>(Arrays.asList("where", "and", "or", "not", "by",
			"order", "group", "having", "limit", "offset", "with", "like", "in", "includes", "excludes", "using",
			"scope", "returning"));

	/** Keywords that may follow the FROM object (so they are no alias). */
	private static final Set<String> FROM_FOLLOWERS = new HashSet<>(Arrays.asList("where", "with", "group", "order",
			"limit", "offset", "for", "update", "all", "using"));

	private final String src;
	/**
	 * Produced once, in the constructor, so a lexing error is thrown when the parser is created.
	 */
	private final List<Token> tokens;
	/** Index of the FROM object of the query parsed last (the outer one, as it is parsed last). */
	private int lastFromObject;

	SfSqlParser(String src) {
		this.src = src == null ? "" : src;
		// The lexer gets the same string kept in src, so token offsets index src directly.
		this.tokens = new SfSqlLexer(this.src).tokenize();
	}

	/**
	 * Must be called once per parser, as lastFromObject is overwritten by each query.
	 */
	Model parseModel() {
		List<Statement> statements = new ArrayList<>();
		int i = 0;
		while (i < tokens.size()) {
			// Lone or repeated semicolons produce no statement, so ";;" yields an empty model.
			if (tokens.get(i).is(Token.Type.semicolon)) {
				i++;
				continue;
			}
			int end = findStatementEnd(i);
			statements.add(parseStatement(i, end));
			// Skips the closing semicolon; when end is the token count the loop stops.
			i = end + 1;
		}
		return new Model(statements);
	}

	/** Index of the semicolon ending the statement starting at from, or the token count. */
	private int findStatementEnd(int from) {
		// Parentheses are tracked so a semicolon is valid only at depth 0; e.g. "select (select
		// Id;" fails at the ';'.
		int depth = 0;
		Token lastOpen = null;
		List<Token> open = new ArrayList<>();
		for (int i = from; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t.is(Token.Type.lparen)) {
				open.add(t);
				depth++;
			} else if (t.is(Token.Type.rparen)) {
				if (depth == 0) {
					// A ')' with nothing open is reported at once.
					throw error("Unexpected ')'", t);
				}
				open.remove(open.size() - 1);
				depth--;
			} else if (t.is(Token.Type.semicolon) && depth == 0) {
				return i;
			} else if (t.is(Token.Type.semicolon)) {
				throw error("Missing ')' before ';'", t);
			}
		}
		if (depth > 0) {
			lastOpen = open.get(open.size() - 1);
			// Reports the innermost '(' still open at the end of the script.
			throw error("Missing ')' for '('", lastOpen);
		}
		return tokens.size();
	}

	/**
	 * tokens[from] decides the kind; the range never contains its ending semicolon.
	 */
	private Statement parseStatement(int from, int to) {
		Token first = tokens.get(from);
		if (first.isKeyword("select")) {
			SoqlStatement stmt = parseSoql(from, to);
			// The FROM object may itself be named like a keyword (Group, Order), so only what
			// follows it is checked.
			if (to > lastFromObject + 1) {
				// Runs only when tokens follow the outer FROM object; e.g. "select Id from Account
				// where" fails on "where", while "select Id from Group" is accepted.
				checkEnding(lastFromObject + 1, to);
			}
			return stmt;
		}
		if (first.isKeyword("find")) {
			return parseSosl(from, to);
		}
		if (first.isKeyword("update")) {
			return parseUpdate(from, to);
		}
		if (first.isKeyword("delete") || first.isKeyword("undelete") || first.isKeyword("purge")) {
			return parseDeleteLike(from, to);
		}
		// The error is reported at the first token, with its line and column.
		throw error("Unexpected '" + first.text + "', expecting select, find, update, delete, undelete or purge", first);
	}

	// ---------------------------------------------------------------- SOQL

	/**
	 * Parses tokens [from, to) as one query; tokens[from] is SELECT.
	 */
	private SoqlStatement parseSoql(int from, int to) {
		// Also called recursively for subqueries, on the range inside their parentheses.
		List<SelectField> fields = new ArrayList<>();
		// Counts unaliased functions only, giving their expr0, expr1 ... names in order.
		int exprCount = 0;
		int i = from + 1;
		if (i >= to || tokens.get(i).isKeyword("from")) {
			// Catches "select from X" and a SELECT with nothing after it.
			throw error("Missing fields in select clause", i < to ? tokens.get(i) : tokens.get(to - 1));
		}

		while (true) {
			if (i >= to) {
				throw error("Missing FROM clause", tokens.get(to - 1));
			}
			Token t = tokens.get(i);
			int itemStart = i;
			SelectField.Kind kind;
			String name = null;
			SoqlStatement subquery = null;

			if (t.is(Token.Type.star)) {
				kind = SelectField.Kind.star;
				i++;
			} else if (t.is(Token.Type.lparen)) {
				int close = matching(i);
				if (i + 1 >= close || !tokens.get(i + 1).isKeyword("select")) {
					throw error("Unexpected '(' in select clause, expecting a subquery", t);
				}
				// The recursive call sets lastFromObject to the subquery's FROM object; the outer
				// query overwrites it later, as its own FROM follows.
				subquery = parseSoql(i + 1, close);
				kind = SelectField.Kind.subquery;
				name = subquery.getFromClause().getObject();
				i = close + 1;
			} else if (t.is(Token.Type.word)) {
				if (t.isKeyword("from")) {
					throw error("Missing field before FROM", t);
				}
				// TYPEOF counts as a keyword only when a word other than FROM follows, so a field
				// named TypeOf is still a field.
				if (t.isKeyword("typeof") && i + 1 < to && tokens.get(i + 1).is(Token.Type.word)
						&& !tokens.get(i + 1).isKeyword("from")) {
					name = tokens.get(i + 1).text;
					// END is searched at the same paren depth as TYPEOF; the item runs through
					// END.
					int end = findKeyword("end", i + 2, to);
					if (end < 0) {
						throw error("Missing END of TYPEOF", t);
					}
					kind = SelectField.Kind.typeof;
					i = end + 1;
				} else if (i + 1 < to && tokens.get(i + 1).is(Token.Type.lparen)) {
					// The name followed by '(' is a function call, taken through its matching ')'.
					int close = matching(i + 1);
					String fn = t.text.toLowerCase();
					if (fn.equals("fields")) {
						kind = SelectField.Kind.fields;
					} else {
						kind = SelectField.Kind.function;
						// Only a single-word argument keeps the field name: "toLabel(Status)" has
						// tokens toLabel, (, Status, ) so close is i+3; "format(a + b)" does not.
						if (FIELD_WRAPPERS.contains(fn) && close == i + 3 && tokens.get(i + 2).is(Token.Type.word)) {
							name = tokens.get(i + 2).text;
						}
					}
					i = close + 1;
				} else {
					kind = SelectField.Kind.field;
					// A plain field's name is its path as written, e.g. Owner.Name.
					name = t.text;
					i++;
				}
			} else {
				throw error("Unexpected '" + t.text + "' in select clause", t);
			}

			// The item text stops before any alias.
			String text = source(itemStart, i - 1);
			String alias = null;
			// Any word right after an item other than FROM is its alias; a keyword in that place
			// is taken as an alias too.
			if (i < to && tokens.get(i).is(Token.Type.word) && !tokens.get(i).isKeyword("from")) {
				alias = tokens.get(i).text;
				i++;
			}
			if (kind == SelectField.Kind.function && name == null) {
				// aggregates and other functions come back as expr0, expr1 ... unless aliased
				name = alias == null ? "expr" + exprCount++ : text;
			} else if (kind == SelectField.Kind.fields || kind == SelectField.Kind.star) {
				// Star and FIELDS(...) items give no single value, so their text serves as name.
				name = text;
			}
			fields.add(new SelectField(kind, text, name, alias, subquery, tokens.get(itemStart).start,
					tokens.get(i - 1 - (alias == null ? 0 : 1)).end));

			if (i >= to) {
				throw error("Missing FROM clause", tokens.get(to - 1));
			}
			Token sep = tokens.get(i);
			if (sep.is(Token.Type.comma)) {
				i++;
				// A trailing comma before FROM or at the end of the range is an error.
				if (i >= to || tokens.get(i).isKeyword("from")) {
					throw error("Missing field after ','", sep);
				}
				continue;
			}
			if (sep.isKeyword("from")) {
				break;
			}
			// Two items without a comma, e.g. "Id Name Email", fail here, since Name was taken as
			// Id's alias.
			throw error("Unexpected '" + sep.text + "', expecting ',' or FROM", sep);
		}

		Token fromToken = tokens.get(i);
		i++;
		if (i >= to || !tokens.get(i).is(Token.Type.word)) {
			// The object must be a word token; a '(' or nothing after FROM fails.
			throw error("Missing object name after FROM", i < to ? tokens.get(i) : fromToken);
		}
		String object = tokens.get(i).text;
		// Kept so parseStatement can check only the tokens after the outer object.
		lastFromObject = i;
		i++;
		String fromAlias = null;
		// E.g. "from Account a where" gives alias a; "from Account where" gives none.
		if (i < to && tokens.get(i).is(Token.Type.word) && !FROM_FOLLOWERS.contains(tokens.get(i).text.toLowerCase())) {
			fromAlias = tokens.get(i).text;
		}

		if (fromAlias != null) {
			// a.Name, with a the alias of the FROM object, comes back as Name
			String prefix = fromAlias.toLowerCase() + ".";
			for (int k = 0; k < fields.size(); k++) {
				SelectField f = fields.get(k);
				if (f.getName() != null && f.getName().toLowerCase().startsWith(prefix)
						&& (f.getKind() == SelectField.Kind.field || f.getKind() == SelectField.Kind.function)) {
					// SelectField is immutable, so the item is replaced with a copy holding the
					// shortened name.
					fields.set(k, new SelectField(f.getKind(), f.getText(), f.getName().substring(prefix.length()),
							f.getAlias(), f.getSubquery(), f.getStartOffset(), f.getEndOffset()));
				}
			}
		}

		// The query needs at least three tokens before it; both words are matched ignoring case.
		boolean allRows = to - 2 > from && tokens.get(to - 2).isKeyword("all") && tokens.get(to - 1).isKeyword("rows");
		// The statement text and offsets cover the whole range, including what follows the FROM
		// object.
		return new SoqlStatement(source(from, to - 1), tokens.get(from).start, tokens.get(to - 1).end,
				new SelectClause(fields), new FromClause(object, fromAlias), allRows);
	}

	/** A statement may not end in the middle of a clause, e.g. after WHERE or an operator. */
	private void checkEnding(int from, int to) {
		// Only the last token is examined; the from index is not read.
		Token last = tokens.get(to - 1);
		// E.g. a query ending "where Name =" fails on "=", one ending "order by" on "by", one
		// ending in ',' on the comma.
		if ((last.is(Token.Type.word) && DANGLING_WORDS.contains(last.text.toLowerCase())) || last.is(Token.Type.op)
				|| last.is(Token.Type.comma)) {
			throw error("Unexpected end of statement after '" + last.text + "'", last);
		}
	}

	// ---------------------------------------------------------------- SOSL

	private SoslStatement parseSosl(int from, int to) {
		// Only the search term is checked; the rest of the search is left to Salesforce.
		int i = from + 1;
		if (i >= to || !(tokens.get(i).is(Token.Type.brace) || tokens.get(i).is(Token.Type.string)
				|| tokens.get(i).is(Token.Type.bind))) {
			// E.g. "find text" fails, since a plain word is no search term.
			throw error("Missing search term after FIND, e.g. FIND {text}", i < to ? tokens.get(i) : tokens.get(from));
		}
		return new SoslStatement(source(from, to - 1), tokens.get(from).start, tokens.get(to - 1).end,
				tokens.get(i).text);
	}

	// ---------------------------------------------------------------- DML

	private UpdateStatement parseUpdate(int from, int to) {
		int i = from + 1;
		// The object must be a word token not starting with a digit.
		String object = expectWord(i, to, "Missing object name after UPDATE");
		i++;
		if (i >= to || !tokens.get(i).isKeyword("set")) {
			throw error("Missing SET after " + object, i < to ? tokens.get(i) : tokens.get(to - 1));
		}
		i++;
		List<Assignment> assignments = new ArrayList<>();
		// Keyed by lower-case name so repeated fields count once; LinkedHashMap keeps order of
		// first use.
		Map<String, String> referenced = new LinkedHashMap<>();
		while (true) {
			String field = expectWord(i, to, "Missing field name in SET");
			i++;
			if (i >= to || !tokens.get(i).text.equals("=")) {
				throw error("Missing '=' after " + field, i < to ? tokens.get(i) : tokens.get(to - 1));
			}
			i++;
			int exprStart = i;
			int depth = 0;
			// Scans to the next top-level comma, WHERE or trailing LIMIT n, so "set Name =
			// LEFT(Name, 3), X = 1" splits only at the second comma.
			while (i < to) {
				Token t = tokens.get(i);
				if (t.is(Token.Type.lparen)) {
					depth++;
				} else if (t.is(Token.Type.rparen)) {
					depth--;
				} else if (depth == 0 && (t.is(Token.Type.comma) || t.isKeyword("where") || isLimitAt(i, to))) {
					break;
				}
				i++;
			}
			if (i == exprStart) {
				// E.g. "set Name = where ..." fails here; the position is clamped to the range.
				throw error("Missing value for field " + field, tokens.get(Math.min(i, to - 1)));
			}
			assignments.add(new Assignment(field, source(exprStart, i - 1)));
			// Referenced fields are collected per expression, in the order the expressions appear.
			collectReferencedFields(exprStart, i, referenced);
			if (i < to && tokens.get(i).is(Token.Type.comma)) {
				i++;
				continue;
			}
			// No comma, so the SET list is over and the rest must be a WHERE and/or LIMIT tail.
			break;
		}
		// parseTail rejects anything left over, such as a second SET.
		Tail tail = parseTail(i, to);
		return new UpdateStatement(source(from, to - 1), tokens.get(from).start, tokens.get(to - 1).end, object,
				tail.where, tail.limit, assignments, new ArrayList<>(referenced.values()));
	}

	private Statement parseDeleteLike(int from, int to) {
		Token keyword = tokens.get(from);
		int i = from + 1;
		// FROM is optional: "delete from Account" and "delete Account" parse the same.
		if (i < to && tokens.get(i).isKeyword("from")) {
			i++;
		}
		// The keyword is upper-cased only for the message, e.g. "Missing object name after PURGE".
		String object = expectWord(i, to, "Missing object name after " + keyword.text.toUpperCase());
		i++;
		Tail tail = parseTail(i, to);
		String text = source(from, to - 1);
		int start = keyword.start, end = tokens.get(to - 1).end;
		if (keyword.isKeyword("delete")) {
			return new DeleteStatement(text, start, end, object, tail.where, tail.limit);
		}
		if (keyword.isKeyword("undelete")) {
			return new UndeleteStatement(text, start, end, object, tail.where, tail.limit);
		}
		// parseStatement sends only delete, undelete and purge here, so the remaining case is
		// purge.
		return new PurgeStatement(text, start, end, object, tail.where, tail.limit);
	}

	/**
	 * Mutable holder for the two optional results of parseTail; either stays null when its clause
	 * is absent.
	 */
	private static final class Tail {
		String where;
		Integer limit;
	}

	/** [where condition] [limit n] up to the end of the statement. */
	private Tail parseTail(int i, int to) {
		// i is the first token after the object or the SET list.
		Tail tail = new Tail();
		if (i < to && tokens.get(i).isKeyword("where")) {
			Token where = tokens.get(i);
			i++;
			int condStart = i;
			// The condition runs to a trailing LIMIT n or to the end of the statement; it is not
			// parsed, only its last token is checked.
			while (i < to && !isLimitAt(i, to)) {
				i++;
			}
			if (i == condStart) {
				throw error("Missing condition after WHERE", where);
			}
			checkEnding(condStart, i);
			tail.where = source(condStart, i - 1);
		}
		if (i < to && isLimitAt(i, to)) {
			// isLimitAt has matched the number as digits, so the token is a digit string here.
			tail.limit = Integer.valueOf(tokens.get(i + 1).text);
			i += 2;
		}
		// Reached with tokens left only when there is no WHERE, e.g. "delete Account foo"; a LIMIT
		// whose value is no number, as in "limit x", gets its own message.
		if (i < to) {
			Token t = tokens.get(i);
			if (t.isKeyword("limit")) {
				throw error("LIMIT must be followed by a number", t);
			}
			throw error("Unexpected '" + t.text + "'", t);
		}
		return tail;
	}

	/** LIMIT n as the last two tokens of the statement. */
	private boolean isLimitAt(int i, int to) {
		// Matches only at the position two before the end; e.g. for "delete Account limit 10", to
		// is 4 and LIMIT is at 2.
		return i == to - 2 && tokens.get(i).isKeyword("limit") && tokens.get(i + 1).text.matches("\\d+");
	}

	/**
	 * Names in a formula that are no function (not followed by '('), no number, no global ($User)
	 * and no TRUE/FALSE/NULL.
	 */
	private void collectReferencedFields(int from, int to, Map<String, String> into) {
		// Works on [from, to); string tokens are skipped by type, so quoted text is never a field.
		for (int i = from; i < to; i++) {
			Token t = tokens.get(i);
			// Skips numbers, globals such as $User and words starting with '.'.
			if (!t.is(Token.Type.word) || Character.isDigit(t.text.charAt(0)) || t.text.startsWith("$")
					|| t.text.startsWith(".")) {
				continue;
			}
			// A word followed by '(' is a function name, such as IF or LEFT.
			if (i + 1 < to && tokens.get(i + 1).is(Token.Type.lparen)) {
				continue;
			}
			String lower = t.text.toLowerCase();
			if (lower.equals("true") || lower.equals("false") || lower.equals("null")) {
				continue;
			}
			// The first spelling wins; e.g. "Amount * 2 + amount" adds only Amount.
			into.putIfAbsent(lower, t.text);
		}
	}

	// ---------------------------------------------------------------- helpers

	private String expectWord(int i, int to, String message) {
		// A word starting with a digit is a number, not a name.
		if (i >= to || !tokens.get(i).is(Token.Type.word) || Character.isDigit(tokens.get(i).text.charAt(0))) {
			throw error(message, i < to ? tokens.get(i) : tokens.get(to - 1));
		}
		return tokens.get(i).text;
	}

	/** Index of the ')' matching the '(' at open; the statement is known to be balanced. */
	private int matching(int open) {
		// Counting starts at open itself, so the first '(' sets depth 1.
		int depth = 0;
		for (int i = open; i < tokens.size(); i++) {
			if (tokens.get(i).is(Token.Type.lparen)) {
				depth++;
			} else if (tokens.get(i).is(Token.Type.rparen) && --depth == 0) {
				return i;
			}
		}
		// findStatementEnd has already rejected unbalanced statements, so this throw is reached
		// only if that check is bypassed.
		throw error("Missing ')' for '('", tokens.get(open));
	}

	/** Index of the keyword at the same paren depth in [from, to), or -1. */
	private int findKeyword(String keyword, int from, int to) {
		// Keywords inside nested parentheses are ignored, e.g. an END inside a function call in
		// TYPEOF.
		int depth = 0;
		for (int i = from; i < to; i++) {
			Token t = tokens.get(i);
			if (t.is(Token.Type.lparen)) {
				depth++;
			} else if (t.is(Token.Type.rparen)) {
				depth--;
			} else if (depth == 0 && t.isKeyword(keyword)) {
				return i;
			}
		}
		return -1;
	}

	/** Source text from the first to the last token, both included. */
	private String source(int first, int last) {
		// Cut from the source, not joined from token texts, so spacing and comments between tokens
		// stay.
		return src.substring(tokens.get(first).start, tokens.get(last).end);
	}

	private DslException error(String message, Token at) {
		// The message gets the token's 1-based line and column through DslException.
		return new DslException(message, at.line, at.column);
	}
}
