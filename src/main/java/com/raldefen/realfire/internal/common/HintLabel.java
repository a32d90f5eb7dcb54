/*
 * A label that shows a hint string, with null shown as empty, centred in its cell and taking spare
 * space both ways in a GridLayout parent. checkSubclass is overridden because SWT otherwise
 * rejects subclasses of its widgets.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class HintLabel extends Label {
    public HintLabel(Composite composite, String s) {
        super(composite, SWT.NONE);
        setText(Dtils.emptyIfNull(s));
        setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
    }
    	
	@Override
	protected void checkSubclass() {
		// Subclassing this SWT widget is intended
	}

}
