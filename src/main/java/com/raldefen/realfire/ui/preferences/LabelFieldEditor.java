/*
 * Preference-page field editor that places its text label across all grid columns. It uses the
 * fixed preference name label and does nothing on load, load-default or store, so nothing is
 * written to the preference store.
 */
package com.raldefen.realfire.ui.preferences;

import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A line of text across all columns of a preference page, used for hints and headings. It shows
 * no value and stores nothing.
 */
public class LabelFieldEditor extends FieldEditor {

	private Label label;

	public LabelFieldEditor(String text, Composite parent) {
		// Every instance uses the same preference name, which is harmless because nothing is
		// stored under it.
		super("label", text, parent);
	}

	@Override
	protected void adjustForNumColumns(int numColumns) {
		((GridData) label.getLayoutData()).horizontalSpan = numColumns;
	}

	@Override
	protected void doFillIntoGrid(Composite parent, int numColumns) {
		// getLabelControl creates the label with the text given to the constructor.
		label = getLabelControl(parent);
		GridData gridData = new GridData();
		gridData.horizontalAlignment = GridData.FILL;
		// The label does not take extra width; it only spans the columns.
		gridData.grabExcessHorizontalSpace = false;
		gridData.horizontalSpan = numColumns;
		label.setLayoutData(gridData);
	}

	@Override
	public int getNumberOfControls() {
		// Only the label itself counts as a control.
		return 1;
	}

	@Override
	protected void doLoad() {
	}

	@Override
	protected void doLoadDefault() {
	}

	@Override
	protected void doStore() {
	}
}
