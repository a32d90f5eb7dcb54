/*
 * A plain mutable holder. Every field starts null, and each setter returns this, so a caller can
 * fill it in one chained expression such as new NewLicense().setEmail(e).setLicenseKey(k). No
 * setter checks its value: null, blank and malformed strings are stored as given, so any
 * validation of names, email or keys must happen in the code that reads them. getErrorMessage
 * returns whatever was last passed to setErrorMessage.
 */
package com.raldefen.realfire.internal.license.model;

/**
 * Details the user enters to register a trial, activate a licence key or request the free edition.
 */
public class NewLicense {
    private String firstName;
    private String lastName;
    private String email;
    private String company;
    private String licenseKey;
    private String activationKey;
    /**
     * Unlike the other fields, this one is not something the form asks for. It holds any message
     * set on the same object through setErrorMessage.
     */
    private String errorMessage;

    public String getFirstName() {
        return firstName;
    }

    public NewLicense setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public NewLicense setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public NewLicense setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getCompany() {
        return company;
    }

    public NewLicense setCompany(String company) {
        this.company = company;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public NewLicense setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public NewLicense setActivationKey(String activationKey) {
        this.activationKey = activationKey;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public NewLicense setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }
}
