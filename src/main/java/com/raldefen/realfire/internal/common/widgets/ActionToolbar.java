package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.widgets.Composite;

/**
 * The action tool bar under its older name; everything is in ActionToolBar.
 */
public class ActionToolbar extends ActionToolBar {

	public ActionToolbar(Composite parent) {
		super(parent);
	}
}
