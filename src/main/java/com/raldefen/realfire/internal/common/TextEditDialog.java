/*
 * Dialog for editing a block of text in a SourceEditor, with a wrap toggle and an optional rule
 * that the text be non-blank. createDialogArea switches the container to two columns and calls
 * buildContents, which clears it and creates a fresh editor and check box. toggleWrap reuses that
 * rebuild because an editor's wrapping is fixed when it is created. getText returns the
 * constructor text until OK succeeds and the trimmed edited text after that, so Cancel leaves the
 * original.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class TextEditDialog extends BaseDialog {

	private SourceEditor editor;
	private Composite container;
	boolean wrapText = true;
	Button wrapCheck;
	private String title;
	private String message;
	private String text;
	private boolean required;

	public TextEditDialog(Shell parentShell, String title, String message, String text, boolean required) {
		super(parentShell, "LongTextDialog", false);
		this.title = title;
		this.message = message;
		this.text = text;
		this.required = required;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.container = (Composite) super.createDialogArea(parent);
		GridLayout layout = (GridLayout) container.getLayout();
		// With two columns and the editor spanning both, the wrap check box sits alone in the
		// first column below the editor.
		layout.numColumns = 2;
		layout.marginWidth = 5;
		layout.marginHeight = 5;

		buildContents(container);
		setTitle(title);
		setMessage(message);
		return container;
	}

	private void buildContents(Composite parent) {
		// Clearing first stops a rebuild from stacking new controls under the old ones.
		UiUtils.disposeChildren(parent);
		editor = new SourceEditor(parent, wrapText, false, true, true);

		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		editor.setLayoutData(data);

		// buildContents always loads the editor from text, which is why toggleWrap swaps that
		// field around each rebuild.
		editor.setText(Dtils.emptyIfNull(text));

		wrapCheck = new Button(parent, SWT.CHECK);
		wrapCheck.setText("Wrap Text");
		wrapCheck.setSelection(wrapText);
		wrapCheck.addSelectionListener(new WrapToggleListener(this));

		// Forces layout of the new children, which is needed when rebuilding inside an already
		// open dialog.
		parent.layout(true, true);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Ok", true);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	// Rebuilds the editor with the toggled wrap setting
	protected void toggleWrap() {
		wrapText = !wrapText;
		// Carry the current edits into the rebuilt editor without changing the stored result.
		String original = text;
		// The edits ride in text only for the rebuild; getText2 may give null, which setText turns
		// into an empty document.
		text = editor.getText2();
		buildContents(container);
		// Restoring the field lets a later Cancel still return the text the dialog was opened
		// with.
		text = original;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 300);
	}

	@Override
	protected void okPressed() {
		if (required) {
			// The blank check sees trimmed text, and a failure keeps the dialog open with the
			// error message.
			if (Dtils.isBlank(editor.getText2())) {
				setErrorMessage("Please enter text");
				return;
			}
		}
		this.text = editor.getText2();
		super.okPressed();
	}

	public String getText() {
		return text;
	}
}
