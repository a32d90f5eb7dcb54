/*
 * Creates a one-column grid panel holding a single wrapping label. setMessage replaces the text
 * and then lays out both the panel and its parent, so a longer or shorter message resizes the
 * panel in place.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A hint in its own panel: a wrapping, centred message. The panel takes the spare width and height
 * as told, and has a border if asked.
 */
public class HintPanel extends Composite {

	private final Label messageLabel;

	public HintPanel(Composite parent, boolean grabHorizontal, boolean grabVertical, boolean bordered) {
		super(parent, bordered ? SWT.BORDER : SWT.NONE);
		setLayout(new GridLayout(1, false));
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, grabHorizontal, grabVertical));

		messageLabel = new Label(this, SWT.WRAP | SWT.CENTER);
		GridData labelData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
		// Caps the label's preferred width at 500, so long messages wrap onto several lines
		// instead of widening the panel.
		labelData.widthHint = 500;
		messageLabel.setLayoutData(labelData);
	}

	public void setMessage(String message) {
		messageLabel.setText(Dtils.emptyIfNull(message));
		layout(true, true);
		// The panel's own size can change with the text, so the parent has to lay out again for
		// the new size to take effect.
		getParent().layout(true, true);
	}

	public String getMessage() {
		return messageLabel.getText();
	}
}
