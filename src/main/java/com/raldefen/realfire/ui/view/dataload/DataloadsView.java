/*
 * View part whose only panel is the internal DataloadsView.
 */
package com.raldefen.realfire.ui.view.dataload;

import com.raldefen.realfire.ui.view.console.PanelViewPart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Eclipse view that hosts the dataloads panel (DataloadsView).
 */
public class DataloadsView extends PanelViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.dataload.DataloadsView";

	@Override
	protected Control createPanel(Composite parent) {
		// The name is fully qualified because the panel class has the same simple name as this
		// view.
		return new com.raldefen.realfire.internal.dataload.ui.DataloadsView(parent);
	}
}
