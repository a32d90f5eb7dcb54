/*
 * Fills a read-only combo with every HttpMethod name in declaration order, UNKNOWN included, and
 * selects GET.
 */
package com.raldefen.realfire.internal.restexp;

import com.raldefen.realfire.internal.restclient.model.HttpMethod;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * Read-only drop-down of the HTTP methods, by enum name, starting on GET.
 */
public class MethodCombo extends Combo {

	public MethodCombo(Composite parent) {
		super(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
		for (HttpMethod method : HttpMethod.values()) {
			add(method.name());
		}
		// On a read-only combo the text has to match an item; GET was added above, so this selects
		// it.
		setText(HttpMethod.GET.name());
	}

	@Override
	protected void checkSubclass() {
		// subclassing a Combo is intended here
	}
}
