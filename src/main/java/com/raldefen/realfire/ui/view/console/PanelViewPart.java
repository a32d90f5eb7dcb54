/*
 * Base class for views that consist of one panel. createPartControl builds the panel through the
 * subclass hook and lays out the parent. setFocus logs the view and focuses the panel. dispose
 * disposes the panel before the view.
 */
package com.raldefen.realfire.ui.view.console;

import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * A view that hosts one panel, created by the subclass, and disposes it with the view, so the
 * panel's event subscriptions are released.
 */
public abstract class PanelViewPart extends RfeViewPart {

	private Control panel;

	protected abstract Control createPanel(Composite parent);

	@Override
	public void createPartControl(Composite parent) {
		panel = createPanel(parent);
		// Lays out the parent so the new panel gets its size right away.
		parent.layout();
	}

	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
		UiUtils.setFocusQuietly(panel);
	}

	@Override
	public void dispose() {
		// The panel is disposed before the superclass disposes the view.
		UiUtils.disposeControl(panel);
		super.dispose();
	}
}
