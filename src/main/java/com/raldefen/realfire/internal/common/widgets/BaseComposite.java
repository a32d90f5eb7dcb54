/*
 * Composite that sets its layout and its own layout data in the constructor, so a subclass can
 * still call setLayout afterwards to replace the layout.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.widgets.Composite;

import com.raldefen.realfire.internal.ui.UiUtils;

/**
 * Base of the application's panels built on a plain composite: one column filling its parent's
 * grid cell, as DisposableComposite lays out, unless a subclass sets its own layout.
 */
public class BaseComposite extends Composite {

	public BaseComposite(Composite parent, int style) {
		super(parent, style);
		setLayout(UiUtils.createGridLayout(1, 0, 3));
		setLayoutData(UiUtils.createFillGridData());
	}

	/**
	 * SWT refuses subclasses of its widgets unless checkSubclass is overridden like this.
	 */
	@Override
	protected void checkSubclass() {
		// Subclassing this SWT widget is intended
	}
}
