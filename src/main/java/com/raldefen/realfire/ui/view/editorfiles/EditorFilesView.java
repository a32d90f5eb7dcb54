package com.raldefen.realfire.ui.view.editorfiles;

import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Eclipse view that hosts the internal editor files panel of the same simple name, which is why that panel's type is written out in full.
 */
public class EditorFilesView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.editorfiles.EditorFilesView";

	private com.raldefen.realfire.internal.editorfiles.EditorFilesView widget;

	public EditorFilesView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		widget = new com.raldefen.realfire.internal.editorfiles.EditorFilesView(parent);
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
