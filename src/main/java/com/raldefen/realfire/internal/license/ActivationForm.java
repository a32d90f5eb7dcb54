/*
 * Builds an SWT form that collects a user's name, email, license key and activation key for
 * activating a license. The constructor lays out label and field pairs on a four-column grid, then
 * pre-fills them from the supplied NewLicense, falling back on the contact of the license already
 * stored through LicenseService. Callers check the input with validateInputs, which reports the
 * first problem through the error handler. They then call getLicense to copy the field text back
 * into the same NewLicense object they passed in.
 */
package com.raldefen.realfire.internal.license;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicenseContact;
import com.raldefen.realfire.internal.license.model.NewLicense;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class ActivationForm extends Composite {
    private Text firstNameText;
    private Text lastNameText;
    private Text emailText;
    private Text licenseKeyText;
    private Text activationKeyText;

    private Consumer<String> errorHandler;
    private NewLicense license;

    public ActivationForm(Composite parent, NewLicense license, Consumer<String> errorHandler) {
        super(parent, 0);
        this.license = license;
        this.errorHandler = errorHandler;
        
        // Four columns hold two label/field pairs per row. First and last name share one row,
        // while email and both keys span three columns, so each fills the rest of its own row.
        GridLayout gridLayout = new GridLayout(4, false);
        setLayout(gridLayout);

        Label l = new Label(this, SWT.NONE);
        GridData gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("First Name");

        firstNameText = new Text(this, SWT.BORDER);
        // Text fields grab spare horizontal space, so they widen with the form while the labels
        // keep their natural width.
        gd = new GridData(4, 16777216, true, false, 1, 1);
        firstNameText.setLayoutData(gd);

        l = new Label(this, SWT.NONE);
        gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("Last Name");

        lastNameText = new Text(this, SWT.BORDER);
        gd = new GridData(4, 16777216, true, false, 1, 1);
        lastNameText.setLayoutData(gd);

        l = new Label(this, SWT.NONE);
        gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("Email");

        emailText = new Text(this, SWT.BORDER);
        gd = new GridData(4, 16777216, true, false, 3, 1);
        emailText.setLayoutData(gd);

        l = new Label(this, SWT.NONE);
        gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("License Key");

        licenseKeyText = new Text(this, SWT.BORDER);
        gd = new GridData(4, 16777216, true, false, 3, 1);
        licenseKeyText.setLayoutData(gd);

        l = new Label(this, SWT.NONE);
        gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("Activation Key");

        activationKeyText = new Text(this, SWT.BORDER);
        gd = new GridData(4, 16777216, true, false, 3, 1);
        activationKeyText.setLayoutData(gd);

        // Pre-filling needs all five text fields to exist, so it runs last.
        populateFields();
    }

    private void populateFields() {
        // With no NewLicense the fields stay empty.
        if ( license == null ) {return;}

        // attempt to pre-populate the licensed user contact
        LicenseInfo licenseInfo = LicenseService.instance.loadLicense();
        // An empty contact stands in when no license is stored or it has no activatedTo, so the
        // lines below can read the contact's fields without a null check.
        UserLicenseContact contact = new UserLicenseContact();
        if ( licenseInfo != null && licenseInfo.getActivatedTo() != null ) {
            contact = licenseInfo.getActivatedTo();
        }

        // The NewLicense value is given first to firstNotBlank, so the stored license's contact
        // only fills names and email that the NewLicense leaves blank.
        firstNameText.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(license.getFirstName(), contact.firstName)));
        lastNameText.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(license.getLastName(), contact.lastName)));
        emailText.setText(Dtils.emptyIfNull(Dtils.firstNotBlank(license.getEmail(), contact.email)));

        // Keys come only from the NewLicense, never from the stored license.
        licenseKeyText.setText(Dtils.emptyIfNull(license.getLicenseKey()));
        activationKeyText.setText(Dtils.emptyIfNull(license.getActivationKey()));
    }

    /**
     * SWT rejects subclasses of its widgets outside its own package unless checkSubclass is
     * overridden with an empty body.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Checks run in order and return at the first failure, so the error handler gets at most one
     * message per call. Name and email are always required; the keys are required only when
     * isActivation is true.
     */
    public boolean validateInputs(boolean isActivation) {
        if ( ! UiUtils.validateNotBlank(errorHandler, firstNameText, "Please enter First Name") ) {return false;}
        if ( ! UiUtils.validateNotBlank(errorHandler, lastNameText, "Please enter Last Name") ) {return false;}
        if ( ! UiUtils.validateNotBlank(errorHandler, emailText, "Please enter Email") ) {return false;}

        if ( isActivation ) {
            if ( ! UiUtils.validateNotBlank(errorHandler, licenseKeyText, "Please enter License Key") ) {return false;}
            if ( ! UiUtils.validateNotBlank(errorHandler, activationKeyText, "Please enter Activation Key") ) {return false;}
            // The trimmed key is compared with the stored license's key. When no license is
            // stored, getLicenseKey returns null and this check passes.
            if ( licenseKeyText.getText().trim().equals(LicenseService.instance.getLicenseKey())) {
                errorHandler.accept("Your current license key is same as new license key. If you are trying to refresh license, please use 'Refresh License' button.");
                return false;
            }
        }

        return true;
    }

    /**
     * Copies raw, untrimmed field text into the NewLicense given to the constructor and returns
     * that same object, so the caller's reference sees the new values too.
     */
    public NewLicense getLicense() {
        license.setFirstName(firstNameText.getText());
        license.setLastName(lastNameText.getText());
        license.setEmail(emailText.getText());
        license.setLicenseKey(licenseKeyText.getText());
        license.setActivationKey(activationKeyText.getText());

        return license;
    }

    public void enableFields() {
        UiUtils.disableControls(new Control[]{this.firstNameText, this.lastNameText, this.licenseKeyText, this.emailText,
                        this.activationKeyText});
    }

    public void disableFields() {
        UiUtils.enableControls(this.firstNameText, this.lastNameText, this.licenseKeyText, this.emailText,
                        this.activationKeyText);
    }

    @Override
    public boolean setFocus() {
        return this.firstNameText.setFocus();
    }
}
