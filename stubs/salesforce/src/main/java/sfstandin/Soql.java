package sfstandin;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SOQL over the stand-in org's records: select lists with parent fields (Account.Name), child
 * subqueries, COUNT() and aggregate functions with GROUP BY; WHERE with =, !=, <, <=, >, >=, LIKE,
 * IN, NOT IN, INCLUDES, joined by AND, OR, NOT and parentheses; ORDER BY, LIMIT, OFFSET and ALL
 * ROWS. Results come in the shape of the REST API's query answer.
 */
public class Soql {
	public static class QueryException extends RuntimeException {
		public QueryException(String message) {
			super(message);
		}
	}

	/** One item of the select list: a field path, an aggregate or a child subquery. */
	static class Item {
		String path;
		String function;
		String alias;
		Soql subquery;
	}

	interface Condition {
		boolean test(Map<String, Object> rec);
	}

	private static final Pattern TOKEN = Pattern.compile(
			"\\s*(?:('(?:\\\\.|[^'\\\\])*')|(<=|>=|!=|<>|[=<>(),])|([A-Za-z_][A-Za-z0-9_.:]*|-?[0-9][0-9A-Za-z_.:+\\-]*))");

	private final Org org;
	private final List<String> tokens = new ArrayList<>();
	private int pos;
	final List<Item> items = new ArrayList<>();
	String from;
	String alias;
	Condition where;
	final List<String> groupBy = new ArrayList<>();
	final List<Object[]> orderBy = new ArrayList<>();
	Integer limit;
	int offset;
	boolean allRows;
	boolean countOnly;
	Map<String, Object> object;

	public Soql(Org org, String soql) {
		this.org = org;
		Matcher m = TOKEN.matcher(soql.trim());
		int at = 0;
		String text = soql.trim();
		while (at < text.length()) {
			if (!m.find(at) || m.start() != at) {
				throw new QueryException("unexpected token at: " + text.substring(at));
			}
			tokens.add(m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3));
			at = m.end();
			while (at < text.length() && Character.isWhitespace(text.charAt(at))) {
				at++;
			}
		}
		parse();
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private boolean peekIs(String word) {
		return word.equalsIgnoreCase(peek());
	}

	private String next() {
		if (pos >= tokens.size()) {
			throw new QueryException("unexpected end of query");
		}
		return tokens.get(pos++);
	}

	private void expect(String word) {
		String t = next();
		if (!t.equalsIgnoreCase(word)) {
			throw new QueryException("expecting '" + word + "', found '" + t + "'");
		}
	}

