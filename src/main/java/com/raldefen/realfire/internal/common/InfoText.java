/*
 * Adds no behaviour of its own: every option is passed to the SourceEditor constructor in the same
 * order.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.swt.widgets.Composite;

/**
 * A text box for descriptive text, a SourceEditor under another name.
 */
public class InfoText extends SourceEditor {

	public InfoText(Composite parent, boolean wrapText, boolean readOnly, boolean lineNumbers, boolean bordered,
			String text) {
		super(parent, wrapText, readOnly, lineNumbers, bordered, text);
	}
}
