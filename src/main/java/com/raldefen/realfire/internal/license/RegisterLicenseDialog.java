/*
 * First-run dialog that lets the user choose, by radio button, between registering a trial and
 * activating a license, with both forms writing into one shared NewLicense. On Activate the
 * selected form is validated and collected, then the matching supplier runs inside a
 * ProgressMonitorDialog off the UI thread. Each supplier returns an error text: a non-blank one is
 * shown in the title area, and otherwise the dialog closes. Exit App ends the process through
 * ExitAppListener.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.CloseableDialog;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Supplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class RegisterLicenseDialog extends CloseableDialog {
	private NewLicense license;
	/**
	 * Both suppliers return an error message, where a blank value means success; they run on the
	 * progress dialog's worker thread.
	 */
	private Supplier<String> trialSupplier;
	private Supplier<String> licenseSupplier;
	private Button trialButton;
	private Button licenseButton;

	/**
	 * Used by the progress callback to call this dialog's private closeDialog.
	 */
	private RegisterLicenseDialog thisDialog;
	private ActivationForm licenseEditor;
	private RegistrationForm trialPanel;
	
	public RegisterLicenseDialog(Shell shell, NewLicense license, Supplier<String> licenseSupplier, Supplier<String> trialSupplier) {
		super(shell, "RegisterLicenseOrTrialDialog");

		this.license = license;

		thisDialog = this;
		this.licenseSupplier = licenseSupplier;
		this.trialSupplier = trialSupplier;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));

		trialButton = new Button(composite, SWT.RADIO);
		trialButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		trialButton.addSelectionListener(new TrialSelectionListener(this));
		trialButton.setText("Trial");
		// Trial starts selected, matching the showTrialMode call at the end of createDialogArea.
		trialButton.setSelection(true);

		trialPanel = new RegistrationForm(composite, license, m -> setErrorMessage(m));
		trialPanel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		licenseButton = new Button(composite, SWT.RADIO);
		licenseButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		licenseButton.addSelectionListener(new LicenseSelectionListener(this));
		licenseButton.setSelection(false);
		licenseButton.setText("License");

		licenseEditor = new ActivationForm(composite, license, m -> setErrorMessage(m));
		licenseEditor.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		setTitle("Welcome to Realfire");
		setMessage("Thank you for using Realfire. Please enter License details or "
				+ "choose Trial if you would like to try Realfire.");
		// Shows any error message carried in on the license model passed by the caller.
		setErrorMessage(license.getErrorMessage());

		showTrialMode();

		return container;
	}

	/**
	 * Called by LicenseSelectionListener when the License radio is chosen; toggles the enabled
	 * state of both forms and moves focus.
	 */
	protected void showLicenseMode() {
		trialPanel.enableFields();
		licenseEditor.disableFields();
		licenseEditor.setFocus();
	}

	/**
	 * Called at creation and by TrialSelectionListener; toggles both forms the other way round and
	 * moves focus.
	 */
	protected void showTrialMode() {
		trialPanel.disableFields();
		trialPanel.setFocus();
		licenseEditor.enableFields();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The cancel button also carries ExitAppListener, which terminates the JVM.
		createButton(parent, IDialogConstants.CANCEL_ID, "Exit App", false)
				.addSelectionListener(new ExitAppListener(this));
		createButton(parent, IDialogConstants.OK_ID, "Activate", true);
	}

	@Override
	protected void okPressed() {
		// Invalid input keeps the dialog open; the forms report their errors through the
		// setErrorMessage callback.
		if (!validateSelection()) {
			return;
		}
		
		// Read here on the UI thread, since SWT widgets cannot be queried from the worker thread
		// the supplier runs on.
		boolean startTrial = trialButton.getSelection();
		if (startTrial) {
			trialPanel.getLicense();
		}
		else {
			licenseEditor.getLicense();
		}

		ProgressMonitorDialog dlg = new ProgressMonitorDialog(UiUtils.getModalShell());
		try {
			// fork true runs the supplier outside the UI thread; cancelable false means the user
			// cannot abort it.
			dlg.run(true, false, monitor -> {
				monitor.beginTask("Activating...", 1);

				String error = null;
				if (startTrial) {
					error = trialSupplier.get();
				}
				else {
					error = licenseSupplier.get();
				}
					
				// Copied into an effectively final local so the nested lambda below can capture
				// it.
				String errorMsg = error;
				
				// Widget updates must happen on the UI thread, so the outcome is applied there.
				UiUtils.runOnUiThread(() -> {
					if (Dtils.isNotBlank(errorMsg)) {
						setErrorMessage(errorMsg);
					} else {
						thisDialog.closeDialog();
					}
				});
			});
		} catch (Exception e) {
			// Exceptions from the progress run are logged and shown, and the dialog stays open.
			AppLogger.ErrorLogger.error("Error while registering trial", e);
			UiUtils.handleError(e);
		}
	}
	
	private boolean validateSelection() {
		if (licenseButton.getSelection()) {
			return licenseEditor.validateInputs(true);
		}
		
		if (trialButton.getSelection()) {
			return trialPanel.validateInputs();
		}
		
		// With neither radio selected, validation is skipped and activation proceeds.
		return true;
	}
	
	private void closeDialog() {
		// Calls the inherited okPressed directly, bypassing this class's override and its
		// validation.
		super.okPressed();
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(700, 400);
	}
	
}
