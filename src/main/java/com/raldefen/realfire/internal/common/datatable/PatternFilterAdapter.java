/*
 * Wildcard filter whose setPattern hands the text to the owning viewer's setFilterText instead of
 * the base class, so filter text changes go through the viewer.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.realfire.internal.common.widgets.WildcardPatternFilter;

import java.util.function.Function;

class PatternFilterAdapter<T> extends WildcardPatternFilter<T> {
	final DatatableViewer owner;

	PatternFilterAdapter(DatatableViewer datatableViewer, Function<T, ?> filter) {
		super(filter);
		owner = datatableViewer;
	}

	@Override
	public void setPattern(String text) {
		owner.setFilterText(text);
	}
}
