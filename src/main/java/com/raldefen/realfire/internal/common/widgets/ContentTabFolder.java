/*
 * Tab folder that fills its grid cell and reacts to tab selection through
 * TabFolderSelectionListener. On each selection event, notifySelectionChanged runs the new tab's
 * control if it implements Executable, then passes the tab to selectionHandler when that is set.
 * addTab builds tabs with an optional plugin icon and tooltip, and selectTab picks one by exact
 * title.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.wb.swt.ResourceManager;

public class ContentTabFolder extends CTabFolder {
	private Consumer<CTabItem> selectionHandler;
	
	public ContentTabFolder(Composite parent) {
		this(parent, SWT.BORDER);
	}
	
	public ContentTabFolder(Composite parent, int style) {
		super(parent, style);
		setLayout(UiUtils.createGridLayout(1, 0, 0));
		setLayoutData(UiUtils.createFillGridData());
		setUnselectedCloseVisible(false);
		setSelectionBackground(Display.getCurrent().getSystemColor(SWT.COLOR_TITLE_INACTIVE_BACKGROUND_GRADIENT));
		// The listener calls back into the package-private notifySelectionChanged.
		addSelectionListener(new TabFolderSelectionListener(this));
	}

	final void notifySelectionChanged() {
		if (getSelection().getControl() instanceof Executable) {
			((Executable) getSelection().getControl()).execute();
		}

		if (selectionHandler != null) {
			selectionHandler.accept(getSelection());
		}
	}

	public CTabItem addTab(String tabName, String iconName, Control content) {
		return addTab(tabName, iconName, null, content);
	}

	public CTabItem addTab(String tabName, String iconName, String description, Control content) {
		CTabItem tab = new CTabItem(this, SWT.NONE);
		// A blank icon name leaves the tab without an image. A name is relative to icons/, so
		// "table.png" loads "icons/table.png".
		if (Dtils.isNotBlank(iconName)) {
			tab.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/" + iconName));
		}

		tab.setText(tabName);
		tab.setControl(content);
		// A null description becomes an empty tooltip.
		tab.setToolTipText(Dtils.emptyIfNull(description));
		return tab;
	}

	/**
	 * Matching is case-sensitive, and an unknown title does nothing. In SWT, setSelection does not
	 * send a selection event, so this does not run Executable content.
	 */
	public void selectTab(String tabTitle) {
		for (CTabItem tab : getItems()) {
			if (tab.getText().equals(tabTitle)) {
				setSelection(tab);
				return;
			}
		}
	}

}