	private boolean accept(String word) {
		if (peekIs(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private void parse() {
		expect("select");
		do {
			items.add(parseItem());
		} while (accept(","));
		expect("from");
		from = next();
		object = org.object(from);
		if (object == null && !isSubqueryContext) {
			throw new QueryException("sObject type '" + from + "' is not supported.");
		}
		if (peek() != null && !isKeyword(peek()) && !peek().equals(")")) {
			alias = next();
		}
		if (accept("using")) {
			next();
			next();
		}
		if (accept("where")) {
			where = parseOr();
		}
		if (accept("with")) {
			while (peek() != null && !isKeyword(peek()) && !peek().equals(")")) {
				next();
			}
		}
		if (accept("group")) {
			expect("by");
			do {
				groupBy.add(next());
			} while (accept(","));
		}
		if (accept("order")) {
			expect("by");
			do {
				String field = next();
				boolean desc = accept("desc");
				if (!desc) {
					accept("asc");
				}
				boolean nullsLast = desc;
				if (accept("nulls")) {
					nullsLast = next().equalsIgnoreCase("last");
				}
				orderBy.add(new Object[] { field, desc, nullsLast });
			} while (accept(","));
		}
		if (accept("limit")) {
			limit = Integer.parseInt(next());
		}
		if (accept("offset")) {
			offset = Integer.parseInt(next());
		}
		if (accept("all")) {
			expect("rows");
			allRows = true;
		}
		if (accept("for")) {
			next();
		}
		if (peek() != null && !peek().equals(")")) {
			throw new QueryException("unexpected token: '" + peek() + "'");
		}
		countOnly = items.size() == 1 && "count".equalsIgnoreCase(items.get(0).function) && items.get(0).path == null
				&& groupBy.isEmpty();
	}

	private boolean isSubqueryContext;

	private static boolean isKeyword(String t) {
		return List.of("where", "with", "group", "order", "limit", "offset", "all", "for", "using").contains(t.toLowerCase());
	}

	private Item parseItem() {
		Item item = new Item();
		if (accept("(")) {
			int start = pos;
			int depth = 1;
			while (depth > 0) {
				String t = next();
				depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
			}
			Soql sub = new Soql(org, tokens.subList(start, pos - 1), true);
			item.subquery = sub;
			return item;
		}
		String name = next();
		if (accept("(")) {
			item.function = name.toLowerCase();
			if (!accept(")")) {
				item.path = next();
				expect(")");
			}
			if (peek() != null && !peek().equals(",") && !peekIs("from")) {
				item.alias = next();
			}
		} else {
			item.path = name;
		}
		return item;
	}

	private Soql(Org org, List<String> tokens, boolean subquery) {
		this.org = org;
		this.tokens.addAll(tokens);
		this.isSubqueryContext = subquery;
		parse();
	}

	private Condition parseOr() {
		Condition left = parseAnd();
		while (accept("or")) {
			Condition l = left, r = parseAnd();
			left = rec -> l.test(rec) || r.test(rec);
		}
		return left;
	}

	private Condition parseAnd() {
		Condition left = parseNot();
		while (accept("and")) {
			Condition l = left, r = parseNot();
			left = rec -> l.test(rec) && r.test(rec);
		}
		return left;
	}

	private Condition parseNot() {
		if (accept("not")) {
			Condition c = parseNot();
			return rec -> !c.test(rec);
		}
		if (accept("(")) {
			Condition c = parseOr();
			expect(")");
			return c;
		}
		String path = next();
		boolean negate = accept("not");
		String op = next().toLowerCase();
		if (op.equals("in") || op.equals("includes") || op.equals("excludes")) {
			expect("(");
			List<Object> values = new ArrayList<>();
			if (peekIs("select")) {
				int start = pos;
				int depth = 1;
				while (depth > 0) {
					String t = next();
					depth += t.equals("(") ? 1 : t.equals(")") ? -1 : 0;
				}
				Soql sub = new Soql(org, tokens.subList(start, pos - 1), false);
				for (Map<String, Object> r : sub.matching()) {
					values.add(sub.value(r, sub.items.get(0).path));
				}
			} else {
				do {
					values.add(literal(next()));
				} while (accept(","));
				expect(")");
			}
			boolean multi = !op.equals("in");
			boolean excludes = op.equals("excludes");
			return rec -> {
				Object v = value(rec, path);
				boolean found;
				if (multi) {
					List<String> selected = v == null ? List.of() : List.of(String.valueOf(v).split(";"));
					found = values.stream().anyMatch(x -> selected.stream().anyMatch(s -> s.equalsIgnoreCase(String.valueOf(x))));
				} else {
					found = values.stream().anyMatch(x -> compare(v, x) == 0);
				}
				return (found != excludes) != negate;
			};
		}
		Object value = literal(next());
		return rec -> {
			Object v = value(rec, path);
			boolean result;
			if (op.equals("like")) {
				String regex = "(?is)" + Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
				result = v != null && String.valueOf(v).matches(regex);
			} else if (value instanceof LocalDate[]) {
				LocalDate[] range = (LocalDate[]) value;
				String s = v == null ? null : String.valueOf(v).substring(0, 10);
				int lo = s == null ? -1 : s.compareTo(range[0].toString());
				int hi = s == null ? -1 : s.compareTo(range[1].toString());
				result = s != null && switch (op) {
					case "=" -> lo >= 0 && hi < 0;
					case "!=", "<>" -> lo < 0 || hi >= 0;
					case "<" -> lo < 0;
					case "<=" -> hi < 0;
					case ">" -> hi >= 0;
					case ">=" -> lo >= 0;
					default -> throw new QueryException("unknown operator " + op);
				};
			} else {
				int c = compare(v, value);
				result = switch (op) {
					case "=" -> c == 0;
					case "!=", "<>" -> c != 0;
					case "<" -> v != null && c < 0;
					case "<=" -> v != null && c <= 0;
					case ">" -> v != null && value != null && c > 0;
					case ">=" -> v != null && value != null && c >= 0;
					default -> throw new QueryException("unknown operator " + op);
				};
			}
			return result != negate;
		};
	}

	/** A literal of a WHERE clause: string, number, boolean, null, date, datetime or date range. */
	static Object literal(String t) {
		if (t.startsWith("'")) {
			return t.substring(1, t.length() - 1).replaceAll("\\\\(.)", "$1");
		}
		String l = t.toLowerCase();
		if (l.equals("null")) {
			return null;
		}
		if (l.equals("true") || l.equals("false")) {
			return Boolean.valueOf(l);
		}
		LocalDate today = LocalDate.now(ZoneOffset.UTC);
		switch (l) {
			case "today": return new LocalDate[] { today, today.plusDays(1) };
			case "yesterday": return new LocalDate[] { today.minusDays(1), today };
			case "tomorrow": return new LocalDate[] { today.plusDays(1), today.plusDays(2) };
			case "this_month": return new LocalDate[] { today.withDayOfMonth(1), today.withDayOfMonth(1).plusMonths(1) };
			case "this_year": return new LocalDate[] { today.withDayOfYear(1), today.withDayOfYear(1).plusYears(1) };
			default:
		}
		if (l.startsWith("last_n_days:")) {
			return new LocalDate[] { today.minusDays(Long.parseLong(l.substring(12))), today.plusDays(1) };
		}
		if (l.startsWith("next_n_days:")) {
			return new LocalDate[] { today.plusDays(1), today.plusDays(1 + Long.parseLong(l.substring(12))) };
		}
		if (t.matches("-?[0-9]+(\\.[0-9]+)?")) {
			return Double.valueOf(t);
		}
		return t;
	}

	/** Equal values compare 0; strings ignore case; numbers by value; null sorts first. */
	static int compare(Object a, Object b) {
		if (a == null || b == null) {
			return a == b ? 0 : a == null ? -1 : 1;
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
			} catch (NumberFormatException e) {
				// falls through to the text comparison
			}
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return String.valueOf(a).compareToIgnoreCase(String.valueOf(b));
		}
		String sa = String.valueOf(a), sb = String.valueOf(b);
		if (sa.length() >= 15 && sb.length() >= 15 && Org.sameId(sa, sb) && sa.matches("\\w{15,18}") && sb.matches("\\w{15,18}")) {
			return 0;
		}
		return sa.compareToIgnoreCase(sb);
	}

	/** The value of a field path on a record, following parent relationships. */
	Object value(Map<String, Object> rec, String path) {
		String[] parts = stripAlias(path).split("\\.");
		Map<String, Object> obj = object;
		Map<String, Object> current = rec;
		for (int i = 0; i < parts.length - 1; i++) {
			Map<String, Object> ref = org.relationship(obj, parts[i]);
			if (ref == null) {
				throw new QueryException("Didn't understand relationship '" + parts[i] + "' in field path.");
			}
			current = org.findById((String) current.get(ref.get("name")));
			if (current == null) {
				return null;
			}
			obj = org.objectOfId((String) current.get("Id"));
		}
		Map<String, Object> f = org.field(obj, parts[parts.length - 1]);
		if (f == null) {
			throw new QueryException("No such column '" + parts[parts.length - 1] + "' on entity '" + obj.get("name") + "'.");
		}
		return current.get(f.get("name"));
	}

	private String stripAlias(String path) {
		if (alias != null && path.toLowerCase().startsWith(alias.toLowerCase() + ".")) {
			return path.substring(alias.length() + 1);
		}
		if (path.toLowerCase().startsWith(from.toLowerCase() + ".") && org.relationship(object, path.split("\\.")[0]) == null) {
			return path.substring(from.length() + 1);
		}
		return path;
	}

	/** Records that pass WHERE, in ORDER BY order, before LIMIT and OFFSET. */
	List<Map<String, Object>> matching() {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> rec : org.records(from)) {
			if ((allRows || !Boolean.TRUE.equals(rec.get("IsDeleted"))) && (where == null || where.test(rec))) {
				result.add(rec);
			}
		}
		for (int i = orderBy.size() - 1; i >= 0; i--) {
			Object[] o = orderBy.get(i);
			Comparator<Map<String, Object>> c = (a, b) -> {
				Object va = value(a, (String) o[0]), vb = value(b, (String) o[0]);
				if (va == null || vb == null) {
					return va == vb ? 0 : (va == null) == (Boolean) o[2] ? 1 : -1;
				}
				int r = compare(va, vb);
				return (Boolean) o[1] ? -r : r;
			};
			result.sort(c);
		}
		return result;
	}

	/** All rows of the answer in the REST shape, after LIMIT and OFFSET; COUNT() gives no rows. */
	public List<Map<String, Object>> run(String apiPath) {
		List<Map<String, Object>> matched = matching();
		List<Map<String, Object>> rows = new ArrayList<>();
		if (items.stream().anyMatch(i -> i.function != null) && !countOnly) {
			Map<String, List<Map<String, Object>>> groups = new LinkedHashMap<>();
			for (Map<String, Object> rec : matched) {
				StringBuilder key = new StringBuilder();
				for (String g : groupBy) {
					key.append(value(rec, g)).append('\u0000');
				}
				groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(rec);
			}
			if (groups.isEmpty() && groupBy.isEmpty()) {
				groups.put("", new ArrayList<>());
			}
			for (List<Map<String, Object>> group : groups.values()) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("attributes", Map.of("type", "AggregateResult"));
				int expr = 0;
				for (Item item : items) {
					if (item.function == null) {
						String name = item.path.substring(item.path.lastIndexOf('.') + 1);
						row.put(name, value(group.get(0), item.path));
						continue;
					}
					String name = item.alias != null ? item.alias : "expr" + expr++;
					row.put(name, aggregate(item, group));
				}
				rows.add(row);
			}
		} else {
			for (Map<String, Object> rec : matched) {
				rows.add(shape(rec, apiPath));
			}
		}
		int from = Math.min(offset, rows.size());
		int to = limit == null ? rows.size() : Math.min(rows.size(), from + limit);
		return new ArrayList<>(rows.subList(from, to));
	}

