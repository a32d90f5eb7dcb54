/*
 * An in-memory map keyed by family and then by id, holding Properties objects; each family's inner
 * map is created on its first put. A lookup returns the stored instance itself, or null when the
 * family or the id is absent.
 */
package com.raldefen.realfire.internal.common.table2;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesCache {
    private Map<String, Map<String, Properties>> cache = new HashMap<>();

    public Properties getProperties(String family, String id) {
        if (cache.containsKey(family) && cache.get(family).containsKey(id)) {
            return cache.get(family).get(id);
        }
        return null;
    }

    public void putProperties(String family, String id, Properties properties) {
        Map<String, Properties> m = cache.get(family);
        // A new family gets its inner map on first use, so lookups never need to create one.
        if (m == null) {
            m = new HashMap<>();
            cache.put(family, m);
        }
        // A second put for the same family and id replaces the earlier Properties.
        m.put(id, properties);
    }

    public void clear() {
        cache.clear();
    }
}
