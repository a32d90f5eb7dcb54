/*
 * SashForm that defaults to vertical layout and fills its grid cell on both axes.
 */
package com.raldefen.realfire.internal.common.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class GridSashForm extends SashForm {
	
	public GridSashForm(Composite parent) {
		this(parent, SWT.VERTICAL);
	}
	
	public GridSashForm(Composite parent, int style) {
		super(parent, style);
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	@Override
	protected void checkSubclass() {
		// disable subclass check
	}

	/**
	 * SWT requires one weight per child control; an array of the wrong length makes setWeights
	 * throw.
	 */
	public void applyWeights(int... weights) {
		super.setWeights(weights);
	}
}
