/*
 * Collects a deployment source (a directory holding package.xml or a zip file), a target
 * connection, a test level with optional test class names and six deployment flags, then deploys
 * or only validates them through the connection's metadata manager. createDialogArea builds the
 * widgets and wires the test-level combo to updateTestControls and the Select Tests button to
 * openTestPicker. Deploy and Validate Deployment both go through runDeployment. It checks input
 * with validateInputs, builds DeployOptions from the widgets, marks a validation as check-only,
 * and reports the result when the background run ends. Test class lists fetched by the picker are
 * kept in testCache for the dialog's lifetime.
 */
package com.raldefen.realfire.internal.deployments;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.DeployResult;
import com.raldefen.common.sfdc.model.TestLevel;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.common.MappedCombo;
import com.raldefen.realfire.internal.common.widgets.DatatableConfig;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.common.widgets.DialogMode2;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.FilePickerOptions;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.common.widgets.PickTarget;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.Refresher;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class DeployMetadataDialog extends BaseDialog {

	private ConnectionCombo connectionSelector;
	private FilePathPicker sourcePath;
	private MappedCombo testLevelSelector;
	private Text testNames;
	private Button testsButton;
	private Button rollbackBox;
	private Button singlePackageBox;
	private Button allowMissingFilesBox;
	private Button autoUpdateBox;
	private Button purgeOnDeleteBox;
	private Button ignoreWarningsBox;

	/**
	 * Only used to preselect the connection combo; deployment and the test picker read whatever
	 * the combo holds when they run, so the user can switch targets.
	 */
	private SalesforceConnection connection;
	/**
	 * Optional starting point for the source picker; may be null.
	 */
	private File initialFile;
	private Composite dialogArea;
	/**
	 * Runs the deploy callback with a progress message over contentComposite; the callback posts
	 * its result dialogs back through runOnUiThread.
	 */
	private Refresher progressRunner = new Refresher();
	private Composite contentComposite;
	/**
	 * Test class names keyed by connection config id, kept while the dialog lives so reopening the
	 * picker does not query the org again.
	 */
	private Map<String, List<String>> testCache = Dtils.newMapIgnoreCase();

	public DeployMetadataDialog(Shell activeShell, SalesforceConnection connection, File initialFile) {
		super(activeShell, "MetadataDeployDialog", true, true);
		this.connection = connection;
		this.initialFile = initialFile;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setMessage(
				"Specify the details and click Deploy to deploy the metadata or click Validate to validate deployment without actually deploying.");
		setTitle("Deploy Metadata");

		dialogArea = (Composite) super.createDialogArea(parent);

		contentComposite = new MarginDisposableComposite(dialogArea, SWT.NONE, 1);

		Group sourceGroup = new Group(contentComposite, SWT.NONE);
		sourceGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		sourceGroup.setText("Source");
		sourceGroup.setLayout(new GridLayout(2, false));
		Label hintLabel = new Label(sourceGroup, SWT.WRAP);
		hintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		hintLabel.setText("Select directory containing package.xml and files. Or you can also select a zip file.");
		sourcePath = new FilePathPicker(sourceGroup,
				new FilePickerOptions().setMode(DialogMode2.open).setTarget(PickTarget.both));
		sourcePath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// Only the parent folder is used, so for an initial file /work/src/package.xml the source
		// picker starts at /work/src; with no initial file it starts empty.
		if (initialFile != null)
			sourcePath.setPath(initialFile.getParent());

		Group targetGroup = new Group(contentComposite, SWT.NONE);
		targetGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		targetGroup.setText("Target");
		targetGroup.setLayout(new GridLayout(1, false));

		connectionSelector = new ConnectionCombo(targetGroup);
		// The caller's connection may be null; findInputError then blocks deployment until the
		// combo has one.
		connectionSelector.setSelectedConnection(connection);

		Group testsGroup = new Group(contentComposite, SWT.NONE);
		testsGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		testsGroup.setText("Tests");
		testsGroup.setLayout(new GridLayout(3, false));

		Label testsHintLabel = new Label(testsGroup, SWT.WRAP);
		testsHintLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
		testsHintLabel.setText(
				"Select if Tests to be run and if so, which tests. If any of the tests are not listed, you can manually enter separated by comma");

		// Keys are TestLevel constant names and values are display labels. The code relies on
		// getText returning the key: updateTestControls compares it with "RunSpecifiedTests", and
		// buildDeployOptions passes it to TestLevel.valueOf. A key that is not a TestLevel name
		// would make building options throw IllegalArgumentException.
		testLevelSelector = new MappedCombo(testsGroup,
				Dtils.mapOf("NoTestRun", "No Tests Run", "RunSpecifiedTests", "Run Specified Tests", "RunLocalTests",
						"Run Local Tests", "RunAllTestsInOrg", "Run All Tests in Org"),
				"NoTestRun");

		// Comma-separated test class names, typed by hand or filled by the picker, and parsed with
		// Dtils.fromCsv when the picker opens and when options are built.
		testNames = new Text(testsGroup, SWT.BORDER);
		testNames.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		testsButton = new Button(testsGroup, SWT.NONE);
		testsButton.setText("Select Tests");
		testsButton.addSelectionListener(UiUtils.createSelectionAdapter((Consumer<SelectionEvent>) event -> {
			openTestPicker();
		}));

		testLevelSelector.addSelectionListener(UiUtils.createSelectionAdapter((Consumer<SelectionEvent>) event -> {
			updateTestControls();
		}));

		Group optionsGroup = new Group(contentComposite, SWT.NONE);
		optionsGroup.setLayout(new GridLayout(3, false));
		optionsGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));
		optionsGroup.setText("Other Options");

		// Rollback on Error and Single Package start checked; the other four flags start
		// unchecked, and all six are copied as they stand into DeployOptions.
		rollbackBox = new Button(optionsGroup, SWT.CHECK);
		rollbackBox.setText("Rollback on Error");
		rollbackBox.setSelection(true);

		singlePackageBox = new Button(optionsGroup, SWT.CHECK);
		singlePackageBox.setText("Single Package");
		singlePackageBox.setSelection(true);

		allowMissingFilesBox = new Button(optionsGroup, SWT.CHECK);
		allowMissingFilesBox.setText("Allow Missing Files");

		autoUpdateBox = new Button(optionsGroup, SWT.CHECK);
		autoUpdateBox.setText("Auto Update Package");

		purgeOnDeleteBox = new Button(optionsGroup, SWT.CHECK);
		purgeOnDeleteBox.setText("Purge on Delete");

		ignoreWarningsBox = new Button(optionsGroup, SWT.CHECK);
		ignoreWarningsBox.setText("Ignore Warnings");

		Label spaceLabel = new Label(contentComposite, SWT.NONE);

		DisposableComposite filler = new DisposableComposite(contentComposite, SWT.NONE);
		filler.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
		// Run once after all widgets exist, so the test name field and button start disabled for
		// the default NoTestRun level; the combo listener keeps them in step afterwards.
		updateTestControls();

		return dialogArea;
	}

	/**
	 * Fills testNames from a multi-select list of the target org's test classes. It needs a
	 * selected connection that ensureConnected can bring up; if the connection stays down it
	 * returns without a message. A cached non-empty list is reused. Otherwise the list is fetched
	 * under a progress dialog and stored, so an empty result is fetched again on the next open.
	 */
	private void openTestPicker() {
		setErrorMessage(null);
		SalesforceConnection targetConnection = connectionSelector.getSelectedConnection();
		if (targetConnection == null) {
			setErrorMessage("Please select a connection and try again.");
			return;
		}
		targetConnection.ensureConnected();
		if (!targetConnection.isConnected())
			return;
		List<String> testClassNames = testCache.get(targetConnection.getConfigId());
		if (testClassNames == null || testClassNames.isEmpty()) {
			testClassNames = UiUtils.runWithProgressResult("Getting list of Test Classes", -1, (monitor) -> {
				return targetConnection.listTestClasses(monitor);
			});
			testCache.put(targetConnection.getConfigId(), testClassNames);
		}
		DatatableConfig<String> config = new DatatableConfig<>();
		config.setItems(testClassNames);
		// Names already in the text box are preselected, so reopening the picker keeps earlier
		// choices.
		config.setSelection(Dtils.fromCsv(testNames.getText()));

		config.setMultiSelect(true);
		ListPickerDialog<String> listPicker = new ListPickerDialog<String>(UiUtils.getModalShell(), "Select Tests",
				null, config);
		// JFace Window.OK is 0, so only OK replaces the text; cancelling keeps what was typed.
		if (UiUtils.isZero(listPicker.open())) {
			testNames.setText(Dtils.toCsv(listPicker.getSelectedItems()));
		}
	}

	/**
	 * Enables the test name field and button only for RunSpecifiedTests. Disabling keeps the text,
	 * and buildDeployOptions passes it to setRunTests whatever the level.
	 */
	private void updateTestControls() {
		if ("RunSpecifiedTests".equals(this.testLevelSelector.getText())) {
			this.testNames.setEnabled(true);
			this.testsButton.setEnabled(true);
		} else {
			this.testsButton.setEnabled(false);
			this.testNames.setEnabled(false);
		}
	}

	/**
	 * Clears any earlier message and shows the first problem from findInputError; returns true
	 * only when there is none.
	 */
	private boolean validateInputs() {
		setErrorMessage(null);
		String error = findInputError();
		if (Dtils.isNotBlank(error)) {
			setErrorMessage(error);
			return false;
		}
		return true;
	}

	/**
	 * Checks in order that a connection is selected, the source path is non-blank and exists, it
	 * is a .zip file or a directory, and RunSpecifiedTests has names. The first failure moves
	 * focus to its control and returns its message; null means every check passed. The test check
	 * is reached only after the source is valid.
	 */
	public String findInputError() {
		if (connectionSelector.getSelectedConnection() == null) {
			connectionSelector.setFocus();
			return "Please select connection to deploy the Metadata";
		}
		if (!Dtils.isBlank(sourcePath.getPath()) && new File(sourcePath.getPath()).exists()) {
			File f = new File(sourcePath.getPath());
			// String.endsWith is case-sensitive, so an existing file named deploy.ZIP or src.jar
			// is rejected, while any existing directory passes.
			if (!f.getName().endsWith(".zip") && !f.isDirectory()) {
				sourcePath.setFocus();
				return "Source must be either a zip file or a directory containing files to be deployed along with associated package.xml";
			}

			if (testLevelSelector.getText().equals("RunSpecifiedTests") && Dtils.isBlank(testNames.getText())) {
				testLevelSelector.setFocus();
				return "Please specify the tests to run. If there are no tests to be run, please choose NoTestRun";
			}

			return null;
		} else {
			sourcePath.setFocus();
			return "Source is blank or it not a valid path. You must choose a directory containing files and package.xml to be deployed or a Zip file";
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Deploy", true);
		// 999 is a dialog-local id that buttonPressed maps to a check-only run; Deploy is the
		// default button.
		createButton(parent, 999, "Validate Deployment", false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	/**
	 * Deploy and Validate do not call super, so the dialog stays open for another run; Close and
	 * any other id go to BaseDialog's handling.
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			runDeployment(false);
		} else if (buttonId == 999) {
			runDeployment(true);
		} else {
			super.buttonPressed(buttonId);
		}
	}

	/**
	 * Reads the connection, options and path here on the UI thread before the runner starts,
	 * because SWT widgets must not be touched from the worker callback. Only a real deploy asks
	 * for confirmation; declining returns without starting anything.
	 */
	private void runDeployment(boolean validateOnly) {
		if (!validateInputs()) {
			return;
		}

		SalesforceConnection selectedConnection = connectionSelector.getSelectedConnectionDetails();
		if (!validateOnly && !UiUtils.askQuestion("Deploy Metadata?", "Are you sure you want to continue with Deploy?"))
			return;
		DeployOptions deployOptions = buildDeployOptions();
		// The same options with checkOnly set turn the run into a validation; buildDeployOptions
		// leaves this flag to the caller.
		deployOptions.setCheckOnly(validateOnly);

		File file = new File(sourcePath.getPath());

		String type = validateOnly ? "Validation" : "Deployment";
		String msg = validateOnly ? "Validating..." : "Deploying...";

		progressRunner.run(contentComposite, msg, monitor -> {
			DeployResult deployResult = selectedConnection.getMetadataManager().deploy(file, deployOptions, monitor);
			// Result dialogs are opened through runOnUiThread because the callback may run off the
			// UI thread; titles come from type, e.g. "Validation Error" or "Deployment
			// Successful".
			UiUtils.runOnUiThread(() -> {
				if (!deployResult.isSuccess()) {
					UiUtils.showError(type + " Error", deployResult.getErrorDetails());
				} else {
					UiUtils.showInfoDialog(type + " Successful", type + " completed successfully");
				}
			});
		});
	}

	/**
	 * Every call builds fresh options from the current widget state, so setting checkOnly on one
	 * result does not carry into later runs.
	 */
	private DeployOptions buildDeployOptions() {
		DeployOptions deployOptions = new DeployOptions();

		deployOptions.setAllowMissingFiles(allowMissingFilesBox.getSelection());
		deployOptions.setAutoUpdatePackage(autoUpdateBox.getSelection());
		deployOptions.setPurgeOnDelete(purgeOnDeleteBox.getSelection());
		deployOptions.setIgnoreWarnings(ignoreWarningsBox.getSelection());
		deployOptions.setRollbackOnError(rollbackBox.getSelection());
		deployOptions.setTestLevel(TestLevel.valueOf(testLevelSelector.getText()));
		deployOptions.setSinglePackage(singlePackageBox.getSelection());
		deployOptions.setRunTests(Dtils.fromCsv(testNames.getText()));
		return deployOptions;
	}

	@Override
	protected Point getRfeInitialSize() {
		// Default size of 700 by 500 pixels handed to BaseDialog.
		return new Point(700, 500);
	}
}
