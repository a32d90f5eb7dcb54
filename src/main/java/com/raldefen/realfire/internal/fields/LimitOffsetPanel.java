/*
 * Lays out a Limit label and text box and an Offset label and text box in one four-column row with
 * no outer margins. The limit box reports edits through TextChangeListener, and the offset box
 * hands onChange to RunnableModifyListener. Callers read the raw text back with getLimit and
 * getOffset.
 */
package com.raldefen.realfire.internal.fields;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class LimitOffsetPanel extends Composite {
	private Text limitText;
	private Text offsetText;
	private Runnable onChange;

	public LimitOffsetPanel(Composite parent, Runnable onChange) {
		super(parent, SWT.NONE);
		this.onChange = onChange;
		GridLayout gl = new GridLayout(4, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		setLayout(gl);

		Label l_1 = new Label(this, SWT.NONE);
		l_1.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		l_1.setText("Limit");
		
		limitText = new Text(this, SWT.BORDER);
		limitText.addModifyListener(new TextChangeListener(this, onChange));
		GridData gd_limitText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_limitText.widthHint = 93;
		limitText.setLayoutData(gd_limitText);
		
		Label l_2 = new Label(this, SWT.NONE);
		l_2.setLayoutData(new GridData(SWT.TRAIL, SWT.CENTER, false, false, 1, 1));
		l_2.setText("Offset");

		offsetText = new Text(this, SWT.BORDER);
		GridData gd_offsetText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_offsetText.widthHint = 92;
		offsetText.setLayoutData(gd_offsetText);
		offsetText.addModifyListener(new RunnableModifyListener(onChange));
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * Returns the box text as typed, with no parsing, so empty or non-numeric text reaches the
	 * caller.
	 */
	public String getLimit() {
		return limitText.getText();
	}

	public String getOffset() {
		return offsetText.getText();
	}
}
