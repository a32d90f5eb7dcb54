/*
 * Counts per name in a map made by Dtils.newMapIgnoreCase. The first getNewCount for a name
 * returns 1, the next returns 2, and so on.
 */
package com.raldefen.realfire.internal.counter.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

public class Counters {
	private Map<String, Integer> counters = Dtils.newMapIgnoreCase();
	
	public Integer getNewCount(String entity) {
		Integer count = Dtils.firstNotNull(counters.get(entity), 0) + 1;
		
		counters.put(entity, count);
		
		return count;
	}
}
