/*
 * Builds an error panel from a message that may be null, then lays out its parent at once.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.common.widgets.MessagePanel;

import org.eclipse.swt.widgets.Composite;

/**
 * Shows an error message centred in the panel, in place of a result.
 */
public class ErrorComposite extends MessagePanel {

	public ErrorComposite(Composite parent, String message) {
		super(parent, message == null ? "" : message);
		// Lays out the parent and all its descendants so the new panel takes its place; this is
		// skipped for a null or disposed parent.
		if (parent != null && !parent.isDisposed()) {
			parent.layout(true, true);
		}
	}
}
