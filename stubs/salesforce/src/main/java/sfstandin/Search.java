/*
 * Answers SOSL by scanning stored records, so a term matches any substring of a text field and new
 * records are found at once. Salesforce's search index matches whole words and may lag behind
 * writes.
 */
package sfstandin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SOSL over the stand-in org: FIND {terms} [IN ... FIELDS] [RETURNING Object(fields), ...] [LIMIT n].
 * A record matches when one of its text fields contains every term (a trailing * is a wildcard).
 */
public class Search {
	private static final Pattern SOSL = Pattern.compile(
			"(?is)\\s*FIND\\s*\\{(.*?)\\}(?:\\s+IN\\s+\\w+\\s+FIELDS)?(?:\\s+RETURNING\\s+(.*?))?(?:\\s+LIMIT\\s+(\\d+))?\\s*");
	private static final Pattern RETURNING = Pattern.compile("(\\w+)\\s*(?:\\(([^)]*)\\))?");

	@SuppressWarnings("unchecked")
	static Map<String, Object> run(Org org, String sosl, String apiPath) {
		Matcher m = SOSL.matcher(sosl);
		if (!m.matches()) {
			throw new Soql.QueryException("unexpected token in search: " + sosl);
		}
		List<String> terms = new ArrayList<>();
		for (String t : m.group(1).replace("\"", "").trim().split("\\s+(?i:and\\s+)?")) {
			if (!t.isBlank()) {
				terms.add(t.toLowerCase().replace("*", ""));
			}
		}
		List<String[]> targets = new ArrayList<>();
		if (m.group(2) != null) {
			Matcher r = RETURNING.matcher(m.group(2));
			while (r.find()) {
				targets.add(new String[] { r.group(1), r.group(2) == null || r.group(2).isBlank() ? "Id" : r.group(2) });
			}
		} else {
			for (Map<String, Object> obj : org.objects.values()) {
				if (!Boolean.TRUE.equals(obj.get("toolingOnly"))) {
					targets.add(new String[] { (String) obj.get("name"), "Id" });
				}
			}
		}
		int limit = m.group(3) == null ? 2000 : Integer.parseInt(m.group(3));
		List<Map<String, Object>> found = new ArrayList<>();
		for (String[] target : targets) {
			Map<String, Object> obj = org.object(target[0]);
			if (obj == null) {
				throw new Soql.QueryException("sObject type '" + target[0] + "' is not supported.");
			}
			Soql soql = new Soql(org, "SELECT " + target[1] + " FROM " + obj.get("name"));
			for (Map<String, Object> rec : soql.matching()) {
				StringBuilder text = new StringBuilder();
				for (Map<String, Object> f : org.fields(obj)) {
					if (List.of("string", "textarea", "email", "phone", "picklist", "url").contains(f.get("type")) && rec.get(f.get("name")) != null) {
						text.append(rec.get(f.get("name"))).append(' ');
					}
				}
				String t = text.toString().toLowerCase();
				if (!terms.isEmpty() && terms.stream().allMatch(t::contains) && found.size() < limit) {
					found.add(soql.shape(rec, apiPath));
				}
			}
		}
		return Map.of("searchRecords", found);
	}
}