	/** The number of rows of a COUNT() query, after LIMIT and OFFSET. */
	public int count() {
		int n = Math.max(0, matching().size() - offset);
		return limit == null ? n : Math.min(n, limit);
	}

	private Object aggregate(Item item, List<Map<String, Object>> group) {
		List<Object> values = new ArrayList<>();
		for (Map<String, Object> rec : group) {
			Object v = item.path == null ? 1 : value(rec, item.path);
			if (v != null) {
				values.add(v);
			}
		}
		switch (item.function) {
			case "count": return values.size();
			case "count_distinct": return values.stream().map(v -> String.valueOf(v).toLowerCase()).distinct().count();
			case "min": return values.stream().min(Soql::compare).orElse(null);
			case "max": return values.stream().max(Soql::compare).orElse(null);
			case "sum": return values.stream().mapToDouble(v -> Double.parseDouble(String.valueOf(v))).sum();
			case "avg": return values.isEmpty() ? null : values.stream().mapToDouble(v -> Double.parseDouble(String.valueOf(v))).average().getAsDouble();
			default: throw new QueryException("unknown function " + item.function);
		}
	}

	/** A record as the REST API gives it: attributes, then the selected fields, parents nested. */
	Map<String, Object> shape(Map<String, Object> rec, String apiPath) {
		Map<String, Object> row = attributes(object, rec, apiPath);
		for (Item item : items) {
			if (item.subquery != null) {
				Soql sub = item.subquery;
				Map<String, Object> rel = org.childRelationships(object).stream()
						.filter(r -> sub.from.equalsIgnoreCase((String) r.get("relationshipName"))).findFirst()
						.orElseThrow(() -> new QueryException("Didn't understand relationship '" + sub.from + "'"));
				sub.from = (String) rel.get("childSObject");
				sub.object = org.object(sub.from);
				String field = (String) rel.get("field");
				List<Map<String, Object>> children = new ArrayList<>();
				for (Map<String, Object> child : sub.matching()) {
					if (Org.sameId((String) child.get(field), (String) rec.get("Id"))) {
						children.add(sub.shape(child, apiPath));
					}
				}
				sub.from = (String) rel.get("relationshipName");
				row.put((String) rel.get("relationshipName"), children.isEmpty() ? null
						: new LinkedHashMap<>(Map.of("totalSize", children.size(), "done", true, "records", children)));
				continue;
			}
			put(row, object, rec, stripAlias(item.path).split("\\."), 0, apiPath);
		}
		return row;
	}

