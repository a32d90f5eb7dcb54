/*
 * Shows product, licensee and expiry details above a grid of action buttons. createDialogArea
 * loads the license once through LicenseService, with a blank LicenseInfo as the fallback, and the
 * three private getters turn it into label text. The labels stack in one centred column. The
 * company and expiry rows appear only when there is data for them, and the buttons sit in a
 * three-column grid below. Each button opens a URL, runs an Eclipse command or shows the license
 * dialog, and the standard button bar holds just a Close button.
 */
package com.raldefen.realfire.internal.about;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.common.PersistentDialog;
import com.raldefen.realfire.internal.license.LicenseInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.ui.UiUtils;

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
import org.eclipse.wb.swt.SWTResourceManager;

public class AboutDialog extends PersistentDialog {

	/**
	 * Create the dialog.
	 */
	public AboutDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Create contents of the dialog.
	 */
	@Override
	protected Control createDialogArea(Composite parent) {
		// A blank LicenseInfo over a new UserLicense is offered as the second choice, so the
		// getters below read from a license object even when loadLicense yields nothing.
		LicenseInfo licenseInfo = Dtils.firstNotNull(LicenseService.instance.loadLicense(), new LicenseInfo(new UserLicense()));
		Composite container = (Composite) super.createDialogArea(parent);
		// A single column, so every label and the button grid below each take their own row.
		container.setLayout(new GridLayout(1, false));
		
		// Labels with product name and version, user name, company and expiry, followed by the buttons
		
		Label label = new Label(container, SWT.NONE);
		// The title row uses this font at 20 points; the rows below use it at 15.
		label.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 20, SWT.NORMAL));
		label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		label.setText(LicenseService.instance.getProductName() + " " + ProductInfo.versionString);
		
		Label label_1 = new Label(container, SWT.NONE);
		label_1.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 15, SWT.NORMAL));
		label_1.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
		// emptyIfNull matters because SWT's Label.setText rejects null; with no activation record
		// this row is blank but still takes up space.
		label_1.setText(Dtils.emptyIfNull(getUserName(licenseInfo)));
		
		// Unlike the user row, the company row is skipped entirely when blank, so it leaves no
		// gap.
		if (Dtils.isNotBlank(getCompanyName(licenseInfo))) {
			Label label_2 = new Label(container, SWT.NONE);
			label_2.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 15, SWT.NORMAL));
			label_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			label_2.setText(getCompanyName(licenseInfo));
		}
		
		// This row appears only when the license has an end date, which matches getExpiryText
		// returning an empty string otherwise.
		if (licenseInfo.getEndAt() != null) {
			Label label_2 = new Label(container, SWT.NONE);
			label_2.setFont(SWTResourceManager.getFont(".AppleSystemUIFont", 15, SWT.NORMAL));
			label_2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false, 1, 1));
			label_2.setText(Dtils.emptyIfNull(getExpiryText(licenseInfo)));
		}
		
		// Add an empty label
		new Label(container, SWT.NONE);
		
		Composite buttonsComposite = new Composite(container, SWT.NONE);
		// Three equal columns: the five fixed buttons fill one row and two cells of the next, and
		// the trial-only Buy button completes the second row.
		buttonsComposite.setLayout(new GridLayout(3, true));
		buttonsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
				
		// Manage License button
		Button buttonManageLicense = new Button(buttonsComposite, SWT.NONE);
		buttonManageLicense.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonManageLicense.setText("Manage License");
		buttonManageLicense.addSelectionListener(UiUtils.createSelectionAdapter(e -> LicenseService.instance.showLicenseDialog()));
		
		// Buy label is set only in trial mode
		String buyLabel = LicenseService.instance.isTrial() ? "Buy" : null;
		
		// Report an issue button
		Button buttonReportIssue = new Button(buttonsComposite, SWT.NONE);
		buttonReportIssue.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonReportIssue.setText("Report An Issue");
		buttonReportIssue.addSelectionListener(UiUtils.createSelectionAdapter(e -> UiUtils.openUrl(RealfireUrls.instance.newIssueUrl())));
		
		// Contact support button
		Button buttonContactSupport = new Button(buttonsComposite, SWT.NONE);
		buttonContactSupport.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonContactSupport.setText("Contact Support");
		// Contact Support and Refer Friends run Eclipse commands by id asynchronously, while
		// Report An Issue and View Release Notes open URLs from RealfireUrls.
		buttonContactSupport.addSelectionListener(UiUtils.createSelectionAdapter(e -> UiUtils.executeCommandAsync("com.raldefen.realfire.ui.command.ContactSupport")));
		
		// View release notes button
		Button buttonViewReleaseNotes = new Button(buttonsComposite, SWT.NONE);
		buttonViewReleaseNotes.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonViewReleaseNotes.setText("View Release Notes");
		buttonViewReleaseNotes.addSelectionListener(UiUtils.createSelectionAdapter(e -> UiUtils.openUrl(RealfireUrls.instance.changelogUrl())));
		
		// Refer friends button
		Button buttonInviteFriend = new Button(buttonsComposite, SWT.NONE);
		buttonInviteFriend.addSelectionListener(UiUtils.createSelectionAdapter(e -> UiUtils.executeCommandAsync("com.raldefen.realfire.ui.command.ReferFriends")));
		buttonInviteFriend.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		buttonInviteFriend.setText("Refer Friends");
		
		// Buy Button - added only if in trial mode
		if (buyLabel != null) {			
			// Created last, so it lands in the sixth grid cell; its trial test uses
			// LicenseService.isTrial(), whereas the expiry prefix uses licenseInfo.isTrial().
			Button buttonBuy = new Button(buttonsComposite, SWT.NONE);
			
			buttonBuy.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			buttonBuy.setText(buyLabel);
			buttonBuy.addSelectionListener(UiUtils.createSelectionAdapter(e -> {			
				if ("Buy".equalsIgnoreCase(buyLabel)) {
					UiUtils.openUrl(RealfireUrls.instance.buyUrl());
				} else {
					UiUtils.openUrl(RealfireUrls.instance.buyUrl());			
				}
			}));
		}

		return container;
	}

	/**
	 * Examples: a trial with daysUntilExpiry of -3 gives "Trial Expired 3 days ago", a non-trial
	 * license at 12 gives "Expires in about 12 days", and 0 gives "Expired Today", with or without
	 * the prefix.
	 */
	private String getExpiryText(LicenseInfo licenseInfo) {
		if (licenseInfo.getEndAt() == null) return "";
		String expiryText = licenseInfo.isTrial() ? "Trial " : "";
		int expiresIn = licenseInfo.getDaysUntilExpiry();
		if (expiresIn == 0) {
			return expiryText + "Expired Today"; 
		}
		if (expiresIn < 0) {  // Already expired
			return expiryText + "Expired " + Math.abs(expiresIn) + " days ago";
		} else {
			return expiryText + "Expires in about " + expiresIn + " days";
		}
	}

	/**
	 * Returns empty when the license has no licensee; otherwise it reads company from the
	 * activation record.
	 */
	private String getCompanyName(LicenseInfo licenseInfo) {
		if (licenseInfo.getLicensedTo() == null) return "";
		return licenseInfo.getActivatedTo().company;
	}

	/**
	 * Joins the first and last name with one space, or returns empty when there is no activation
	 * record.
	 */
	private String getUserName(LicenseInfo licenseInfo) {
		if (licenseInfo.getActivatedTo() == null) return "";
		String userStr = licenseInfo.getActivatedTo().firstName + " " + licenseInfo.getActivatedTo().lastName;
		return userStr;
	}

	/**
	 * Create contents of the button bar.
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// The only button bar entry is labelled Close but carries OK_ID, so it takes the standard
		// OK path and is the default button.
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.CLOSE_LABEL, true);
	}

	/**
	 * Return the initial size of the dialog.
	 */
	@Override
	protected Point getInitialSize() {
		// A fixed starting size of 575 by 300 pixels, set here rather than derived from the
		// content.
		return new Point(575, 300);
	}
}
