package com.raldefen.realfire.internal.view.standardscripts;

import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * The view ShowStandardScriptsHandler shows. Nothing in the application supplies standard scripts,
 * so the view holds only an empty area.
 */
public class StandardScriptsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.internal.view.standardscripts.StandardScriptsView";

	private Composite composite;

	public StandardScriptsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		composite = new Composite(parent, SWT.NONE);
	}

	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
		UiUtils.setFocusQuietly(composite);
	}
}
