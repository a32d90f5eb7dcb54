/*
 * Holds named option values in insertion order and reads them back through TypeUtils conversions,
 * with defaults for missing values. Every setter goes through set, where a null value removes the
 * key, and returns this cast to T for chaining. When writing JSON, Jackson emits the map entries
 * as top-level properties. When reading, it passes each unknown property to set.
 */
package com.raldefen.common.core.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.type.TypeUtils;

/**
 * Named option values (String, Boolean, Integer ...) with typed getters. T is the owning type that
 * the setters return, so a subclass (class X extends Properties&lt;X&gt;) can chain them. In JSON the
 * values are written as plain properties of the object.
 */
public class Properties<T> {

	@JsonIgnore
	private final Map<String, Object> values = new LinkedHashMap<>();

	@JsonAnyGetter
	public Map<String, Object> getValues() {
		return values;
	}

	@JsonAnySetter
	@SuppressWarnings("unchecked")
	public T set(String key, Object value) {
		// A null value removes the key instead of being stored, so containsKey is false
		// afterwards. This is also how remove works.
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
		// The cast is unchecked here. T must match the runtime class for a caller's assignment of
		// the result to succeed.
		return (T) this;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public boolean containsKey(String key) {
		return values.containsKey(key);
	}

	public T remove(String key) {
		return set(key, null);
	}

	public String getString(String key) {
		return TypeUtils.toString(values.get(key));
	}

	public String getString(String key, String defaultValue) {
		String value = getString(key);
		// defaultValue is used whenever getString yields null, including for a missing key.
		return value == null ? defaultValue : value;
	}

	public T setString(String key, String value) {
		return set(key, value);
	}

	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return TypeUtils.toBoolean(values.get(key), defaultValue);
	}

	public T setBoolean(String key, boolean value) {
		return set(key, value);
	}

	/**
	 * Null if missing or not a number.
	 */
	public Integer getInt(String key) {
		return TypeUtils.toInteger(values.get(key), null);
	}

	public int getInt(String key, int defaultValue) {
		Integer value = getInt(key);
		return value == null ? defaultValue : value;
	}

	/**
	 * The value (defaultValue if missing) limited to min and max; a null bound is no limit.
	 */
	public int getInt(String key, int defaultValue, Integer min, Integer max) {
		// The clamp is applied after the default, so an out-of-range default is clamped too. For
		// example, with min 1 and max 10, a missing key with default 0 gives 1 and a stored 50
		// gives 10. If min exceeds max, max wins because it is checked last.
		int value = getInt(key, defaultValue);
		if (min != null && value < min) {
			value = min;
		}
		if (max != null && value > max) {
			value = max;
		}
		return value;
	}

	public T setInt(String key, Integer value) {
		// A null Integer removes the key through set instead of storing null.
		return set(key, value);
	}

	public Long getLong(String key) {
		return TypeUtils.toLong(values.get(key), null);
	}

	public T setLong(String key, Long value) {
		return set(key, value);
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
