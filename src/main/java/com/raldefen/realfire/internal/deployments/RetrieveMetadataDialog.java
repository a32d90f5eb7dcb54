/*
 * Collects a source connection, a target folder and either a package.xml path or comma-separated
 * package names, then retrieves that metadata into the folder and opens it. createDialogArea
 * builds the widgets and preselects the connection and package.xml from the constructor arguments.
 * The Retrieve button calls retrieve. It validates through findInputError, rejects a target that
 * is a file, and asks before writing into an existing folder. It then hands the captured values to
 * the progress runner.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.common.widgets.TrimmedText;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RetrieveMetadataDialog extends BaseDialog {
	private DeploymentService scope = DeploymentService.INSTANCE;

	/**
	 * Preselects the connection combo; when null, the default connection is used instead.
	 */
	private SalesforceConnection connection;
	/**
	 * Its full path, not its folder, goes into the package.xml picker.
	 */
	private File initialFile;
	private ConnectionCombo connectionSelector;
	private FilePathPicker saveDirChooser;
	private FilePathPicker packageXmlChooser;
	private Text packageNamesText;
	private Composite contentComposite;
	private Composite dialogArea;
	/**
	 * Runs the retrieve callback with a progress message over contentComposite.
	 */
	private Refresher progressRunner = new Refresher();

	public RetrieveMetadataDialog(Shell activeShell, SalesforceConnection connection, File initialFile) {
		super(activeShell, "MetadataRetrieveDialog", true, true);
		this.connection = connection;
		this.initialFile = initialFile;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Retrieve Metadata");
		setMessage("Specify the details to retrieve the Metadata");
		dialogArea = (Composite) super.createDialogArea(parent);
		contentComposite = new DisposableComposite(dialogArea);
		contentComposite.setLayout(new GridLayout(2, false));
		
		Group connectionGroup = new Group(contentComposite, SWT.NONE);
		connectionGroup.setLayout(new GridLayout(1, false));
		connectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		connectionGroup.setText("From Connection");
		connectionSelector = new ConnectionCombo(connectionGroup);
		// Dtils.firstNotNull picks the caller's connection, or else ConnectionService's default,
		// so the combo can start filled without a caller connection.
		connectionSelector.setSelectedConnection(Dtils.firstNotNull(connection, ConnectionService.instance.getDefaultConnection()));

		Group targetGroup = new Group(contentComposite, SWT.NONE);
		targetGroup.setLayout(new GridLayout(1, false));
		targetGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		targetGroup.setText("Save to Directory");
		// Folder target in save mode; retrieve asks before writing into a folder that already
		// exists.
		saveDirChooser = new FilePathPicker(targetGroup,
				new FilePickerOptions().setMode(DialogMode2.save).setTarget(PickTarget.folder));
		saveDirChooser.setLayoutData((new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1)));

		Group resourcesGroup = new Group(contentComposite, SWT.NONE);
		resourcesGroup.setLayout(new GridLayout(2, false));
		resourcesGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		resourcesGroup.setText("Resources");
		Label packageXmlLabel = new Label(resourcesGroup, SWT.WRAP);
		packageXmlLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		packageXmlLabel.setText("Select package.xml. You can use package.xml editor to create package.xml");
		Label packageNamesHint = new Label(resourcesGroup, SWT.WRAP);
		packageNamesHint.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		packageNamesHint.setText("Enter Package names as comma separated values.");

		// Accepts a single .xml file; it may stay blank when package names are typed instead.
		packageXmlChooser = new FilePathPicker(resourcesGroup,
				new FilePickerOptions().setMode(DialogMode2.open).setTarget(PickTarget.file).setExtension("xml"));
		packageXmlChooser.setLayoutData((new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1)));
		packageNamesText = new TrimmedText(resourcesGroup, SWT.BORDER);
		packageNamesText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// A caller-supplied file is taken as the package.xml itself; its name is not checked here.
		if(initialFile != null)
			packageXmlChooser.setPath(initialFile.getAbsolutePath());
		
		return dialogArea;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Retrieve", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	/**
	 * Retrieve leaves the dialog open; every other button goes to BaseDialog.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			retrieve();
		} else
			super.buttonPressed(buttonId);
	}

	/**
	 * Reads every widget value on the UI thread before the runner starts, because SWT widgets must
	 * not be touched from the worker callback. A target that is a file stops with a message. An
	 * existing folder needs confirmation, and declining returns without retrieving.
	 */
	private void retrieve() {
		String error = findInputError();
		if (error != null) {
			setErrorMessage(error);
			return;
		}

		SalesforceConnection selectedConnection = connectionSelector.getSelectedConnectionDetails();
		String packageXmlPath = packageXmlChooser.getPath();
		String chooseIds = packageNamesText.getText();
		File targetDirFile = new File(saveDirChooser.getPath());
		if (targetDirFile.isFile()) {
			setErrorMessage(
					"Save to directory [" + saveDirChooser.getPath() + "] is a file. Please select a directory.");
			return;
		} else if (targetDirFile.exists()
				&& !UiUtils.askQuestion("Overwrite to Folder", "Save to directory [" + saveDirChooser.getPath()
						+ "] exists. Overwrite the contents?"))
			return;

		progressRunner.run(contentComposite, "Retrieving...", monitor -> {
			// Checked again when the callback runs: if a file sits at the target path by then, its
			// parent folder receives the output.
			File dirToSave = targetDirFile.isFile() ? targetDirFile.getParentFile() : targetDirFile;
			// Both the package.xml path and the parsed package names are passed, so either or both
			// can drive the retrieve.
			selectedConnection.getMetadataManager().retrieve(packageXmlPath, Dtils.fromCsv(chooseIds), dirToSave, null, monitor);
			// Reached only after retrieve returns; if retrieve throws, the folder is not opened.
			UiUtils.openFileOrFolder(targetDirFile);
		});
	}

	/**
	 * Checks in order that a connection is selected and the save path is non-blank. At least one
	 * of package.xml and package names must be given, and a given package.xml path must pass
	 * Dtils.isValidFile. The save path must not be an existing file. The first failure focuses its
	 * control and returns the message; null lets retrieve run. For example, a blank package.xml
	 * path with names "PkgA,PkgB" passes the source check.
	 */
	public String findInputError() {
		if (connectionSelector.getSelectedConnection() == null) {
			connectionSelector.setFocus();
			return "Select a connection to continue";
		}

		if (Dtils.isBlank(saveDirChooser.getPath())) {
			saveDirChooser.setFocus();
			return "Please select the path to Save the metadata files";
		}
		if (Dtils.isBlank(packageXmlChooser.getPath()) && Dtils.isBlank(packageNamesText.getText())) {
			packageXmlChooser.setFocus();
			return "Either package.xml or package names must be specified";
		}

		if (Dtils.isNotBlank(packageXmlChooser.getPath()) && !Dtils.isValidFile(packageXmlChooser.getPath())) {
			packageXmlChooser.setFocus();
			return "Please select a valid package.xml file";
		}
		
		if(new File(saveDirChooser.getPath()).isFile()) {
			saveDirChooser.setFocus();
			return "Please select a valid directory";
		}
		return null;
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}
}
