/*
 * Holds the state of the license-entry dialog on top of NewLicense: whether a license is selected,
 * whether the trial has expired, the trial expiry date and a change-license mode flag. The
 * installation id is read once from LicenseService when the model is built and cannot be set
 * afterwards. Most setters return the model so calls can be chained.
 */
package com.raldefen.realfire.internal.license.model;

import com.raldefen.realfire.internal.license.LicenseService;

import java.time.LocalDate;

public class EnterLicenseDialogModel extends NewLicense {
    private boolean licenseSelected;
    private boolean trailsExpired;
    /**
     * Evaluated during construction, so LicenseService.instance has to exist before any model is
     * created.
     */
    private String installationId = LicenseService.instance.getInstallationId();
    private LocalDate trialExpiresOn ;
    private boolean changeLicenseMode;

    public boolean isLicenseSelected() {
        return licenseSelected;
    }

    public EnterLicenseDialogModel setLicenseSelected(boolean licenseSelected) {
        this.licenseSelected = licenseSelected;
        return this;
    }

    public boolean isTrailsExpired() {
        return trailsExpired;
    }

    public EnterLicenseDialogModel setTrailsExpired(boolean trailsExpired) {
        this.trailsExpired = trailsExpired;
        return this;
    }

    public String getInstallationId() {
        return installationId;
    }

    public LocalDate getTrialExpiresOn() {
        return trialExpiresOn;
    }

    public EnterLicenseDialogModel setTrialExpiresOn(LocalDate trialExpiresOn) {
        this.trialExpiresOn = trialExpiresOn;
        return this;
    }

    public boolean isChangeLicenseMode() {
	    return changeLicenseMode;
    }

	/**
	 * Unlike the other setters this one returns void, so it cannot end a chain of setter calls.
	 */
	public void setChangeLicenseMode(boolean changeLicenseMode) {
		this.changeLicenseMode = changeLicenseMode;
	}
}
