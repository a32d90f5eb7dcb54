/*
 * Eclipse view for deployments whose only job is to build its content: PanelViewPart asks for a
 * control through createPanel, and this class answers with a DeploymentsPanel created on the given
 * parent.
 */
package com.raldefen.realfire.ui.view.deployments;

import com.raldefen.realfire.ui.view.console.PanelViewPart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Eclipse view that hosts the deployments panel (DeploymentsPanel).
 */
public class DeploymentsView extends PanelViewPart {

	/**
	 * View identifier, equal to this class's fully qualified name.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.deployments.DeploymentsView";

	@Override
	protected Control createPanel(Composite parent) {
		// The fully qualified name picks the panel class from the internal deployments package.
		return new com.raldefen.realfire.internal.deployments.DeploymentsPanel(parent);
	}
}
