/*
 * Thin rename of ContentTabFolder: addPanel forwards to addTab and showPanel to selectTab, so a
 * panel is selected by the same name it was added under.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Panels shown one at a time, chosen by name: a ContentTabFolder.
 */
public class PanelSwitcher extends ContentTabFolder {

	public PanelSwitcher(Composite parent) {
		super(parent);
	}

	public CTabItem addPanel(String name, String iconName, Control panel) {
		return addTab(name, iconName, panel);
	}

	public void showPanel(String name) {
		selectTab(name);
	}
}
