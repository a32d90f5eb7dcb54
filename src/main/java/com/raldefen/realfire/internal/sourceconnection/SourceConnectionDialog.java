/*
 * Builds and runs the dialog for creating a source connection from a name, a source folder root
 * and an optional metadata sub path. The form is a two-column grid in which each input row is
 * followed by a hint row, and the name is re-checked through ConnectionService on every edit.
 * Pressing OK runs validateInputs in a fixed order. Only if all checks pass does it call
 * ProjectService under a progress runner. The dialog closes only when that creation finishes
 * without an exception; on failure it stays open with the entered values.
 */
package com.raldefen.realfire.internal.sourceconnection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.ProjectService;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SourceConnectionDialog extends BaseDialog {
	private Text nameText;
	private Text metadataPathText;
	private FilePathPicker sourceRootChooser;
	
	public SourceConnectionDialog(Shell parent) {
		super(parent, SourceConnectionDialog.class.getSimpleName(), true);
	}
	
	/**
	 * Initial dialog size in pixels, 600 wide by 400 high.
	 */
	@Override
	protected Point getRfeInitialSize() {
		return new Point(600, 400);
	}
	
	@Override
	@SuppressWarnings("squid:S1192")
	protected Control createDialogArea(Composite parent) {
		this.setMessage("Specify details for Realfire Source Connection.");
		this.setTitle("New Source Connection");
		
		Composite area = (Composite) super.createDialogArea(parent);
		Composite container = new Composite(area, SWT.NONE);
		// Two columns, not of equal width, so that widgets fill the cells left to right in pairs:
		// a label then its control, a blank cell then a hint. Every bare `new Label(container,
		// SWT.NONE)` below is a filler that keeps this pairing. Removing or adding one shifts
		// every later widget by one cell.
		GridLayout layout = new GridLayout(2, false);
		container.setLayout(layout);

		GridData layoutData = new GridData(GridData.FILL_BOTH);
		container.setLayoutData(layoutData);
		
		Label nameLabel = new Label(container, SWT.NONE);
		nameLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		nameLabel.setText("Name");

		nameText = new Text(container, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// The listener discards the boolean result, so any visible effect of the live check comes
		// from validateName itself.
		nameText.addModifyListener(e -> isNameAvailable());
		// The blank cell under the name label, so that the hint lands in the second column.
		new Label(container, SWT.NONE);
		
		Label nameHintLabel = new Label(container, SWT.WRAP);
		nameHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		nameHintLabel.setText("Name of the source connection. It must NOT be same as any of existing connections.");
		
		// Two fillers make an empty spacer row before the next field.
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		Label formatLabel = new Label(container, SWT.NONE);
		formatLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		formatLabel.setText("Format");
		
		// The format is shown as fixed text rather than as an input, so no format value is read or
		// passed on when the connection is created.
		new Label(container, SWT.NONE).setText("Metadata API (Package v1) Format"); //NOSONAR
		new Label(container, SWT.NONE);
		
		Label formatHintLabel = new Label(container, SWT.WRAP);
		formatHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		formatHintLabel.setText("Format of the metadata structure. For now we support only Package v1 format.");
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);
		
		Label sourceRootLabel = new Label(container, SWT.NONE);
		sourceRootLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		sourceRootLabel.setText("Source Folder Root");
		// The source root is the only required path; validateInputs checks that it is both
		// non-blank and an existing directory.
		sourceRootChooser = new FilePathPicker(container, null);
		sourceRootChooser.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(container, SWT.NONE);
		
		Label sourceRootHintLabel = new Label(container, SWT.WRAP);
		sourceRootHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		sourceRootHintLabel.setText("Select the directory which contains your source files. This would typically be the root folder of your version controlled repository.");
		
		Label metadataPathLabel = new Label(container, SWT.NONE);
		metadataPathLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		metadataPathLabel.setText("Metadata Source Path");
		// The metadata path is never validated, so an empty value is passed through as is to
		// project creation.
		metadataPathText = new Text(container, SWT.BORDER);
		metadataPathText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		new Label(container, SWT.NONE);
		
		Label metadataPathHintLabel = new Label(container, SWT.WRAP);
		metadataPathHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		metadataPathHintLabel.setText("If Salesforce metadata is stored in some sub folder path, specify this path. Under this path you should see the metadata folders (like classes, objects etc.,)");
		
		new Label(container, SWT.NONE);
		new Label(container, SWT.NONE);

		return area;
	}

	/**
	 * A blank or whitespace-only name returns true without asking the service, so clearing the
	 * field while typing is not reported. Otherwise the trimmed name is checked, e.g. "  dev " is
	 * validated as "dev".
	 */
	private boolean isNameAvailable() {
		String name = nameText.getText().trim();
		if(Dtils.isBlank(name)) {
			return true;
		} else {
			return ConnectionService.instance.validateName(null, name, true, this);
		}
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// OK is the default button, so pressing Enter in a text field runs okPressed and its
		// validation.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
	}
	
	
	@Override
	protected void okPressed() {
		if(!validateInputs()){
			return;
		}
		
		// The values are read into locals before the runner starts, so the lambda uses captured
		// strings and does not read the widgets while it runs. The name is passed untrimmed.
		String name = nameText.getText();
		String sourceRoot = sourceRootChooser.getPath();
		String metadataPath = metadataPathText.getText();
		
		try {
			UiUtils.runWithProgress("Creating Source Connection...", -1, monitor -> {
				ProjectService.instance.createSourceConnectionProject(name, sourceRoot, metadataPath, monitor);
			});
		} catch(Exception ex) {
			// Errors are reported and the method returns before super.okPressed, which keeps the
			// dialog open so the user can correct the inputs and retry.
			UiUtils.handleError(ex);
			return;
		}
		super.okPressed();
	}

	/**
	 * The checks run in order, and the first failure sets the message, moves focus to the
	 * offending field and returns false. The later fields are not checked until the earlier ones
	 * pass. A failed name check sets no message here, so any message has to come from
	 * validateName.
	 */
	private boolean validateInputs() {
		if(Dtils.isBlank(nameText.getText())){
			setErrorMessage("Please enter Source Connection name");
			nameText.setFocus();
			return false;
		} 
		
		if(!ConnectionService.instance.validateName(null, nameText.getText(), true, this)) {
			nameText.setFocus();
			return false;
		}
		
		if(Dtils.isBlank(sourceRootChooser.getPath())) {
			setErrorMessage("Please enter Source Folder Root Path");
			sourceRootChooser.setFocus();
			return false;
		}
		
		if(!Dtils.isValidDir(sourceRootChooser.getPath())) {
			setErrorMessage("Selected Source Folder Root Path is not a valid directory!");
			sourceRootChooser.setFocus();
			return false;
		}
		
		return true;
	}
}
