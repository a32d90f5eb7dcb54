/*
 * Sends both plain and default selection from ContentTabFolder to its notifySelectionChanged, so
 * Executable tab content runs either way.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

class TabFolderSelectionListener implements SelectionListener {
	final ContentTabFolder tabFolder;

	TabFolderSelectionListener(ContentTabFolder tabFolder) {
		this.tabFolder = tabFolder;
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		tabFolder.notifySelectionChanged();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
}
