/*
 * Carries what a client sends to ask about updates: which installation and licence key it has,
 * which product and version it runs, and the operating system's name, architecture and version.
 * Every setter returns this, so a request is usually built in one chained expression. Nothing is
 * checked, and fields that are never set stay null.
 */
package com.raldefen.license.common.update;

import com.raldefen.license.common.license.Product;

/**
 * Asks the licence server whether a newer version of a product is available.
 */
public class CheckVersionRequest {
    private String installationId;
    private String licenseKey;
    private Product product;
    /**
     * The version the client runs now, as text; this class does not parse or compare it.
     */
    private String version;
    /**
     * The three operating system fields are separate strings; none of them is derived from the
     * others here.
     */
    private String os;
    private String osArch;
    private String osVersion;

    public String getInstallationId() {
        return installationId;
    }

    public CheckVersionRequest setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public CheckVersionRequest setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public Product getProduct() {
        return product;
    }

    public CheckVersionRequest setProduct(Product product) {
        this.product = product;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public CheckVersionRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getOs() {
        return os;
    }

    public CheckVersionRequest setOs(String os) {
        this.os = os;
        return this;
    }

    public String getOsArch() {
        return osArch;
    }

    public CheckVersionRequest setOsArch(String osArch) {
        this.osArch = osArch;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public CheckVersionRequest setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }
}
