/*
 * Thin wrapper over a Guava ArrayListMultimap that keeps the values for each key in insertion
 * order, duplicates included.
 */
package com.raldefen.realfire.internal.ui;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListMultiMap<K, V> {
    private ListMultimap<K, V> map = ArrayListMultimap.create();

    public ListMultiMap<K, V> put(K key, V value) {
        map.put(key, value);

        return this;
    }

    public Map<K, List<V>> toMap() {
        Map<K, List<V>> map = new HashMap<>();
        // Copies the keys into a new HashMap, but each value is Guava's live list view for that
        // key, so later puts to an existing key show up in lists already returned.
        for(K key: this.map.keySet()) {
            map.put(key, this.map.get(key));
        }
        return map;
    }

    public Set<K> keys() {
        return map.keySet();
    }

    public List<V> get2(K key) {
        // For an absent key Guava returns an empty list, not null.
        return map.get(key);
    }

    public int size() {
        // Counts key-value pairs, not keys: after put(a,1), put(a,2), put(b,3), size is 3 while
        // keys holds 2.
        return map.size();
    }

    public List<V> getList(K key) {
        return get2(key);
    }

    public List<V> get(K key) {
        return get2(key);
    }
}
