/*
 * Matches the viewer's pattern against text that a supplied function produces for each element,
 * and falls back to the inherited leaf match when no function was given.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.common.PatternBackgroundFilter;

import java.util.function.Function;

import org.eclipse.jface.viewers.Viewer;

/**
 * Pattern filter over the text a function gives for each element. The pattern may hold * and ?
 * wildcards and matches anywhere in the text.
 */
public class WildcardPatternFilter<T> extends PatternBackgroundFilter {

	private final Function<T, ?> textFunction;

	public WildcardPatternFilter(Function<T, ?> textFunction) {
		this.textFunction = textFunction;
		setIncludeLeadingWildcard(true);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected boolean isLeafMatch(Viewer viewer, Object element) {
		if (textFunction == null) {
			return super.isLeafMatch(viewer, element);
		}
		// The cast to T is unchecked, so an element of another type fails only inside the
		// function. A null text never matches, and any other value is matched through
		// String.valueOf, e.g. an Integer 42 is matched as "42".
		Object text = textFunction.apply((T) element);
		return text != null && wordMatches(String.valueOf(text));
	}
}
