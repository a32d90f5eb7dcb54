/*
 * Answer holding two flags, a message and the licence text, each with a chainable setter. Both
 * flags start false and both strings null, and nothing here ties the flags together, so a response
 * can be neither valid nor not found, or both.
 */
package com.raldefen.license.common.license;

/**
 * Answer of the licence server to a licence request. license carries the licence as the server
 * issued it, which the client stores unchanged.
 */
public class LicenseResponse {
    private boolean valid;
    private boolean notFound;
    private String message;
    private String license;

    public boolean isValid() {
        return valid;
    }

    public LicenseResponse setValid(boolean valid) {
        this.valid = valid;
        return this;
    }

    public boolean isNotFound() {
        return notFound;
    }

    public LicenseResponse setNotFound(boolean notFound) {
        this.notFound = notFound;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public LicenseResponse setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getLicense() {
        return license;
    }

    public LicenseResponse setLicense(String license) {
        this.license = license;
        return this;
    }
}
