/*
 * Text field that fills its row horizontally and trims on both set and get. It reads back null
 * instead of an empty string, and each selection event prints the selected text to standard
 * output.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TrimmedText extends Text {
	
	public TrimmedText(Composite parent) {
		this(parent, SWT.BORDER);
	}
	
	public TrimmedText(Composite parent, int style) {
		this(parent, style, null);
	}
	
	public TrimmedText(Composite parent, int style, String text) {
		super(parent, style);
		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		setText(text);
		addSelectionListener(UiUtils.createSelectionListener(s -> {
			System.out.println(getSelectionText()); }));
	}

	@Override
	public String getText() {
		// For example, "  abc " reads as "abc", and "   " reads as null.
		return Dtils.nullIfEmpty(super.getText().trim());
	}

	@Override
	public void setText(String text) {
		// Null is stored as empty text; other values are stored trimmed.
		super.setText(Dtils.emptyIfNull(text).trim());
	}

	/**
	 * SWT forbids subclassing Text unless checkSubclass is overridden, so without this the
	 * constructor would throw.
	 */
	@Override
	protected void checkSubclass() {
		// allow subclass
	}
}
