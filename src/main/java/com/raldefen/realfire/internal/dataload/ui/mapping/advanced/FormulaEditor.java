/*
 * Wraps a SourceEditor in a zero-margin composite so the formula text fills its grid cell, and
 * converts between null formulas and the editor's text.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.advanced;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SourceEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class FormulaEditor extends Composite {

	private SourceEditor formulaText;

	/**
	 * Create the composite.
	 */
	public FormulaEditor(Composite parent, int style) {
		super(parent, style);
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		formulaText = new SourceEditor(this);

		formulaText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void setFormula(String formula) {
		// A null formula goes through Dtils.emptyIfNull before it is shown, and getFormula applies
		// Dtils.nullIfEmpty, so a formula left empty goes back to the entry as null rather than as
		// an empty string.
		formulaText.setText(Dtils.emptyIfNull(formula));
	}
	
	public String getFormula() {
		return Dtils.nullIfEmpty(formulaText.getText2());
	}
}
