/*
 * Display converter for checkbox cells that maps values to booleans in both directions through
 * TypeUtils.toBoolean, so shown and stored values share one boolean form; the owner is kept as a
 * back-reference.
 */
package com.raldefen.realfire.internal.common.table;

import com.raldefen.common.core.type.TypeUtils;

import org.eclipse.nebula.widgets.nattable.data.convert.DisplayConverter;

class BooleanDisplayConverter extends DisplayConverter {

	BooleanDisplayConverter(ThemeConfiguration owner) {
		this.owner = owner;
	}

	final ThemeConfiguration owner;

	@Override
	public Object canonicalToDisplayValue(Object canonicalValue) {
		return TypeUtils.toBoolean(canonicalValue);
	}

	@Override
	public Object displayToCanonicalValue(Object displayValue) {
		return TypeUtils.toBoolean(displayValue);
	}
}
