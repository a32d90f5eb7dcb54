/*
 * Adds nothing to HintLabel; it passes the parent and the message straight to its constructor.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.swt.widgets.Composite;

/**
 * A message centred in the space of its parent.
 */
public class MessageLabel extends HintLabel {

	public MessageLabel(Composite composite, String message) {
		super(composite, message);
	}
}
