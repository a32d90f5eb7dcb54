/*
 * Eclipse view for editor files whose content is built by createPanel, which PanelViewPart calls
 * with the parent composite to host.
 */
package com.raldefen.realfire.ui.view.editorfiles;

import com.raldefen.realfire.ui.view.console.PanelViewPart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Eclipse view that hosts the editor files panel (EditorFilesView).
 */
public class EditorFilesView extends PanelViewPart {

	/**
	 * View identifier, equal to this class's fully qualified name.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.editorfiles.EditorFilesView";

	@Override
	protected Control createPanel(Composite parent) {
		// The hosted class shares the simple name EditorFilesView with this one, so only the fully
		// qualified name can select it.
		return new com.raldefen.realfire.internal.editorfiles.EditorFilesView(parent);
	}
}
