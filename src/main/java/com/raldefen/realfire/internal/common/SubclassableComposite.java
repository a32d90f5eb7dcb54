package com.raldefen.realfire.internal.common;

import org.eclipse.swt.widgets.Composite;

public class SubclassableComposite extends Composite {
	
	/**
	 * Empty override lets subclasses outside the SWT package be created.
	 */
	protected void checkSubclass() {
	}
}
