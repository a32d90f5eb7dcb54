/*
 * Builds an SWT form that collects first name, last name, email and company for a license request.
 * Unlike the activation form, it starts empty and has no key fields. validateInputs reports the
 * first blank field through the error handler, and getLicense then copies the field text into the
 * NewLicense given to the constructor.
 */
package com.raldefen.realfire.internal.license;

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

public class RegistrationForm extends Composite {
    private Text firstNameText;
    private Text lastNameText;
    private Text emailText;
    private Text companyText;

    private Consumer<String> errorHandler;
    private NewLicense license;

    public RegistrationForm(Composite parent, NewLicense license, Consumer<String> errorHandler) {
        super(parent, 0);
        this.license = license;
        this.errorHandler = errorHandler;
        
        // Four columns: first and last name share one row, while email and company each span three
        // columns and so take the rest of their rows.
        GridLayout gridLayout = new GridLayout(4, false);
        setLayout(gridLayout);

        Label l = new Label(this, SWT.NONE);
        GridData gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("First Name");

        this.firstNameText = new Text(this, SWT.BORDER);

        // Text fields grab spare horizontal width; labels keep their natural size.
        gd = new GridData(4, 16777216, true, false, 1, 1);
        this.firstNameText.setLayoutData(gd);

        l = new Label(this, SWT.NONE);
        gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("Last Name");

        this.lastNameText = new Text(this, SWT.BORDER);

        gd = new GridData(4, 16777216, true, false, 1, 1);
        this.lastNameText.setLayoutData(gd);

        l = new Label(this, SWT.NONE);
        gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("Email");

        this.emailText = new Text(this, SWT.BORDER);

        gd = new GridData(4, 16777216, true, false, 3, 1);
        this.emailText.setLayoutData(gd);

        l = new Label(this, SWT.NONE);
        gd = new GridData(131072, 16777216, false, false, 1, 1);
        l.setLayoutData(gd);
        l.setText("Company");

        this.companyText = new Text(this, SWT.BORDER);

        gd = new GridData(4, 16777216, true, false, 3, 1);
        this.companyText.setLayoutData(gd);
    }

    /**
     * SWT rejects widget subclasses outside its own package unless checkSubclass is overridden
     * with an empty body.
     */
    @Override
    protected void checkSubclass() {
    }

    /**
     * Stops at the first blank field, so at most one message is sent per call. All four fields,
     * company included, are required.
     */
    public boolean validateInputs() {
        if ( ! UiUtils.validateNotBlank(errorHandler, this.firstNameText, "Please enter First Name") ) {return false;}
        if ( ! UiUtils.validateNotBlank(errorHandler, this.lastNameText, "Please enter Last Name") ) {return false;}
        if ( ! UiUtils.validateNotBlank(errorHandler, this.emailText, "Please enter Email") ) {return false;}
        if ( ! UiUtils.validateNotBlank(errorHandler, this.companyText, "Please enter Company") ) {return false;}
        return true;
    }

    /**
     * Copies raw, untrimmed text into the constructor's NewLicense and returns that same object.
     * No validation happens here, so callers run validateInputs first.
     */
    public NewLicense getLicense() {
        this.license.setFirstName(this.firstNameText.getText());
        this.license.setLastName(this.lastNameText.getText());
        this.license.setEmail(this.emailText.getText());
        this.license.setCompany(this.companyText.getText());

        return license;
    }

    public void enableFields() {
        UiUtils.disableControls(new Control[]{this.firstNameText, this.lastNameText, this.companyText, this.emailText});
    }

    public void disableFields() {
        UiUtils.enableControls(this.firstNameText, this.lastNameText, this.companyText, this.emailText);
    }

    @Override
    public boolean setFocus() {
        // Focus starts on the first name field.
        return this.firstNameText.setFocus();
    }
}
