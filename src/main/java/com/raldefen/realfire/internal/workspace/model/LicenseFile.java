/*
 * Bean for the settings-folder file that holds the licence text, with a chained setter.
 */
package com.raldefen.realfire.internal.workspace.model;

/**
 * Content of the licence file in the settings folder: the licence as issued by the server.
 */
public class LicenseFile {
    private String license;

    public String getLicense() {
        return license;
    }

    public LicenseFile setLicense(String license) {
        this.license = license;
        return this;
    }
}
