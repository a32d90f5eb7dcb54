/*
 * Same as DisposableComposite except that the second createGridLayout argument is 3 instead of 0
 * and the subscription field is named subscriptions. Subscriptions are released on dispose() and
 * again by the dispose listener.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class MarginDisposableComposite extends Composite {
	/**
	 * Subclasses register their event subscriptions here so they end with the widget.
	 */
	protected EventSubscriptions subscriptions = new EventSubscriptions();
	
	public MarginDisposableComposite(Composite parent)  {
		this(parent, SWT.NONE);
	}
	
	public MarginDisposableComposite(Composite parent, int style) {
		this(parent, style, 1);
	}
	
	public MarginDisposableComposite(Composite parent, int style, int numColumns) {
		super(parent, style);
		setLayout(UiUtils.createGridLayout(numColumns, 3, 3));
		setLayoutData(UiUtils.createFillGridData());
		// A disposed parent releases this composite without calling dispose, so the listener does the same.
		addDisposeListener(e -> subscriptions.unsubscribe());
	}
	
	@Override
	protected void checkSubclass() {
		//Allow
	}

	/**
	 * Explicit disposal unsubscribes first; the dispose listener covers disposal through a parent.
	 */
	@Override
	public void dispose() {
		subscriptions.unsubscribe();
		super.dispose();
	}
}
