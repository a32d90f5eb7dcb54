/*
 * Referral request with the sender's name and email, the addresses to invite, and the licence key,
 * installation, product and version it comes from. All fields start null, and each setter stores
 * its argument as given and returns the request for chaining.
 */
package com.raldefen.license.common.support;

/**
 * Referral of the product to friends, sent to the licence server.
 */
public class ReferralRequest {
    private String name;
    private String email;
    /**
     * A single String rather than a list, so several addresses travel in one text in whatever form
     * the caller writes them; nothing here splits or checks it.
     */
    private String referralEmails;
    private String licenseKey;
    private String installationId;
    /**
     * product and version are free text, unlike the Product enum list that NewLicenseRequest
     * carries.
     */
    private String product;
    private String version;

    public String getName() {
        return name;
    }

    public ReferralRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public ReferralRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getReferralEmails() {
        return referralEmails;
    }

    public ReferralRequest setReferralEmails(String referralEmails) {
        this.referralEmails = referralEmails;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public ReferralRequest setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public String getInstallationId() {
        return installationId;
    }

    public ReferralRequest setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public String getProduct() {
        return product;
    }

    public ReferralRequest setProduct(String product) {
        this.product = product;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public ReferralRequest setVersion(String version) {
        this.version = version;
        return this;
    }
}
