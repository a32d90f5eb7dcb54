/*
 * Wraps a read-only text box and a flat toolbar button into one two-column composite whose text
 * holds a single field name picked from the object in details. Clicks on the text, handled by
 * PickerMouseListener, call openPicker, which opens FieldPickerDialog for one optional field
 * limited by filter and writes the choice back into the text. Every change to the text, including
 * clear(), runs textChangedAction through the modify listener, so owners learn of a new pick
 * without polling.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Predicate;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

/**
 * Shows a Text box with Search/Pick Fields button. Opens FieldPicker dialog on user request and populate the text box with selected field
 *
 */
public class FieldPickerText extends Composite {
	/**
	 * Package-visible so PickerMouseListener can read the current value to decide whether a single
	 * click opens the picker.
	 */
	Text text;
	private SobjectDetails details;
	private SalesforceConnection connection;
	private Predicate<SobjectField> filter;

	public FieldPickerText(Composite parent, SalesforceConnection connection, SobjectDetails sobject, Predicate<SobjectField> filter, Runnable textChangedAction) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.details = sobject;
		this.filter = filter;

		// Two columns with zero spacing and margins place the text and the toolbar button flush
		// side by side, so the pair looks like one control.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 0;
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		setLayout(gridLayout);

		text = new Text(this, SWT.BORDER | SWT.READ_ONLY);
		// The action is wrapped by UiUtils.nonNullRunnable on each event, so a null
		// textChangedAction passed to the constructor is tolerated here.
		text.addModifyListener(e -> UiUtils.nonNullRunnable(textChangedAction).run());
		text.addMouseListener(new PickerMouseListener(this));

		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
		gd_text.heightHint = 17;
		text.setLayoutData(gd_text);
		text.setFont(UiUtils.getDialogFont());

		ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);

		ToolItem searchItem = new ToolItem(toolBar, SWT.NONE);
		searchItem.addSelectionListener(new ResetSelectionListener(this));
		searchItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/search3.png"));
	}

	/**
	 * Does nothing while details is null, because the dialog needs an object to list fields from.
	 */
	protected void openPicker() {
		if (details == null) {
			return;
		}

		FieldPickerOptions options = new FieldPickerOptions().setMultiple(false).setRequired(false).setFilter(filter);
		FieldPickerDialog dialog = new FieldPickerDialog(UiUtils.getModalShell(), connection, details,  options);

		// A zero return code is taken as confirmation; any other code leaves the text as it was.
		int res = dialog.open();
		if (UiUtils.isZero(res)) {
			// Confirming with nothing selected empties the text; with a selection only the first
			// field is used, which matches the single-selection option set above.
			if (dialog.getSelectedFields().isEmpty()) {
				text.setText("");
			} else {
				text.setText(dialog.getSelectedFields().get(0));
			}
		}

		// Focus returns to the text whether the dialog was confirmed or not.
		text.setFocus();
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	public void clear() {
		text.setText("");
	}

	public String getText() {
		return text.getText();
	}

}
