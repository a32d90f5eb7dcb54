/*
 * Carries two strings with fluent setters and nothing else; it neither encrypts nor checks a
 * password itself.
 */
package com.raldefen.realfire.internal.settings.model;

/**
 * Security settings file: the salt of the master password and a sample encrypted with it, used to check the password entered.
 */
public class SecuritySettings {
    private String passwordSalt;
    /**
     * Checking a password depends on this sample and the salt together, so the two must be saved
     * as a pair.
     */
    private String samplePassword;

    public String getPasswordSalt() {
        return passwordSalt;
    }

    public SecuritySettings setPasswordSalt(String passwordSalt) {
        this.passwordSalt = passwordSalt;
        return this;
    }

    public String getSamplePassword() {
        return samplePassword;
    }

    public SecuritySettings setSamplePassword(String samplePassword) {
        this.samplePassword = samplePassword;
        return this;
    }
}
