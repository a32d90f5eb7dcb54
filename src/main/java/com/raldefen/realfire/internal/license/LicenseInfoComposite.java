/*
 * Builds a two-column form of label and read-only text rows that describe the current license,
 * loaded once from LicenseService in the constructor. When loadLicense yields null,
 * Dtils.firstNotNull falls back to a LicenseInfo wrapping a new UserLicense. Some rows are
 * conditional: Activated To appears only for non-trial licenses, License Key only for subscription
 * or demo licenses, the expiry row only while the license is unexpired, and Message only when
 * showError is set and the message is non-blank. The private helpers turn LicenseInfo fields into
 * display strings and mostly return null when a field is absent.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class LicenseInfoComposite extends Composite {

	private Text productsText;

	public LicenseInfoComposite(Composite parent, boolean showError) {
		super(parent, SWT.NONE);
		// Two columns: every row adds a right-aligned label and then a text that grabs the spare
		// width, so widgets must be created in label/text pairs or the rows shift out of
		// alignment.
		setLayout(new GridLayout(2, false));

		LicenseInfo licenseInfo = Dtils.firstNotNull(LicenseService.instance.loadLicense(), new LicenseInfo(new UserLicense()));

		Label lblLicensedTo = new Label(this, SWT.NONE);
		lblLicensedTo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLicensedTo.setText("Licensed To");

		Text licensedToText = new Text(this, SWT.READ_ONLY);
		licensedToText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		licensedToText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		licensedToText.setEditable(false);

		UiUtils.setTextOrEmpty(licensedToText, licensedToText(licenseInfo));

		// Trial licenses skip the Activated To row entirely, so the rows after it move up.
		if (!licenseInfo.isTrial()) {
			Label lblActivatedTo = new Label(this, SWT.NONE);
			lblActivatedTo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblActivatedTo.setText("Activated To");

			Text activatedToText = new Text(this, SWT.READ_ONLY);
			activatedToText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			activatedToText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
			activatedToText.setEditable(false);

			UiUtils.setTextOrEmpty(activatedToText, activatedToText(licenseInfo));
		}

		Label lblLicenseType = new Label(this, SWT.NONE);
		lblLicenseType.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblLicenseType.setText("License Type");

		Text licenseTypeText = new Text(this, SWT.READ_ONLY);
		licenseTypeText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		licenseTypeText.setEditable(false);
		licenseTypeText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));

		UiUtils.setTextOrEmpty(licenseTypeText, licenseTypeText(licenseInfo));

		// The key row is shown only for subscription or demo licenses.
		if (licenseInfo.isSubscription() || licenseInfo.isDemo()) {
			Label lblLicenseKey = new Label(this, SWT.NONE);
			lblLicenseKey.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			lblLicenseKey.setText("License Key");

			Text licenseKeytText = new Text(this, SWT.READ_ONLY);
			licenseKeytText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			licenseKeytText.setEditable(false);
			licenseKeytText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));

			UiUtils.setTextOrEmpty(licenseKeytText, licenseKeyText(licenseInfo));
		}

		Label productsLabel = new Label(this, SWT.NONE);
		productsLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		productsLabel.setText("Products");

		productsText = new Text(this, SWT.READ_ONLY);
		productsText.setEditable(false);
		productsText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		productsText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		// This uses setText directly rather than setTextOrEmpty, so productNames must return a
		// non-null string; an empty product list joins to an empty string.
		productsText.setText(productNames(licenseInfo));

		// The expiry row is built only for unexpired licenses, so its label here is either Renews
		// on (when a renewal date exists) or Expires on.
		if (!licenseInfo.isExpired()) {
			Label expire = new Label(this, SWT.NONE);
			expire.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			expire.setText(expiryLabel(licenseInfo));

			Text expiryDate = new Text(this, SWT.READ_ONLY);
			expiryDate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			expiryDate.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
			expiryDate.setText(expiryText(licenseInfo));
		}

		String messageText = messageText(licenseInfo);
		// Both conditions are needed: the caller must ask for errors, and the message must have
		// visible text.
		if (showError && StringUtils.isNotBlank(messageText)) {
			Label messageLabel = new Label(this, SWT.NONE);
			messageLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
			messageLabel.setText("Message");

			Text messageTextWidget = new Text(this, SWT.READ_ONLY);
			messageTextWidget.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
			messageTextWidget.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
			messageTextWidget.setEditable(false);

			messageTextWidget.setText(messageText);
		}
	}

	/**
	 * Expired takes precedence over a renewal date; a license with only renewsAt set reads Renews
	 * on.
	 */
	private String expiryLabel(LicenseInfo info) {
		if (info.isExpired())
			return "Expired on";
		if (info.getRenewsAt() != null)
			return "Renews on";
		return "Expires on";
	}

	private String messageText(LicenseInfo info) {
		return (info != null) ? info.getMessage() : null;
	}

	private String licenseKeyText(LicenseInfo info) {
		return (info == null) ? null : info.getLicenseKey();
	}

	private String licenseTypeText(LicenseInfo info) {
		if (info != null && info.getLicenseType() != null) {
			return info.getLicenseType().getName();
		}
		return null;
	}

	/**
	 * Each entry is the product name, a space, then the edition name, and entries are joined by a
	 * bare comma; for example, two products give "A Pro,B Basic".
	 */
	private String productNames(LicenseInfo license) {
		return license.getProducts().stream().map(p -> p.product.getName() + " " + p.edition.getName())
				.collect(Collectors.joining(","));
	}

	private String licensedToText(LicenseInfo info) {
		if (info != null && info.getLicensedTo() != null) {
			return formatContact(info.getLicensedTo());
		}
		return null;
	}

	private String activatedToText(LicenseInfo info) {
		if (info != null && info.getActivatedTo() != null) {
			return formatContact(info.getActivatedTo());
		}
		return null;
	}

	/**
	 * When first and last names match ignoring case, only the first name is used, so Ann/ann gives
	 * "Ann"; otherwise the result is "First Last". A non-blank company is appended in parentheses,
	 * for example "Ann Lee (Foo)". firstName must be non-null because equalsIgnoreCase is called
	 * on it.
	 */
	private String formatContact(UserLicenseContact uc) {
		String user = null;
		if (uc.firstName.equalsIgnoreCase(uc.lastName)) {
			user = uc.firstName;
		} else {
			user = uc.firstName + " " + uc.lastName;
		}
		if (StringUtils.isNotBlank(uc.company)) {
			user += " (" + uc.company + ")";
		}
		return user;
	}

	/**
	 * A renewal date wins over the end date; when neither is set, the fixed text <no expiry date>
	 * is shown.
	 */
	private String expiryText(LicenseInfo info) {
		if (info.getRenewsAt() != null) {
			return formatExpiry(info.getRenewsAt());
		}
		if (info.getEndAt() == null) {
			return "<no expiry date>";
		} else {
			return formatExpiry(info.getEndAt());
		}
	}

	/**
	 * DAYS.between counts whole days from today's local date to the date part of the zoned time. A
	 * negative count is shown as "days ago" with its sign removed. For example, five days ahead
	 * gives "(5 days from now)", three days back gives "(3 days ago)", and today gives "(0 days
	 * from now)".
	 */
	private String formatExpiry(ZonedDateTime zonedDateTime) {
		LocalDate now = LocalDate.now();
		long duration = ChronoUnit.DAYS.between(now, zonedDateTime);
		String dateAsString = UiUtils.formatDateOnly(zonedDateTime) + " ("
				+ (duration < 0 ? Math.abs(duration) + " days ago" : duration + " days from now") + ")";

		return dateAsString;
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}
}