	private void put(Map<String, Object> row, Map<String, Object> obj, Map<String, Object> rec, String[] parts, int i, String apiPath) {
		if (i == parts.length - 1) {
			Map<String, Object> f = org.field(obj, parts[i]);
			if (f == null) {
				throw new QueryException("No such column '" + parts[i] + "' on entity '" + obj.get("name") + "'.");
			}
			row.put((String) f.get("name"), rec.get(f.get("name")));
			return;
		}
		Map<String, Object> ref = org.relationship(obj, parts[i]);
		if (ref == null) {
			throw new QueryException("Didn't understand relationship '" + parts[i] + "' in field path.");
		}
		String relName = (String) ref.get("relationshipName");
		Map<String, Object> parent = org.findById((String) rec.get(ref.get("name")));
		if (parent == null) {
			row.putIfAbsent(relName, null);
			return;
		}
		Map<String, Object> parentObj = org.objectOfId((String) parent.get("Id"));
		@SuppressWarnings("unchecked")
		Map<String, Object> nested = (Map<String, Object>) row.get(relName);
		if (nested == null) {
			nested = attributes(parentObj, parent, apiPath);
			row.put(relName, nested);
		}
		put(nested, parentObj, parent, parts, i + 1, apiPath);
	}

	static Map<String, Object> attributes(Map<String, Object> obj, Map<String, Object> rec, String apiPath) {
		Map<String, Object> row = new LinkedHashMap<>();
		row.put("attributes", Map.of("type", obj.get("name"), "url", apiPath + "/sobjects/" + obj.get("name") + "/" + rec.get("Id")));
		return row;
	}
}
