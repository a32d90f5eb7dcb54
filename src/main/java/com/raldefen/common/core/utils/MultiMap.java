/*
 * Groups values under keys in a LinkedHashMap of ArrayLists, creating a key's list on its first
 * put or putAll. get, keySet and getMap return live objects, so a caller that changes them changes
 * this MultiMap.
 */
package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups values by key: each key holds the list of values put for it, in insertion order. Keys
 * keep their insertion order too. get returns null for a key never put.
 */
public class MultiMap<K, V> {

	private final Map<K, List<V>> map = new LinkedHashMap<>();

	public MultiMap<K, V> put(K key, V value) {
		// computeIfAbsent creates the list on first use, and duplicate values under one key are
		// kept.
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
		return this;
	}

	public MultiMap<K, V> putAll(K key, Collection<? extends V> values) {
		// The list is created before the null check, so putAll(key, null) registers the key with
		// an empty list, and get then returns an empty list rather than null.
		List<V> list = map.computeIfAbsent(key, k -> new ArrayList<>());
		if (values != null) {
			list.addAll(values);
		}
		return this;
	}

	public List<V> get(K key) {
		return map.get(key);
	}

	public List<V> remove(K key) {
		return map.remove(key);
	}

	public boolean cotainsKey(K key) {
		return map.containsKey(key);
	}

	public Set<K> keySet() {
		return map.keySet();
	}

	/**
	 * Number of keys.
	 */
	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	/**
	 * The live backing map.
	 */
	public Map<K, List<V>> getMap() {
		return map;
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
