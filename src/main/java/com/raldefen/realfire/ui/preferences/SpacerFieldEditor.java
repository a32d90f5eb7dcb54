/*
 * Label field editor with empty text, used to leave a blank row between other editors.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.swt.widgets.Composite;

public class SpacerFieldEditor extends LabelFieldEditor {

	public SpacerFieldEditor(Composite parent) {
		super("", parent);
	}

}
