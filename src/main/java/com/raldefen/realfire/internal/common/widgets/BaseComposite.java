package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.widgets.Composite;

/**
 * Base of the application's panels built on a plain composite.
 */
public class BaseComposite extends Composite {

	public BaseComposite(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	protected void checkSubclass() {
		// Subclassing this SWT widget is intended
	}
}
