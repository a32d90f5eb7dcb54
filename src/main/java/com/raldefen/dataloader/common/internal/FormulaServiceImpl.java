/*
 * Evaluates formula text in two stages. First, tokenize splits the text into numbers, quoted text,
 * names and operators. Then a recursive-descent Parser, with one method per precedence level,
 * turns the tokens into a tree of Node lambdas, which eval runs against a case-insensitive map of
 * names. Function names and argument counts are checked while parsing, but names are resolved and
 * types converted only at evaluation, so validate can accept a formula that evaluate still
 * rejects. Values pass between the static helpers as String, Boolean, Integer, Long, Double,
 * LocalDate or ZonedDateTime, and whole numbers are narrowed to Integer when they fit.
 */
package com.raldefen.dataloader.common.internal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.dataloader.common.formula.FormulaService;

/**
 * A compact evaluator of Salesforce-style formulas.
 * <ul>
 * <li>literals: numbers (12, 1.5), text in single or double quotes (backslash escapes the quote),
 * TRUE, FALSE, NULL</li>
 * <li>names: the current field, variables (dotted names such as Account.Name are one name); looked up
 * ignoring case</li>
 * <li>operators, lowest first: || ; &amp;&amp; ; = == != &lt;&gt; &lt; &lt;= &gt; &gt;= ; + - &amp; ; * / ; ^ ;
 * unary - and !</li>
 * <li>functions (names ignore case): IF, CASE, AND, OR, NOT, ISBLANK, ISNULL, ISNUMBER, BLANKVALUE,
 * NULLVALUE, LEN, UPPER, LOWER, TRIM, LEFT, RIGHT, MID, FIND, CONTAINS, BEGINS, ENDS, SUBSTITUTE,
 * LPAD, RPAD, TEXT, VALUE, TODAY, NOW, DATE, DATEVALUE, DATETIMEVALUE, YEAR, MONTH, DAY, ADDMONTHS,
 * ABS, ROUND, FLOOR, CEILING, MOD, MAX, MIN</li>
 * </ul>
 * + adds numbers, adds days to a date or date-time and joins text; &amp; always joins text; a date
 * minus a date gives the days between them. Arithmetic with NULL gives NULL. Errors are raised as
 * BusinessException.
 */
public class FormulaServiceImpl implements FormulaService {

	/** Allowed argument counts of each function: min, max (-1 = any). */
	private static final Map<String, int[]> FUNCTIONS = new HashMap<>();

	static {
		// Keys must be upper case, because parseCall upper-cases the name before the lookup. A new
		// function needs an entry here and a case in call; otherwise it parses but fails at
		// evaluation as unknown.
		fn("IF", 2, 3);
		// The minimum of 3 is raised to 4 in practice by parseCall's even-count rule.
		fn("CASE", 3, -1);
		fn("AND", 1, -1);
		fn("OR", 1, -1);
		fn("NOT", 1, 1);
		fn("ISBLANK", 1, 1);
		fn("ISNULL", 1, 1);
		fn("ISNUMBER", 1, 1);
		fn("BLANKVALUE", 2, 2);
		fn("NULLVALUE", 2, 2);
		fn("LEN", 1, 1);
		fn("UPPER", 1, 1);
		fn("LOWER", 1, 1);
		fn("TRIM", 1, 1);
		fn("LEFT", 2, 2);
		fn("RIGHT", 2, 2);
		fn("MID", 3, 3);
		fn("FIND", 2, 3);
		fn("CONTAINS", 2, 2);
		fn("BEGINS", 2, 2);
		fn("ENDS", 2, 2);
		fn("SUBSTITUTE", 3, 3);
		fn("LPAD", 2, 3);
		fn("RPAD", 2, 3);
		fn("TEXT", 1, 1);
		fn("VALUE", 1, 1);
		fn("TODAY", 0, 0);
		fn("NOW", 0, 0);
		fn("DATE", 3, 3);
		fn("DATEVALUE", 1, 1);
		fn("DATETIMEVALUE", 1, 1);
		fn("YEAR", 1, 1);
		fn("MONTH", 1, 1);
		fn("DAY", 1, 1);
		fn("ADDMONTHS", 2, 2);
		fn("ABS", 1, 1);
		fn("ROUND", 2, 2);
		fn("FLOOR", 1, 1);
		fn("CEILING", 1, 1);
		fn("MOD", 2, 2);
		fn("MAX", 1, -1);
		fn("MIN", 1, -1);
	}

