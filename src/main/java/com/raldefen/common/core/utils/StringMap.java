/*
 * Provides a Map with case-insensitive String keys by forwarding every call through Guava's
 * ForwardingMap to an inner IgnoreCaseMap, optionally wrapped by Collections.synchronizedMap.
 * IgnoreCaseMap indexes each entry by its key lower-cased with Locale.ROOT, while the entry keeps
 * the original key, so lookups ignore case but iteration shows the first spelling. AbstractMap
 * builds the remaining Map operations on top of the overridden methods and entrySet.
 */
package com.raldefen.common.core.utils;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ForwardingMap;

/**
 * A map with String keys compared ignoring case ("Account" and "ACCOUNT" are one key). A key keeps
 * the case it was first put with, and iteration is in insertion order. Null keys and values are
 * allowed. Made with threadSafe true, every access is synchronized on the map (iterating still
 * needs a synchronized block).
 */
public class StringMap<V> extends ForwardingMap<String, V> {

	private final Map<String, V> delegate;

	public StringMap() {
		this(false);
	}

	public StringMap(boolean threadSafe) {
		Map<String, V> map = new IgnoreCaseMap<>();
		// Collections.synchronizedMap locks on the wrapper it returns. IgnoreCaseMap has no
		// locking of its own.
		this.delegate = threadSafe ? Collections.synchronizedMap(map) : map;
	}

	public StringMap(Map<String, ? extends V> map) {
		this(false);
		// putAll reaches IgnoreCaseMap.put for each entry, so source keys that differ only in case
		// collapse into one entry. For example, {"A"=1, "a"=2} in that order becomes key "A" with
		// value 2.
		if (map != null) {
			putAll(map);
		}
	}

	@Override
	protected Map<String, V> delegate() {
		return delegate;
	}

	/**
	 * Entries indexed by the lower-cased key; each entry keeps the key as first put.
	 */
	private static class IgnoreCaseMap<V> extends AbstractMap<String, V> {

		private final LinkedHashMap<String, SimpleEntry<String, V>> entries = new LinkedHashMap<>();

		private static String norm(Object key) {
			// Locale.ROOT makes lower-casing independent of the default locale, so a key always
			// normalizes to the same index. A null key stays null, which LinkedHashMap accepts as
			// an ordinary key.
			return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
		}

		@Override
		public V get(Object key) {
			SimpleEntry<String, V> e = entries.get(norm(key));
			return e == null ? null : e.getValue();
		}

		@Override
		public boolean containsKey(Object key) {
			return entries.containsKey(norm(key));
		}

		@Override
		public V put(String key, V value) {
			// An existing entry is updated in place, keeping its first spelling and its position.
			// For example, put("Account", 1) then put("ACCOUNT", 2) leaves key "Account" with
			// value 2, and the second put returns 1.
			SimpleEntry<String, V> e = entries.get(norm(key));
			if (e != null) {
				return e.setValue(value);
			}
			entries.put(norm(key), new SimpleEntry<>(key, value));
			return null;
		}

		@Override
		public V remove(Object key) {
			SimpleEntry<String, V> e = entries.remove(norm(key));
			return e == null ? null : e.getValue();
		}

		@Override
		public int size() {
			return entries.size();
		}

		@Override
		public void clear() {
			entries.clear();
		}

		@Override
		public Set<Entry<String, V>> entrySet() {
			return new AbstractSet<Entry<String, V>>() {
				@Override
				public Iterator<Entry<String, V>> iterator() {
					// The iterator walks the stored entries themselves, so Entry.setValue changes
					// the map and remove deletes from entries.
					Iterator<SimpleEntry<String, V>> it = entries.values().iterator();
					return new Iterator<Entry<String, V>>() {
						@Override
						public boolean hasNext() {
							return it.hasNext();
						}

						@Override
						public Entry<String, V> next() {
							return it.next();
						}

						@Override
						public void remove() {
							it.remove();
						}
					};
				}

				@Override
				public int size() {
					return entries.size();
				}
			};
		}
	}
}
