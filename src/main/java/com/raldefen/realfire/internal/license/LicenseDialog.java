/*
 * Dialog that shows the stored license next to a form for a new one, and offers activate, convert
 * to Free, refresh, buy, continue and exit actions. License state comes from the LicenseService
 * singleton: it is loaded in the constructor to prefill contact fields and reloaded when the area
 * is built, and the title, message and button set follow whether it is expired or free. Button ids
 * 993 to 999 are dispatched in buttonPressed, while Refresh License works through
 * RefreshLicenseListener calling back into refreshLicense or showLicenseText. Activation and
 * conversion run a service call under a progress task and, on success, set result to restart and
 * close; the caller reads getResult afterwards.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.realfire.internal.common.CloseableDialog;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.wb.swt.ResourceManager;

public class LicenseDialog extends CloseableDialog {
	private LicenseService licenseService;
	/**
	 * Shared with the ActivationForm built in createDialogArea; its contents are what the service
	 * calls receive.
	 */
	private NewLicense newLicense = new NewLicense();

	private ActivationForm licenseEditor;
	private LicenseInfo licenseState;
	/**
	 * Stays ok when the dialog is closed through Close or Continue for Today; exit and successful
	 * activate, convert or refresh overwrite it.
	 */
	private LicenseCheckResult result = LicenseCheckResult.ok;

	public LicenseDialog(Shell parentShell, boolean canCloseWindow) {
		super(parentShell, "ReaforceLicenseDialog", canCloseWindow);

		licenseService = LicenseService.instance;
		licenseState = LicenseService.instance.loadLicense();

		// Without an activated contact the form starts with an empty NewLicense.
		UserLicenseContact licenseUser = licenseState.getActivatedTo();
		if (licenseUser != null) {
			newLicense.setFirstName(licenseUser.firstName);
			newLicense.setLastName(licenseUser.lastName);
			newLicense.setEmail(licenseUser.email);
			newLicense.setCompany(licenseUser.company);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Reloaded so the title, message and buttons built after this reflect the current license
		// rather than the one read in the constructor.
		licenseState = LicenseService.instance.loadLicense();
		setTitleImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/access_wizban.png"));

		Composite container = (Composite) super.createDialogArea(parent);

		{
			// Current License Group
			Group currentLicenseGroup = new Group(container, SWT.NONE);
			currentLicenseGroup.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			currentLicenseGroup.setText("Current License");
			currentLicenseGroup.setLayout(new GridLayout(1, false));

			LicenseInfoComposite licenseInfo = new LicenseInfoComposite(currentLicenseGroup, true);
			licenseInfo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}

		{
			// New License Group
			Group newLicenseGroup = new Group(container, SWT.NONE);
			newLicenseGroup.setText("New License");
			newLicenseGroup.setLayout(new GridLayout(1, false));
			newLicenseGroup.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

			// Validation errors from the form are shown in this dialog's title area.
			licenseEditor = new ActivationForm(newLicenseGroup, newLicense, m -> setErrorMessage(m));
			licenseEditor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		}

		setTitle(buildTitle());
		setMessage(buildMessage());

		return container;
	}

	private String buildMessage() {
		if (licenseState.isExpired()) {
			return "Your Realfire License has been expired. Please enter the new license to continue or " +
					"you can convert to Free edition. If you are within the grace days, you should be able "
					+ "to continue using Realfire for 4-5 days. If you need extension, please send an email "
					+ "to support@vendor.example";
		}

		return "Your current Realfire License is shown below. You can change the license by entering "
				+ "new license details or can convert to Free edition.";
	}

	private String buildTitle() {
		return licenseState.isExpired() ? "Realfire License Expired" : "Realfire License";
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The ids are local to this dialog and matched in buttonPressed; 997 has no case there, so
		// the refresh action runs only through RefreshLicenseListener.
		createButton(parent, 997, "Refresh License", false).addSelectionListener(new RefreshLicenseListener(this));

		// A license that is already free gets no Convert to Free button.
		if (!licenseState.isFree()) {
			createButton(parent, 999, "Convert to Free", false);
		}

		// For an expired license, Activate becomes the default button; Continue for Today appears
		// only when the service reports the license as not valid.
		if (licenseState.isExpired()) {
			if (!LicenseService.instance.isValid()) {
				createButton(parent, 993, "Continue for Today", false);
			}

			createButton(parent, 994, "Buy", false);
			createButton(parent, 998, "Exit App", false);
			createButton(parent, 995, "Activate", true);
		}
		else {
			// For a current license, Close is the default button instead of Activate.
			createButton(parent, 995, "Activate", false);
			createButton(parent, 996, "Close", true);
		}
	}

	@Override
	protected void buttonPressed(int buttonId) {
		try {
			// Any exception from an action is passed to UiUtils.handleError instead of propagating
			// out of the dialog.
			switch (buttonId) {
				case 993:
					closeDialog();
					break;
	
				case 994:
					UiUtils.openUrl(RealfireUrls.instance.buyUrl());
					break;
	
				case 995:
					activateLicense();
					break;
	
				case 996:
					closeDialog();
					break;
	
				// Exit records the exit result before closing, unlike Close and Continue for
				// Today, which leave result as ok.
				case 998:
					result = LicenseCheckResult.exit;
					closeDialog();
					break;
	
				case 999:
					convertToFree();
					break;
	
				default:
			}
		}
		catch (Exception e) {
			UiUtils.handleError(e);
		}
	}
	
	/**
	 * Reached by an Alt-click on Refresh License; shows the license key read from the workspace.
	 */
	final void showLicenseText() {
		UiUtils.showInfo("Realfire License Text", WorkspaceManager.instance.readLicenseKey());
	}

	final void refreshLicense() {
		if (!UiUtils
				.askQuestion("Refresh License?",
						"Current License will be refreshed from the Server. After refreshing, application will be restarted.\n\n"
								+ "Do you wish to continue?")) {
			return;
		}

		// The stored license is deleted before closing, so the restart result is paired with no
		// local license.
		licenseService.deleteLicense();
		result = LicenseCheckResult.restart;
		closeDialog();
	}

	/**
	 * Runs okPressed through UiUtils.runOnUiThread so it can be called from progress callbacks as
	 * well as from button handlers.
	 */
	private void closeDialog() {
		UiUtils.runOnUiThread(() -> {
			super.okPressed();
		});
	}

	protected void convertToFree() {
		// Validates with flag false, whereas activateLicense passes true.
		if (!licenseEditor.validateInputs(false)) {
			return;
		}

		licenseEditor.getLicense();

		if (!UiUtils
				.askQuestion("Convert to Free edition?",
						"Free edition comes with limitations on various features. Data associated with those features, "
								+ "which are not available in Free edition or exceeding the limits, would be deleted. For example., "
								+ "Execution History or Saved Scripts etc.,\n\n"
								+ "If you would like to keep a copy of those items, please take a backup of [~/.realfire] folder "
								+ "before converting to Free edition.\n\n"

								+ "Are you sure you want to convert to Free edition?\n\n"
								+ "Note: After convertion, application will be restarted.")) {
			return;
		}

		UiUtils.runSafely(() -> {
			UiUtils.runWithProgress("Converting to Free license", -1, monitor -> {
				// A blank error string means success; otherwise the error is shown and the dialog
				// stays open for another attempt.
				String error = licenseService.requestNewLicense(newLicense);
				if (Dtils.isBlank(error)) {
					result = LicenseCheckResult.restart;
					closeDialog();
				} else {
					setErrorMessage(error);
				}
			});
		});
	}

	protected void activateLicense() {
		if (!licenseEditor.validateInputs(true)) {
			return;
		}

		if (!UiUtils.askQuestion("Activate New License?",
				"New License will be activated. After activation, application will be restarted.\n\n"
				+ "Do you wish to continue?")) {
			return;
		}

		// The form's values are collected only after the user confirms, just before the service
		// call.
		licenseEditor.getLicense();

		UiUtils.runSafely(() -> {
			UiUtils.runWithProgress("Activating License", -1, monitor -> {
				String error = licenseService.activateLicense(newLicense);
				if (Dtils.isBlank(error)) {
					result = LicenseCheckResult.restart;
					closeDialog();
				} else {
					setErrorMessage(error);
				}
			});
		});
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 500);
	}

	/**
	 * Meant to be read after the dialog has closed; see the result field for the possible values.
	 */
	public LicenseCheckResult getResult() {
		return result;
	}

}
