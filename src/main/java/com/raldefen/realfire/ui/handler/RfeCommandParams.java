/*
 * Holds named values for a command handler; RfeExecutionEvent.getParam reads it when it arrives as
 * the triggering event's data.
 */
package com.raldefen.realfire.ui.handler;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values passed to a command handler as the data of the triggering SWT event.
 */
public class RfeCommandParams {
    /**
     * A LinkedHashMap, so asMap and toString list the values in the order they were set.
     */
    private final Map<String, Object> params = new LinkedHashMap<>();

    public RfeCommandParams() {
    }

    public RfeCommandParams(String name, Object value) {
        set(name, value);
    }

    /**
     * A name set again keeps its first position with the new value.
     */
    public RfeCommandParams set(String name, Object value) {
        params.put(name, value);
        return this;
    }

    public Object get(String name) {
        return params.get(name);
    }

    /**
     * Tells a name set to null apart from one never set, which get cannot.
     */
    public boolean has(String name) {
        return params.containsKey(name);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Object> asMap() {
        return params;
    }

    @Override
    public String toString() {
        return "RfeCommandParams" + params;
    }
}
