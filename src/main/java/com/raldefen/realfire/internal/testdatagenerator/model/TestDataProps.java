/*
 * Typed accessors over the key/value store of Properties, each bound to one fixed key name. Every
 * setter returns set's result for chaining. The isMode checks compare the stored mode string
 * against the MODE constants.
 */
package com.raldefen.realfire.internal.testdatagenerator.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Properties;

/**
 * Settings of one test data field, by name: the mode ("random" between minValue and maxValue,
 * "fixed" to fixedValue, or "listValues" from the lines of listValues), the output format of dates,
 * and type specific values such as scale or startAt.
 */
public class TestDataProps extends Properties<TestDataProps> {

	/**
	 * Stored mode strings. The checks below compare them ignoring case, so "Fixed" also counts as
	 * fixed.
	 */
	public static final String MODE_RANDOM = "random";
	public static final String MODE_FIXED = "fixed";
	public static final String MODE_LIST = "listValues";

	public String getMode() {
		return getString("mode");
	}

	public TestDataProps setMode(String mode) {
		return set("mode", mode);
	}

	/**
	 * A missing mode makes both isModeFixed and isModeList false, and no method here reports the
	 * random mode.
	 */
	public boolean isModeFixed() {
		return MODE_FIXED.equalsIgnoreCase(getMode());
	}

	public boolean isModeList() {
		return MODE_LIST.equalsIgnoreCase(getMode());
	}

	public TestDataProps setModeFixed() {
		return setMode(MODE_FIXED);
	}

	public TestDataProps setModeList() {
		return setMode(MODE_LIST);
	}

	public TestDataProps setModeRandom() {
		return setMode(MODE_RANDOM);
	}

	/**
	 * Fixed, minimum and maximum values are kept as Object, so numbers, dates or text can be
	 * stored. getDouble converts them when a number is needed.
	 */
	public Object getFixedValue() {
		return get("fixedValue");
	}

	public TestDataProps setFixedValue(Object value) {
		return set("fixedValue", value);
	}

	public String getListValues() {
		return getString("listValues");
	}

	public TestDataProps setListValues(String listValues) {
		return set("listValues", listValues);
	}

	public Object getMinValue() {
		return get("minValue");
	}

	public TestDataProps setMinValue(Object value) {
		return set("minValue", value);
	}

	public Object getMaxValue() {
		return get("maxValue");
	}

	public TestDataProps setMaxValue(Object value) {
		return set("maxValue", value);
	}

	public String getOutputFormat() {
		return getString("outputFormat");
	}

	public TestDataProps setOutputFormat(String outputFormat) {
		return set("outputFormat", outputFormat);
	}

	/**
	 * The value as a number, or defaultValue when it is missing or no number.
	 */
	public double getDouble(String key, double defaultValue) {
		// Passing null as the fallback tells a missing or unconvertible value apart from a real
		// one. For example, a stored 2.5 returns 2.5, while a missing key returns defaultValue.
		Double value = TypeUtils.toDouble(get(key), null);
		return value == null ? defaultValue : value;
	}
}
