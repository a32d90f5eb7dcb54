/*
 * Composite that fills its grid cell and owns an EventSubscriptions set. The set is released both
 * when dispose() is called and when a dispose listener fires, so unsubscribe can run twice for one
 * widget.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class DisposableComposite extends Composite {
	/**
	 * Subclasses register their event subscriptions here so they end with the widget.
	 */
	protected EventSubscriptions subs = new EventSubscriptions();
	
	public DisposableComposite(Composite parent)  {
		this(parent, SWT.NONE, 1);
	}
	
	public DisposableComposite(Composite parent, int style) {
		this(parent, style, 1);
	}
	
	/**
	 * numColumns sets the grid columns; the other constructors default it to 1.
	 */
	public DisposableComposite(Composite parent, int style, int numColumns) {
		super(parent, style);
		setLayout(UiUtils.createGridLayout(numColumns, 0, 3));
		setLayoutData(UiUtils.createFillGridData());
		// A disposed parent releases this composite without calling dispose, so the listener does the same.
		addDisposeListener(e -> subs.unsubscribe());
	}
	
	@Override
	protected void checkSubclass() {
		//Allow
	}

	@Override
	public void dispose() {
		subs.unsubscribe();
		super.dispose();
	}
}
