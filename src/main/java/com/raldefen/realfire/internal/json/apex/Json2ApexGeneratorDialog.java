/*
 * Wraps Json2ApexGenerator in a dialog. The user types a class name and a JSON sample. Generate
 * fills the read-only Apex box with a fresh generator's output, or shows the error in the title
 * area. Copy Apex puts the box's text on the system clipboard. The three Text fields are created
 * in createDialogArea and read only by the button handlers.
 */
package com.raldefen.realfire.internal.json.apex;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Generates an Apex class from a JSON sample (see Json2ApexGenerator), to be copied into the org.
 */
public class Json2ApexGeneratorDialog extends BaseDialog {
	/**
	 * Custom ids are offset from CLIENT_ID so that buttonPressed can tell them apart from the
	 * standard OK and Cancel ids.
	 */
	private static final int GENERATE_ID = IDialogConstants.CLIENT_ID + 1;
	private static final int COPY_ID = IDialogConstants.CLIENT_ID + 2;

	private Text classNameText;
	private Text jsonText;
	private Text apexText;

	public Json2ApexGeneratorDialog(Shell parentShell) {
		super(parentShell, "Json2ApexGeneratorDialog", false, true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("JSON to Apex");
		setMessage("Paste a JSON sample to generate an Apex class that it deserializes into");
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(composite, SWT.NONE).setText("Class Name");
		classNameText = new Text(composite, SWT.BORDER);
		classNameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		classNameText.setText("JSON2Apex");

		Label jsonLabel = new Label(composite, SWT.NONE);
		jsonLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		jsonLabel.setText("JSON");
		jsonText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		jsonText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		Label apexLabel = new Label(composite, SWT.NONE);
		apexLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		apexLabel.setText("Apex");
		apexText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.READ_ONLY);
		apexText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Generate is the default button, so pressing Enter in the single-line class name field
		// runs it.
		createButton(parent, GENERATE_ID, "Generate", true);
		createButton(parent, COPY_ID, "Copy Apex", false);
		// Close uses the Cancel id. That id reaches the last branch of buttonPressed and is passed
		// on to super.buttonPressed.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == GENERATE_ID) {
			generate();
		} else if (buttonId == COPY_ID) {
			if (Dtils.isNotBlank(apexText.getText())) {
				// The clipboard holds native resources, so it is disposed in finally even when
				// setContents throws. Nothing is copied while the Apex box is blank.
				Clipboard clipboard = new Clipboard(getShell().getDisplay());
				try {
					clipboard.setContents(new Object[] { apexText.getText() }, new Transfer[] { TextTransfer.getInstance() });
				} finally {
					clipboard.dispose();
				}
			}
		} else {
			super.buttonPressed(buttonId);
		}
	}

	private void generate() {
		if (Dtils.isBlank(jsonText.getText())) {
			setErrorMessage("Please enter the JSON");
			return;
		}
		try {
			// A new generator is used on every click, so no inner classes or used names carry over
			// from the previous run. A blank class name makes the generator fall back to
			// JSON2Apex.
			apexText.setText(new Json2ApexGenerator().generate(jsonText.getText(), classNameText.getText()));
			// Clears any earlier error once generation succeeds.
			setErrorMessage(null);
		} catch (Exception e) {
			// Every failure ends up here, both a parse error and the generator's object-or-array
			// check, and is shown as the error message. The Apex box keeps its previous text.
			setErrorMessage("Invalid JSON: " + e.getMessage());
		}
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(800, 700);
	}
}
