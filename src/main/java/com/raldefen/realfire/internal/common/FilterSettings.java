/*
 * Holds filter options: placeholder text with a fixed default and an optional predicate that stays
 * null until set. The setter returns this so calls can be chained.
 */
package com.raldefen.realfire.internal.common;

import java.util.function.Function;

public class FilterSettings {

	private String placeholderText = "type here to filter fields";
	private Function<Object, Boolean> filterPredicate;

	public String getPlaceholderText() {
		return placeholderText;
	}

	public Function<Object, Boolean> getFilterPredicate() {
		return filterPredicate;
	}

	public FilterSettings setFilterPredicate(Function<Object, Boolean> filterPredicate) {
		this.filterPredicate = filterPredicate;
		return this;
	}
	
}
