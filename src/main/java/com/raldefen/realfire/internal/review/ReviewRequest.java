/*
 * Data carrier that ReviewDialog fills in one chained expression, since each setter returns this,
 * and posts as the request body. No field is checked here.
 */
package com.raldefen.realfire.internal.review;

/**
 * A product review (rating out of 5 and comments) sent to the licence server.
 */
public class ReviewRequest {
    /**
     * Like licenseKey, taken from LicenseService by the dialog rather than entered by the user.
     */
    private String installationId;
    private String licenseKey;
    private String name;
    private String email;
    /**
     * ReviewDialog sets 1 to 5 from the combo; as a primitive it reads 0 if never set.
     */
    private int rating;
    private String comments;
    /**
     * ReviewDialog fills this from ProductInfo.versionString at submit time.
     */
    private String version;

    public String getInstallationId() {
        return installationId;
    }

    public ReviewRequest setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public ReviewRequest setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public String getName() {
        return name;
    }

    public ReviewRequest setName(String name) {
        this.name = name;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public ReviewRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public int getRating() {
        return rating;
    }

    public ReviewRequest setRating(int rating) {
        this.rating = rating;
        return this;
    }

    public String getComments() {
        return comments;
    }

    public ReviewRequest setComments(String comments) {
        this.comments = comments;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public ReviewRequest setVersion(String version) {
        this.version = version;
        return this;
    }
}