	private static void fn(String name, int min, int max) {
		FUNCTIONS.put(name, new int[] { min, max });
	}

	@Override
	public void validate(String expr) {
		// Only parses: it checks syntax, function names and argument counts, and looks nothing up.
		parse(expr);
	}

	@Override
	public Object evaluate(String formula, Map<String, Object> variables, Field field, Object value) {
		// The formula is parsed again on every call; nothing is cached.
		Node node = parse(formula);
		// CASE_INSENSITIVE_ORDER makes lookups ignore case. It cannot compare a null key, which is
		// why null keys are skipped below.
		Map<String, Object> names = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (variables != null) {
			variables.forEach((k, v) -> {
				if (k != null) {
					names.put(k, v);
				}
			});
		}
		// The field is put last, so its value replaces a variable whose name differs only in case.
		// A blank field name adds nothing.
		if (field != null && StringUtils.isNotBlank(field.getName())) {
			names.put(field.getName(), value);
		}
		return node.eval(names);
	}

	private Node parse(String formula) {
		if (StringUtils.isBlank(formula)) {
			throw new BusinessException("Formula is empty");
		}
		// The trailing check catches leftover tokens. Example: "1 2" parses as 1, leaves the token
		// 2, and fails with "Unexpected [2] at position 3".
		Parser parser = new Parser(tokenize(formula));
		Node node = parser.parseExpression();
		if (!parser.atEnd()) {
			throw new BusinessException("Unexpected [" + parser.peek().text + "] at position " + (parser.peek().pos + 1));
		}
		return node;
	}

	// ---------------------------------------------------------------- tokens

	private enum Kind {
		NUMBER, STRING, NAME, OP, END
	}

	/**
	 * pos is the 0-based index in the formula; error messages add 1 to it.
	 */
	private static class Token {
		final Kind kind;
		final String text;
		final int pos;

		Token(Kind kind, String text, int pos) {
			this.kind = kind;
			this.text = text;
			this.pos = pos;
		}

		/**
		 * Matches operator tokens only, so a quoted "(" never counts as a parenthesis.
		 */
		boolean is(String op) {
			return kind == Kind.OP && text.equals(op);
		}
	}

	/**
	 * The two-character operators come first because the loop takes the first prefix that matches:
	 * "<=" must win over "<", and "&&" over "&".
	 */
	private static final String[] OPERATORS = { "==", "!=", "<>", "<=", ">=", "&&", "||", "(", ")", ",", "+", "-", "*", "/",
			"^", "&", "=", "<", ">", "!" };

