/*
 * Holds any values for a connection under string keys; put returns this so calls can be chained,
 * and clear removes every entry.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;

import java.util.Map;

public class ConnectionProperties {

    private Map<String, Object> values = Dtils.newMapIgnoreCase();
    
    public Object get(String key) {
        return values.get(key);
    }
    
    public ConnectionProperties put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public void clear() {
        values.clear();
    }
}
