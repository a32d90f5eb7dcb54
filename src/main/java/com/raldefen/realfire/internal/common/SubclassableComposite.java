/*
 * Composite that may be extended freely, because SWT's subclass check is overridden to do nothing.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.swt.widgets.Composite;

public class SubclassableComposite extends Composite {
	
	public SubclassableComposite(Composite parent, int style) {
		super(parent, style);
	}

	protected void checkSubclass() {
	}
}
