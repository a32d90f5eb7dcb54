/*
 * Parses a filter query into OR-ed groups of AND-ed terms and tests text against it, with optional
 * caching of results per text. For "foo+bar, ^baz", the text "foobar" matches through the first
 * group, "bazaar" matches through the second, and "foo" alone matches neither. The cache is
 * cleared whenever the query changes, and an empty query matches any non-null text.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SearchQuery {

	private String query;
	private List<List<QueryTerm>> termGroups = new ArrayList<>();
	private Cache<String, Boolean> matchCache;

	public SearchQuery(boolean cacheMatches) {
		if (cacheMatches) {
			// Holds at most 10,485,760 entries.
			matchCache = Caffeine.newBuilder().maximumSize(10 * 1024 * 1024).recordStats().build();
		}
	}

	public String getQuery() {
		return query;
	}

	public SearchQuery setQuery(String query) {
		// An unchanged query keeps the parsed groups and the cached results.
		if (!Dtils.isUpdated(this.query, query)) {
			return this;
		}

		this.query = query;
		parseQuery();
		if (matchCache != null) {
			matchCache.invalidateAll();
		}
		return this;
	}

	// groups are separated by "," and terms within a group by "+"
	private void parseQuery() {
		termGroups.clear();

		if (Dtils.isBlank(query)) {
			return;
		}

		// The stored query is replaced by its lower-cased, trimmed form, which getQuery then
		// returns.
		query = query.toLowerCase().trim();

		// Blank groups and blank terms are dropped, so "a,,b+" gives the groups [a] and [b].
		Arrays.asList(StringUtils.split(query, ",")).stream().filter(Dtils::isNotBlank).forEach(q -> {
			List<QueryTerm> terms = Arrays.asList(StringUtils.split(q, "+")).stream().filter(Dtils::isNotBlank)
					.map(QueryTerm::new).collect(Collectors.toList());
			if (!terms.isEmpty()) {
				termGroups.add(terms);
			}
		});
	}

	public boolean matches(String text) {

		if (text == null) {
			return false;
		}

		if (termGroups.isEmpty()) {
			return true;
		}

		// Normalised the same way as the query, and used as the cache key.
		text = text.toLowerCase().trim();
		if (matchCache != null) {
			Boolean cachedValue = matchCache.getIfPresent(text);
			if (cachedValue != null) {
				return cachedValue;
			}
		}

		// After the loops, result is true only if some group had every term match.
		boolean result = true;
		for (List<QueryTerm> group : termGroups) {
			for (QueryTerm term : group) {
				result = term.matches(text);
				if (!result) {
					break;
				}
			}
			if (result) {
				break;
			}
		}

		if (matchCache != null) {
			matchCache.put(text, result);
		}
		return result;
	}

	public boolean isChanged(String query) {
		// Compares against the stored query in its normalised form.
		return Dtils.isUpdated(query, this.query);
	}

	public boolean isEmpty() {
		return Dtils.isBlank(this.query);
	}

}
