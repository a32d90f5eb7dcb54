/*
 * A mutable name/value pair with chaining setters. It is ordered by name, so a list of them can be
 * passed to Collections.sort.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;

public class Property implements Comparable{
    private String name;
    private Object value;

    public String getName() {
        return name;
    }

    public Property setName(String name) {
        this.name = name;
        return this;
    }
    public Object getValue() {
        return value;
    }

    public Property setValue(Object value) {
        this.value = value;
        return this;
    }

    /**
     * Null names count as empty strings, so an unnamed property sorts before every named one. The
     * ordering is String.compareTo, which is case-sensitive.
     */
    public int compareName(Property obj) {
        return Dtils.emptyIfNull(name).compareTo(Dtils.emptyIfNull(obj.getName()));
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable: an argument that is not a Property throws ClassCastException.
        return compareName((Property)o);
    }
}
