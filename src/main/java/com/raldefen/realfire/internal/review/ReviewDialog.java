/*
 * Shows a form with name and email prefilled from settings, a rating and a comments box. okPressed
 * rejects blank comments, reads every widget into a ReviewRequest together with the installation
 * id, licence key and version, closes the dialog, and then posts the request in a background job.
 * The job's outcome comes back on the UI thread as a status message or an error.
 */
package com.raldefen.realfire.internal.review;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.BaseDialog;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lets the user rate the product and leave comments, which are sent to the licence server.
 */
public class ReviewDialog extends BaseDialog {
	/**
	 * Listed best first: index 0 is rating 5 and index 4 is rating 1, which okPressed converts
	 * with 5 minus the index.
	 */
	private static final String[] RATINGS = { "5 - Excellent", "4 - Good", "3 - Average", "2 - Poor", "1 - Very poor" };

	private Text nameText;
	private Text emailText;
	private Combo ratingCombo;
	private Text commentsText;

	public ReviewDialog(Shell parentShell) {
		super(parentShell, "ReviewDialog", false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		setTitle("Review Realfire");
		setMessage("Tell us what you think of Realfire");
		Composite container = (Composite) super.createDialogArea(parent);

		Composite composite = new Composite(container, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		new Label(composite, SWT.NONE).setText("Name");
		nameText = new Text(composite, SWT.BORDER);
		nameText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// emptyIfNull matters because SWT Text.setText rejects null; a missing contact name shows
		// as an empty field.
		nameText.setText(Dtils.emptyIfNull(SettingsService.INSTANCE.getContactFirstName()));

		new Label(composite, SWT.NONE).setText("Email");
		emailText = new Text(composite, SWT.BORDER);
		emailText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		emailText.setText(Dtils.emptyIfNull(SettingsService.INSTANCE.getContactSupportEmail()));

		new Label(composite, SWT.NONE).setText("Rating");
		ratingCombo = new Combo(composite, SWT.READ_ONLY);
		ratingCombo.setItems(RATINGS);
		// Preselects index 0, "5 - Excellent", so on a read-only combo getSelectionIndex is never
		// -1 at submit.
		ratingCombo.select(0);

		Label commentsLabel = new Label(composite, SWT.NONE);
		commentsLabel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 1));
		commentsLabel.setText("Comments");
		commentsText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		commentsText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Submit", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}

	@Override
	protected void okPressed() {
		// Returning before super.okPressed keeps the dialog open with the error shown and focus in
		// the comments box.
		if (Dtils.isBlank(commentsText.getText())) {
			setErrorMessage("Please enter your comments");
			commentsText.setFocus();
			return;
		}

		// Built before super.okPressed because closing disposes the widgets and getText would then
		// fail; e.g. "4 - Good" is index 1, giving rating 5 - 1 = 4.
		ReviewRequest request = new ReviewRequest()
				.setName(nameText.getText())
				.setEmail(emailText.getText())
				.setRating(5 - ratingCombo.getSelectionIndex())
				.setComments(commentsText.getText())
				.setInstallationId(LicenseService.instance.getInstallationId())
				.setLicenseKey(LicenseService.instance.getLicenseKey())
				.setVersion(ProductInfo.versionString);

		// Closes the dialog first, so the user is not kept waiting on the network call.
		super.okPressed();

		// The job runs off the UI thread and captures only the finished request; both outcomes go
		// through runOnUiThread because SWT widgets may be touched only on that thread. A failure
		// is shown once and nothing is retried.
		UiUtils.createJob("Sending Review...", monitor -> {
			try {
				RestClient.instance.postObjectAs(RealfireUrls.instance.reviewNewUrl(), request, null);
				UiUtils.runOnUiThread(() -> UiUtils.showStatusMessage("Thank you for your review."));
			} catch (Exception e) {
				UiUtils.runOnUiThread(() -> UiUtils.showError("Error Sending Review", e.getMessage()));
			}
		});
	}

	@Override
	protected Point getRfeInitialSize() {
		return new Point(550, 450);
	}
}
