/*
 * Picks a colour for an element by trying up to four colour functions in order and keeping the
 * first non-null answer.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.function.Function;

import org.eclipse.swt.graphics.Color;

public class ChainedColorProvider<T> implements Function {

	private Function<T, Color> primary;
	private Function<T, Color> secondary;
	private Function<T, Color> tertiary;
	private Function<T, Color> quaternary;

	public ChainedColorProvider(Function<T, Color> primary, Function<T, Color> secondary, Function<T, Color> tertiary,
			Function<T, Color> quaternary) {
		this.primary = primary;
		this.secondary = secondary;
		this.tertiary = tertiary;
		this.quaternary = quaternary;
	}

	/**
	 * Later functions run only while the result is still null: if primary gives null and secondary
	 * gives a colour, tertiary and quaternary are never called. Null slots are skipped, and all
	 * null gives null.
	 */
	public Color getColor(T element) {
		Color result = null;
		if (primary != null) {
			result = primary.apply(element);
		}
		if (result == null && secondary != null) {
			result = secondary.apply(element);
		}

		if (result == null && tertiary != null) {
			result = tertiary.apply(element);
		}

		if (result == null && quaternary != null) {
			result = quaternary.apply(element);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object apply(Object t) {
		return getColor((T) t);
	}

}
