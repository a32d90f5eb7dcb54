/*
 * Request for a new licence carrying the installation id, the licence and activation keys, the
 * requester's contact details, the products wanted, and the client's version, IP and operating
 * system. All fields start null, and each setter stores its argument unchanged and returns the
 * request for chaining. setProducts keeps the caller's list rather than copying it.
 */
package com.raldefen.license.common.license;

import java.util.List;

/**
 * Asks the licence server for a new licence: activation of a licence key, a trial or the free
 * edition.
 */
public class NewLicenseRequest {
    private String installationId;
    /**
     * licenseKey and activationKey are separate fields; nothing here requires either or both, so
     * which ones are set is left to the caller.
     */
    private String licenseKey;
    private String activationKey;
    private String firstName;
    private String lastName;
    private String email;
    private String company;
    /**
     * Product constants, null until set; a list, so several products can be asked for in one
     * request.
     */
    private List<Product> products;
    private String version;
    /**
     * ip, version and the three OS fields are free text; no format is checked.
     */
    private String ip;
    private String osType;
    private String osVersion;
    private String osArch;

    public String getInstallationId() {
        return installationId;
    }

    public NewLicenseRequest setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public NewLicenseRequest setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public String getActivationKey() {
        return activationKey;
    }

    public NewLicenseRequest setActivationKey(String activationKey) {
        this.activationKey = activationKey;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public NewLicenseRequest setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public NewLicenseRequest setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public NewLicenseRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getCompany() {
        return company;
    }

    public NewLicenseRequest setCompany(String company) {
        this.company = company;
        return this;
    }

    public List<Product> getProducts() {
        return products;
    }

    public NewLicenseRequest setProducts(List<Product> products) {
        this.products = products;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public NewLicenseRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getIp() {
        return ip;
    }

    public NewLicenseRequest setIp(String ip) {
        this.ip = ip;
        return this;
    }

    public String getOsType() {
        return osType;
    }

    public NewLicenseRequest setOsType(String osType) {
        this.osType = osType;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public NewLicenseRequest setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getOsArch() {
        return osArch;
    }

    public NewLicenseRequest setOsArch(String osArch) {
        this.osArch = osArch;
        return this;
    }
}
