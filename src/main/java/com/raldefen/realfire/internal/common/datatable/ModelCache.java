/*
 * Stores CacheEntry objects in two levels, first by group and then by key. getEntry returns null
 * when either level is missing, and removeGroup drops every key of a group at once.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.HashMap;
import java.util.Map;

public class ModelCache {
	private Map<String, Map<String, CacheEntry>> cache = new HashMap<>();

	public CacheEntry getEntry(String cacheGroup, String key) {
		if(this.cache.containsKey(cacheGroup) && cache.get(cacheGroup).containsKey(key) ) {
			return cache.get(cacheGroup).get(key);
		}
		return null;
	}

	public void removeGroup(String cacheGroup) {
		this.cache.remove(cacheGroup);
	}
	
	public void putEntry(String cacheGroup, String key, CacheEntry entry) {
		Map<String, CacheEntry> group = cache.get(cacheGroup);
		// A group's inner map is created the first time an entry is stored in that group.
		if(group == null) {
			group = new HashMap<>();
			cache.put(cacheGroup, group);
		}
		group.put(key, entry);
	}

	public void clearAll() {
		cache.clear();
	}
}
