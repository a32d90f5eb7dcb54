package com.raldefen.realfire.ui.view.deployments;

import com.raldefen.realfire.internal.deployments.DeploymentsPanel;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Eclipse view that hosts the saved deployments panel.
 */
public class DeploymentsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.deployments.DeploymentsView";

	private DeploymentsPanel widget;

	public DeploymentsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		widget = new DeploymentsPanel(parent);
		parent.layout();
	}

	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
		UiUtils.setFocusQuietly(widget);
	}

	@Override
	public void dispose() {
		// The hosted panel is disposed before the part, so its event subscriptions are released.
		UiUtils.disposeControl(widget);
		super.dispose();
	}
}
