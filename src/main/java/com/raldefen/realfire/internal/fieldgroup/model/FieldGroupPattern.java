/*
 * Matches a field name against a set of wildcard patterns, with an optional inversion of the
 * result.
 */
package com.raldefen.realfire.internal.fieldgroup.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.sfsql.utils.WildCardCompare;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FieldGroupPattern  {

	private boolean negated;

	private Map<String, WildCardCompare> partsMap = Dtils.newMapIgnoreCase();
	
	public FieldGroupPattern(boolean negated, List<String> fields) {
		this.negated = negated;
		
		// Blank entries are skipped and the rest trimmed and keyed case-insensitively, so
		// duplicates differing in case or surrounding spaces share one matcher.
		fields.stream().filter(x -> Dtils.isNotBlank(x)).forEach(p -> partsMap.put(p.trim(), new WildCardCompare(p.trim(), false) ));
	}


	public boolean isMatches(String str) {
		// A name matches when any pattern does; with no patterns nothing matches, and negation
		// then accepts every name.
		boolean matches = isMatchesInternal(str);
		if ( negated ) 
			matches = !matches;
		return matches;
				
	}


	private boolean isMatchesInternal(String str) {
		Iterator<String> i = partsMap.keySet().iterator();
		while (i.hasNext()) {
			String p = i.next();
			if ( partsMap.get(p).matches(str)) {
				return true;
			}
		}
		return false;
	}

}
