/*
 * Request carrying only an installation id through a chainable setter; the id is null until set
 * and is stored as given.
 */
package com.raldefen.license.common.license;

/**
 * Asks the licence server for the licence of an installation.
 */
public class GetLicenseRequest {
    private String installationId;

    public String getInstallationId() {
        return installationId;
    }

    public GetLicenseRequest setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }
}