	private List<Token> tokenize(String text) {
		List<Token> tokens = new ArrayList<>();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (Character.isDigit(c) || c == '.' && i + 1 < text.length() && Character.isDigit(text.charAt(i + 1))) {
				int start = i;
				while (i < text.length() && (Character.isDigit(text.charAt(i)) || text.charAt(i) == '.')) {
					i++;
				}
				tokens.add(new Token(Kind.NUMBER, text.substring(start, i), start));
			} else if (c == '\'' || c == '"') {
				int start = i++;
				StringBuilder sb = new StringBuilder();
				boolean closed = false;
				while (i < text.length()) {
					char ch = text.charAt(i++);
					// A backslash keeps the next character as it is, except n and t, which become
					// newline and tab. This is how a quote of the same kind is written inside
					// text.
					if (ch == '\\' && i < text.length()) {
						char next = text.charAt(i++);
						sb.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
					} else if (ch == c) {
						closed = true;
						break;
					} else {
						sb.append(ch);
					}
				}
				if (!closed) {
					throw new BusinessException("Text starting at position " + (start + 1) + " is not closed");
				}
				tokens.add(new Token(Kind.STRING, sb.toString(), start));
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int start = i;
				// A name cannot start with a digit or a dot, but it may contain both after its
				// first character.
				while (i < text.length() && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_' || text.charAt(i) == '.'
						|| text.charAt(i) == '$')) {
					i++;
				}
				tokens.add(new Token(Kind.NAME, text.substring(start, i), start));
			} else {
				String op = null;
				for (String candidate : OPERATORS) {
					if (text.startsWith(candidate, i)) {
						op = candidate;
						break;
					}
				}
				if (op == null) {
					throw new BusinessException("Unexpected character [" + c + "] at position " + (i + 1));
				}
				tokens.add(new Token(Kind.OP, op, i));
				i += op.length();
			}
		}
		// The END token always closes the list, so peek stays in range while parsing goes on. Its
		// text appears in messages such as "found [end of formula]".
		tokens.add(new Token(Kind.END, "end of formula", text.length()));
		return tokens;
	}

	// ---------------------------------------------------------------- parser

	private interface Node {
		/**
		 * Each parse method returns a lambda over the name map; nothing is computed until eval
		 * runs.
		 */
		Object eval(Map<String, Object> names);
	}

	/**
	 * Non-static because its nodes call the instance method call. index is its only state and is
	 * never reset, so each Parser serves one formula.
	 */
	private class Parser {
		private final List<Token> tokens;
		private int index;

		Parser(List<Token> tokens) {
			this.tokens = tokens;
		}

		Token peek() {
			return tokens.get(index);
		}

		boolean atEnd() {
			return peek().kind == Kind.END;
		}

		Token next() {
			return tokens.get(index++);
		}

		/**
		 * Tries the operators in order and consumes the token only on a match.
		 */
		boolean accept(String... ops) {
			for (String op : ops) {
				if (peek().is(op)) {
					index++;
					return true;
				}
			}
			return false;
		}

		void expect(String op) {
			if (!accept(op)) {
				throw new BusinessException("Expected [" + op + "] but found [" + peek().text + "] at position " + (peek().pos + 1));
			}
		}

		Node parseExpression() {
			return parseOr();
		}

		/**
		 * Precedence comes from each level calling the next tighter one: or, and, comparison,
		 * additive, multiplicative, power, unary, primary. The loops make the binary levels
		 * left-associative.
		 */
		Node parseOr() {
			Node left = parseAnd();
			while (accept("||")) {
				// The operands are copied into l and r because left is reassigned in the loop, and
				// a lambda may capture only effectively final locals.
				Node l = left;
				Node r = parseAnd();
				// Java's || skips the right side once the left side is true, so errors there never
				// surface.
				left = n -> truth(l.eval(n)) || truth(r.eval(n));
			}
			return left;
		}

		Node parseAnd() {
			Node left = parseComparison();
			while (accept("&&")) {
				Node l = left;
				Node r = parseComparison();
				left = n -> truth(l.eval(n)) && truth(r.eval(n));
			}
			return left;
		}

		/**
		 * Comparisons chain left to right: "a < b < c" compares the Boolean result of "a < b" with
		 * c.
		 */
		Node parseComparison() {
			Node left = parseAdditive();
			while (true) {
				Token t = peek();
				if (t.kind != Kind.OP || !(t.is("=") || t.is("==") || t.is("!=") || t.is("<>") || t.is("<") || t.is("<=") || t.is(">")
						|| t.is(">="))) {
					return left;
				}
				next();
				Node l = left;
				Node r = parseAdditive();
				String op = t.text;
				left = n -> compareOp(op, l.eval(n), r.eval(n));
			}
		}

		Node parseAdditive() {
			Node left = parseMultiplicative();
			while (true) {
				Token t = peek();
				if (!(t.is("+") || t.is("-") || t.is("&"))) {
					return left;
				}
				next();
				Node l = left;
				Node r = parseMultiplicative();
				// The token is tested again to pick the node. & always joins text, while + and -
				// depend on the operand types.
				if (t.is("&")) {
					left = n -> Objects2.concat(l.eval(n), r.eval(n));
				} else if (t.is("+")) {
					left = n -> add(l.eval(n), r.eval(n));
				} else {
					left = n -> subtract(l.eval(n), r.eval(n));
				}
			}
		}

		Node parseMultiplicative() {
			Node left = parsePower();
			while (true) {
				Token t = peek();
				if (!(t.is("*") || t.is("/"))) {
					return left;
				}
				next();
				Node l = left;
				Node r = parsePower();
				String op = t.text;
				left = n -> arithmetic(op, l.eval(n), r.eval(n));
			}
		}

		Node parsePower() {
			Node left = parseUnary();
			if (accept("^")) {
				Node l = left;
				// Recursing into parsePower makes ^ right-associative: 2^3^2 is 2^9 = 512. The
				// base comes from parseUnary, so -2^2 is (-2)^2 = 4.
				Node r = parsePower();
				return n -> arithmetic("^", l.eval(n), r.eval(n));
			}
			return left;
		}

		Node parseUnary() {
			if (accept("-")) {
				Node operand = parseUnary();
				// Negation is 0 minus the operand, so -NULL is NULL, and negating text that is not
				// a number throws.
				return n -> arithmetic("-", 0, operand.eval(n));
			}
			if (accept("+")) {
				return parseUnary();
			}
			if (accept("!")) {
				Node operand = parseUnary();
				return n -> !truth(operand.eval(n));
			}
			return parsePrimary();
		}

		Node parsePrimary() {
			Token t = next();
			switch (t.kind) {
			case NUMBER: {
				Object number = parseNumber(t);
				return n -> number;
			}
			case STRING: {
				String text = t.text;
				return n -> text;
			}
			case NAME:
				// A name followed by "(" is always a function call; this is checked before the
				// TRUE, FALSE and NULL keywords.
				if (peek().is("(")) {
					return parseCall(t);
				}
				if (t.text.equalsIgnoreCase("true")) {
					return n -> Boolean.TRUE;
				}
				if (t.text.equalsIgnoreCase("false")) {
					return n -> Boolean.FALSE;
				}
				// The keywords are tested before variables, so a variable named null, true or
				// false can never be read.
				if (t.text.equalsIgnoreCase("null")) {
					return n -> null;
				}
				String name = t.text;
				// The lookup is deferred to evaluation, which is why validate does not report
				// unknown names.
				return n -> {
					if (!n.containsKey(name)) {
						throw new BusinessException("Unknown field or variable [" + name + "]");
					}
					return n.get(name);
				};
			case OP:
				if (t.is("(")) {
					Node inner = parseExpression();
					expect(")");
					return inner;
				}
				break;
			default:
				break;
			}
			throw new BusinessException("Unexpected [" + t.text + "] at position " + (t.pos + 1));
		}

		Node parseCall(Token nameToken) {
			String name = nameToken.text.toUpperCase();
			int[] arity = FUNCTIONS.get(name);
			if (arity == null) {
				throw new BusinessException("Unknown function [" + nameToken.text + "] at position " + (nameToken.pos + 1));
			}
			expect("(");
			List<Node> args = new ArrayList<>();
			if (!accept(")")) {
				do {
					args.add(parseExpression());
				} while (accept(","));
				expect(")");
			}
			// Example: IF with 4 arguments fails with "takes 2 to 3 argument(s) but has 4", and
			// AND() reports "at least 1".
			if (args.size() < arity[0] || (arity[1] >= 0 && args.size() > arity[1])) {
				String expected = arity[0] == arity[1] ? "" + arity[0] : arity[1] < 0 ? "at least " + arity[0] : arity[0] + " to " + arity[1];
				throw new BusinessException("Function " + name + " takes " + expected + " argument(s) but has " + args.size());
			}
			// After its expression, CASE needs pairs plus a default, so the total count is even:
			// CASE(x, 1, 'a', 2, 'b', 'z') has 6 arguments.
			if (name.equals("CASE") && args.size() % 2 != 0) {
				throw new BusinessException("Function CASE takes an expression, pairs of value and result, and a default result");
			}
			return n -> call(name, args, n);
		}

		private Object parseNumber(Token t) {
			try {
				// A literal with a dot becomes a Double, so "3." is 3.0. Others are parsed as long
				// and narrowed, so 3000000000 stays Long. Digits beyond the long range become the
				// "Invalid number" error.
				if (t.text.contains(".")) {
					return Double.valueOf(t.text);
				}
				long value = Long.parseLong(t.text);
				return narrow(value);
			} catch (NumberFormatException e) {
				throw new BusinessException("Invalid number [" + t.text + "] at position " + (t.pos + 1));
			}
		}
	}

	// ---------------------------------------------------------------- functions

	private Object call(String name, List<Node> args, Map<String, Object> n) {
		// The first switch holds the functions that must evaluate only some arguments. IF takes
		// one branch, CASE stops at the first match, AND and OR short-circuit, and BLANKVALUE and
		// NULLVALUE evaluate the fallback only when it is needed. Every other function evaluates
		// all its arguments first.
		switch (name) {
		case "IF":
			// A false condition with no third argument gives NULL.
			return truth(args.get(0).eval(n)) ? args.get(1).eval(n) : (args.size() > 2 ? args.get(2).eval(n) : null);
		case "CASE": {
			Object value = args.get(0).eval(n);
			for (int i = 1; i + 1 < args.size(); i += 2) {
				// Matching uses equal, so a NULL value matches a NULL item, and 1 matches the text
				// "1".
				if (equal(value, args.get(i).eval(n))) {
					return args.get(i + 1).eval(n);
				}
			}
			// With no match, the last argument, the default, is returned.
			return args.get(args.size() - 1).eval(n);
		}
		case "AND":
			for (Node arg : args) {
				if (!truth(arg.eval(n))) {
					return false;
				}
			}
			return true;
		case "OR":
			for (Node arg : args) {
				if (truth(arg.eval(n))) {
					return true;
				}
			}
			return false;
		case "BLANKVALUE": {
			Object value = args.get(0).eval(n);
			return isBlank(value) ? args.get(1).eval(n) : value;
		}
		case "NULLVALUE": {
			Object value = args.get(0).eval(n);
			return value == null ? args.get(1).eval(n) : value;
		}
		default:
			break;
		}

		List<Object> v = new ArrayList<>();
		for (Node arg : args) {
			v.add(arg.eval(n));
		}

		switch (name) {
		case "NOT":
			return !truth(v.get(0));
		case "ISBLANK":
			return isBlank(v.get(0));
		case "ISNULL":
			return v.get(0) == null;
		case "ISNUMBER":
			return v.get(0) instanceof Number || v.get(0) != null && toNumberOrNull(v.get(0).toString()) != null;
		case "LEN":
			// LEN of NULL is 0, not NULL. LEN of 1.50 counts the text "1.5", giving 3.
			return v.get(0) == null ? 0 : text(v.get(0)).length();
		case "UPPER":
			return v.get(0) == null ? null : text(v.get(0)).toUpperCase();
		case "LOWER":
			return v.get(0) == null ? null : text(v.get(0)).toLowerCase();
		case "TRIM":
			return v.get(0) == null ? null : text(v.get(0)).trim();
		case "LEFT":
			// Counts go through integer, which truncates decimals and throws on NULL. Negative
			// counts are raised to 0 and give empty text.
			return v.get(0) == null ? null : StringUtils.left(text(v.get(0)), Math.max(0, integer(v.get(1))));
		case "RIGHT":
			return v.get(0) == null ? null : StringUtils.right(text(v.get(0)), Math.max(0, integer(v.get(1))));
		// Example: MID("Hello", 2, 3) moves the start to index 1 and gives "ell". A start below 1
		// is treated as the beginning.
		case "MID": {
			if (v.get(0) == null) {
				return null;
			}
			// start is 1-based
			return StringUtils.mid(text(v.get(0)), Math.max(0, integer(v.get(1)) - 1), Math.max(0, integer(v.get(2))));
		}
		case "FIND": {
			if (v.get(0) == null || v.get(1) == null) {
				return 0;
			}
			// A start below 1 is raised to 1. Example: FIND("b", "abc") takes indexOf 1 and adds
			// 1, giving 2.
			int start = v.size() > 2 ? Math.max(1, integer(v.get(2))) : 1;
			// FIND(search, text [, start]) gives the 1-based position, 0 when not found
			return text(v.get(1)).indexOf(text(v.get(0)), start - 1) + 1;
		}
		case "CONTAINS":
			// These text tests are case-sensitive and give false when either side is NULL.
			return v.get(0) != null && v.get(1) != null && text(v.get(0)).contains(text(v.get(1)));
		case "BEGINS":
			return v.get(0) != null && v.get(1) != null && text(v.get(0)).startsWith(text(v.get(1)));
		case "ENDS":
			return v.get(0) != null && v.get(1) != null && text(v.get(0)).endsWith(text(v.get(1)));
		case "SUBSTITUTE":
			// defaultString turns a null replacement into empty text.
			return v.get(0) == null ? null : StringUtils.replace(text(v.get(0)), text(v.get(1)), StringUtils.defaultString(text(v.get(2))));
		case "LPAD":
			// The text is padded to the requested length and then cut back to it: LPAD("abc", 5,
			// "x") gives "xxabc", and LPAD("abcdef", 3) gives "abc".
			return v.get(0) == null ? null
					: StringUtils.left(StringUtils.leftPad(text(v.get(0)), integer(v.get(1)), v.size() > 2 ? text(v.get(2)) : " "), integer(v.get(1)));
		case "RPAD":
			return v.get(0) == null ? null
					: StringUtils.left(StringUtils.rightPad(text(v.get(0)), integer(v.get(1)), v.size() > 2 ? text(v.get(2)) : " "), integer(v.get(1)));
		case "TEXT":
			return text(v.get(0));
		case "VALUE": {
			if (isBlank(v.get(0))) {
				return null;
			}
			if (v.get(0) instanceof Number) {
				return v.get(0);
			}
			Number number = toNumberOrNull(text(v.get(0)).trim());
			if (number == null) {
				throw new BusinessException("VALUE: [" + v.get(0) + "] is not a number");
			}
			return number;
		}
		case "TODAY":
			// TODAY and NOW read the system clock in the default time zone.
			return LocalDate.now();
		case "NOW":
			return ZonedDateTime.now();
		case "DATE":
			return LocalDate.of(integer(v.get(0)), integer(v.get(1)), integer(v.get(2)));
		case "DATEVALUE":
			// A date-time gives the calendar day in its own zone; any other input goes to
			// TypeUtils.toDate.
			return v.get(0) instanceof ZonedDateTime ? ((ZonedDateTime) v.get(0)).toLocalDate() : TypeUtils.toDate(v.get(0));
		case "DATETIMEVALUE":
			return TypeUtils.toDateTime(v.get(0));
		case "YEAR":
			return v.get(0) == null ? null : date(v.get(0)).getYear();
		case "MONTH":
			return v.get(0) == null ? null : date(v.get(0)).getMonthValue();
		case "DAY":
			return v.get(0) == null ? null : date(v.get(0)).getDayOfMonth();
		case "ADDMONTHS": {
			if (v.get(0) == null) {
				return null;
			}
			if (v.get(0) instanceof ZonedDateTime) {
				return ((ZonedDateTime) v.get(0)).plusMonths(integer(v.get(1)));
			}
			// plusMonths clamps to the last valid day, so the 31st plus one month, in a 30-day
			// month, lands on the 30th.
			return date(v.get(0)).plusMonths(integer(v.get(1)));
		}
		case "ABS": {
			Number number = number(v.get(0));
			// Whole numbers stay whole and are narrowed; decimals stay Double.
			return number == null ? null : isIntegral(number) ? narrow(Math.abs(number.longValue())) : Math.abs(number.doubleValue());
		}
		case "ROUND": {
			Number number = number(v.get(0));
			if (number == null) {
				return null;
			}
			int scale = integer(v.get(1));
			// Building the BigDecimal from the number's text rounds the decimal as written: 2.345
			// with scale 2 gives 2.35, where the exact binary double would give 2.34. A scale of 0
			// or below returns a whole number, so ROUND(15, -1) gives 20.
			BigDecimal rounded = new BigDecimal(number.toString()).setScale(scale, RoundingMode.HALF_UP);
			return scale <= 0 ? (Object) narrow(rounded.longValue()) : (Object) rounded.doubleValue();
		}
		case "FLOOR": {
			Number number = number(v.get(0));
			// Goes through double and a long cast, so FLOOR(-1.5) is -2 and CEILING(1.2) is 2,
			// both narrowed to Integer.
			return number == null ? null : narrow((long) Math.floor(number.doubleValue()));
		}
		case "CEILING": {
			Number number = number(v.get(0));
			return number == null ? null : narrow((long) Math.ceil(number.doubleValue()));
		}
		case "MOD":
			// Uses Java's remainder, whose sign follows the dividend, so MOD(-7, 3) is -1.
			return arithmetic("%", v.get(0), v.get(1));
		case "MAX":
		case "MIN": {
			Object best = null;
			for (Object value : v) {
				if (value == null) {
					continue;
				}
				// NULL arguments are skipped, and all NULLs give NULL. Mixed types are ordered by
				// compare and the original value is kept, so MAX(9, "10") returns the text "10".
				if (best == null || (name.equals("MAX") ? compare(value, best) > 0 : compare(value, best) < 0)) {
					best = value;
				}
			}
			return best;
		}
		default:
			// Reached only if FUNCTIONS lists a name that has no case in either switch.
			throw new BusinessException("Unknown function [" + name + "]");
		}
	}

	// ---------------------------------------------------------------- values

	private static final class Objects2 {
		static Object concat(Object a, Object b) {
			// A null side counts as empty, and numbers use text's formatting, so 1.0 & "x" gives
			// "1x".
			return StringUtils.defaultString(text(a)) + StringUtils.defaultString(text(b));
		}
	}

	private static String text(Object value) {
		if (value instanceof Double) {
			// stripTrailingZeros can leave a negative scale, since 100.0 becomes 1E+2; setScale(0)
			// turns that back into "100". Example: 2.50 gives "2.5".
			BigDecimal decimal = BigDecimal.valueOf((Double) value).stripTrailingZeros();
			return decimal.scale() < 0 ? decimal.setScale(0).toPlainString() : decimal.toPlainString();
		}
		if (value instanceof Collection) {
			List<String> items = new ArrayList<>();
			((Collection<?>) value).forEach(item -> items.add(text(item)));
			// Collections are joined with commas, and each item is formatted the same way.
			return String.join(",", items);
		}
		return TypeUtils.toString(value);
	}

	private static boolean isBlank(Object value) {
		// Only null, whitespace-only text and empty collections are blank; 0 and FALSE are not.
		return value == null || value instanceof CharSequence && StringUtils.isBlank((CharSequence) value)
				|| value instanceof Collection && ((Collection<?>) value).isEmpty();
	}

	private static boolean truth(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// Anything that is not a Boolean goes through TypeUtils.toBoolean with false as the
		// default, and a null result counts as false.
		Boolean b = TypeUtils.toBoolean(value, false);
		return b != null && b;
	}

	private static int integer(Object value) {
		Number number = number(value);
		if (number == null) {
			throw new BusinessException("A number is required but the value is null");
		}
		// intValue truncates, so 1.9 becomes 1.
		return number.intValue();
	}

	private static Number number(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return (Number) value;
		}
		if (value instanceof Boolean) {
			// TRUE and FALSE count as 1 and 0. Unlike toNumberOrNull, text that does not parse as
			// a number throws here.
			return ((Boolean) value) ? 1 : 0;
		}
		Number number = toNumberOrNull(value.toString().trim());
		if (number == null) {
			throw new BusinessException("[" + value + "] is not a number");
		}
		return number;
	}

	private static Number toNumberOrNull(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		try {
			// Text with a dot or an exponent becomes a Double, so 1e3 is 1000.0. Other text is
			// parsed as long and narrowed. A failure returns null, so callers can probe a value
			// without catching anything.
			if (text.contains(".") || text.contains("e") || text.contains("E")) {
				return Double.valueOf(text);
			}
			return narrow(Long.parseLong(text));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static boolean isIntegral(Number number) {
		return number instanceof Integer || number instanceof Long || number instanceof Short || number instanceof Byte;
	}

	private static Number narrow(long value) {
		// Keeps results as Integer when they fit: 2 + 3 gives Integer 5, while 3000000000 stays
		// Long.
		return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE ? (Number) Integer.valueOf((int) value) : (Number) Long.valueOf(value);
	}

	private static LocalDate date(Object value) {
		if (value instanceof LocalDate) {
			return (LocalDate) value;
		}
		if (value instanceof ZonedDateTime) {
			return ((ZonedDateTime) value).toLocalDate();
		}
		return TypeUtils.toDate(value);
	}

	private static boolean isDate(Object value) {
		return value instanceof LocalDate || value instanceof ZonedDateTime;
	}

	private static Object add(Object a, Object b) {
		if (a == null || b == null) {
			// With a NULL operand, + still joins when the other side is text: NULL + "x" gives
			// "x", but NULL + 1 gives NULL.
			return a instanceof String || b instanceof String ? Objects2.concat(a, b) : null;
		}
		if (a instanceof String || b instanceof String) {
			return Objects2.concat(a, b);
		}
		// A date plus a number adds days, with the operands in either order.
		if (isDate(a) && !isDate(b)) {
			return plusDays(a, number(b));
		}
		if (isDate(b) && !isDate(a)) {
			return plusDays(b, number(a));
		}
		return arithmetic("+", a, b);
	}

	private static Object subtract(Object a, Object b) {
		if (a == null || b == null) {
			return null;
		}
		if (a instanceof LocalDate && b instanceof LocalDate) {
			// The result counts whole days from b to a, so later minus earlier is positive.
			return narrow(ChronoUnit.DAYS.between((LocalDate) b, (LocalDate) a));
		}
		if (isDate(a) && isDate(b)) {
			// A LocalDate paired with a date-time is taken at midnight in the system default zone.
			// Two values 12 hours apart give 0.5.
			ZonedDateTime from = b instanceof ZonedDateTime ? (ZonedDateTime) b : ((LocalDate) b).atStartOfDay(ZonedDateTime.now().getZone());
			ZonedDateTime to = a instanceof ZonedDateTime ? (ZonedDateTime) a : ((LocalDate) a).atStartOfDay(ZonedDateTime.now().getZone());
			// days as a decimal number, like Salesforce
			return Duration.between(from, to).toMillis() / 86400000d;
		}
		if (isDate(a)) {
			Number days = number(b);
			// Subtracting days negates them and reuses plusDays; a whole number of days stays
			// whole.
			return plusDays(a, isIntegral(days) ? (Number) (-days.longValue()) : (Number) (-days.doubleValue()));
		}
		return arithmetic("-", a, b);
	}

	private static Object plusDays(Object date, Number days) {
		if (date instanceof LocalDate) {
			// A LocalDate drops the fraction, so a date plus 1.7 adds 1 day. A date-time adds
			// fractional days as milliseconds, so 0.5 adds 12 hours.
			return ((LocalDate) date).plusDays(days.longValue());
		}
		return ((ZonedDateTime) date).plus(Math.round(days.doubleValue() * 86400000d), ChronoUnit.MILLIS);
	}

	private static Object arithmetic(String op, Object a, Object b) {
		Number x = number(a);
		Number y = number(b);
		if (x == null || y == null) {
			return null;
		}
		boolean integral = isIntegral(x) && isIntegral(y);
		switch (op) {
		case "+":
			// The Exact methods throw ArithmeticException on long overflow instead of wrapping.
			return integral ? narrow(Math.addExact(x.longValue(), y.longValue())) : x.doubleValue() + y.doubleValue();
		case "-":
			return integral ? narrow(Math.subtractExact(x.longValue(), y.longValue())) : x.doubleValue() - y.doubleValue();
		case "*":
			return integral ? narrow(Math.multiplyExact(x.longValue(), y.longValue())) : x.doubleValue() * y.doubleValue();
		case "/":
			if (y.doubleValue() == 0) {
				throw new BusinessException("Division by zero");
			}
			// Division always returns a Double: 4 / 2 is 2.0 and 7 / 2 is 3.5. The zero test uses
			// doubleValue, so it covers both 0 and 0.0.
			return x.doubleValue() / y.doubleValue();
		case "%":
			if (y.doubleValue() == 0) {
				throw new BusinessException("Division by zero");
			}
			return integral ? narrow(x.longValue() % y.longValue()) : x.doubleValue() % y.doubleValue();
		case "^": {
			double result = Math.pow(x.doubleValue(), y.doubleValue());
			// A whole base with a non-negative whole exponent gives a whole number, so 2^10 is
			// 1024; 2^-1 gives 0.5.
			return integral && y.longValue() >= 0 && result <= Long.MAX_VALUE ? (Object) narrow((long) result) : (Object) result;
		}
		default:
			throw new BusinessException("Unknown operator [" + op + "]");
		}
	}

	private static boolean equal(Object a, Object b) {
		if (a == null || b == null) {
			// NULL equals only NULL, so compare is never called with a null here.
			return a == null && b == null;
		}
		return compare(a, b) == 0;
	}

	private static Object compareOp(String op, Object a, Object b) {
		switch (op) {
		case "=":
		case "==":
			return equal(a, b);
		case "!=":
		case "<>":
			return !equal(a, b);
		default:
			break;
		}
		// An ordering with a NULL side is false for every operator, so NULL < 1 and NULL >= 1 are
		// both false.
		if (a == null || b == null) {
			return false;
		}
		int c = compare(a, b);
		switch (op) {
		case "<":
			return c < 0;
		case "<=":
			return c <= 0;
		case ">":
			return c > 0;
		default:
			return c >= 0;
		}
	}

	private static int compare(Object a, Object b) {
		// Numbers are compared when both sides are numbers, or when one is a number and the
		// other's text parses, so 10 > "9" is true. Two texts compare by character and
		// case-sensitively, so "10" < "9" is also true.
		if (a instanceof Number && b instanceof Number || a instanceof Number && toNumberOrNull(text(b)) != null
				|| b instanceof Number && toNumberOrNull(text(a)) != null) {
			return Double.compare(number(a).doubleValue(), number(b).doubleValue());
		}
		if (isDate(a) || isDate(b)) {
			// A LocalDate on either side turns both sides into dates, dropping the time of day.
			if (a instanceof LocalDate || b instanceof LocalDate) {
				return date(a).compareTo(date(b));
			}
			return TypeUtils.toDateTime(a).compareTo(TypeUtils.toDateTime(b));
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			// Booleans compare through truth, with FALSE before TRUE.
			return Boolean.compare(truth(a), truth(b));
		}
		return text(a).compareTo(text(b));
	}
}
