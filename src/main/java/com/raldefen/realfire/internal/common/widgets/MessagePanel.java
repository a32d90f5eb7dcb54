/*
 * Shows one text label centred in the panel; the single grabbing grid cell keeps it centred as the
 * panel resizes.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class MessagePanel extends DisposableComposite {

	public MessagePanel(Composite parent, String text) {
		super(parent);

		setLayout(new GridLayout(1, false));

		var textbox = new Label(this, SWT.NONE);

		var dd = new GridData(SWT.CENTER, SWT.CENTER, true, true, 1, 1);
		textbox.setLayoutData(dd);
		textbox.setText(text);
	}
}
