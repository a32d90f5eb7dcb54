/*
 * Modal dialog for file-output split settings: a Split File checkbox and a max-records-per-split
 * text box, both bound to keys in the Properties object it is given. The widgets are filled from
 * split_file and split_file_max_records once they exist. Values are written back into the same
 * object only when OK is pressed, so Cancel leaves the properties untouched.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.Properties;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FileOutputOptionsDialog extends PropertiesDialog {

	private Text maxRecordsText;
	private Button splitCheckbox;

	public FileOutputOptionsDialog(Shell parent, Properties<?> props) {
		super(parent, "FileOutputPropertiesDialog", props);
		this.properties = props;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("File Export Properties");
		
		Composite container = (Composite) super.createDialogArea(parent);
		
		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Label splitFileLabel = new Label(composite, SWT.NONE);
		splitFileLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		splitFileLabel.setText("Split File");
		
		splitCheckbox = new Button(composite, SWT.CHECK);
		
		Label maxRecordsLbl = new Label(composite, SWT.NONE);
		maxRecordsLbl.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false, 1, 1));
		maxRecordsLbl.setText("Max Records per Split");
		
		maxRecordsText = new Text(composite, SWT.BORDER);
		GridData gd_maxRecordsText = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_maxRecordsText.widthHint = 153;
		maxRecordsText.setLayoutData(gd_maxRecordsText);
		
		// Must run after both widgets are created, since it writes straight into them.
		loadFromProperties();
		return container;
		
	}
	
	private void loadFromProperties() {
		splitCheckbox.setSelection(properties.getBoolean("split_file"));
		// The 50000 passed here is the same value saveToProperties hands to Dtils.parseInt, which
		// keeps load and save on one default count.
		maxRecordsText.setText(properties.getInt("split_file_max_records", 50000, 1, null) + "");		
	}
	
	private void saveToProperties() {
		properties.setBoolean("split_file", splitCheckbox.getSelection());
		// The text box takes free text; whatever Dtils.parseInt makes of it, with 50000 as its
		// second argument, is what gets stored.
		properties.setInt("split_file_max_records", Dtils.parseInt(maxRecordsText.getText(), 50000));
		
	}
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
		createButton( parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
	
	@Override
	protected Point getRfeInitialSize() {
		// Fixed 531 x 321 size returned through the base dialog's initial-size hook.
		return new Point(531, 321);
	}

	@Override
	protected void okPressed() {
		// Saved before super.okPressed, which closes the dialog and disposes the widgets these
		// reads depend on.
		saveToProperties();
		super.okPressed();
	}
}
