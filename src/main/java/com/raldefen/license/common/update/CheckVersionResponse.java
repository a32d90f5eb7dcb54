/*
 * Holds the server's answer to a version check: a status, the newest version with its release and
 * update type, and whether installation is manual. It also carries download addresses for the
 * update, the updater and the scripts, a more-info address and release notes. Setters return this
 * for chaining. isAvailable is the only derived value, and it is read from status alone.
 */
package com.raldefen.license.common.update;

/**
 * Answer of the licence server to a version check, with where to download the new version.
 */
public class CheckVersionResponse {
    /**
     * Null until set; a response with no status counts as not available.
     */
    private CheckVersionResponseStatus status;
    private String latestVersion;
    private String releaseType;
    private String updateType;
    /**
     * A primitive, so it reads false when it was never set, whereas the other fields stay null.
     */
    private boolean manualInstall;
    private String updateDownloadUrl;
    private String updaterDownloadUrl;
    private String scriptsDownloadUrl;
    private String moreInfoUrl;
    private String releaseNotes;

    public CheckVersionResponseStatus getStatus() {
        return status;
    }

    public CheckVersionResponse setStatus(CheckVersionResponseStatus status) {
        this.status = status;
        return this;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public CheckVersionResponse setLatestVersion(String latestVersion) {
        this.latestVersion = latestVersion;
        return this;
    }

    public String getReleaseType() {
        return releaseType;
    }

    public CheckVersionResponse setReleaseType(String releaseType) {
        this.releaseType = releaseType;
        return this;
    }

    public String getUpdateType() {
        return updateType;
    }

    public CheckVersionResponse setUpdateType(String updateType) {
        this.updateType = updateType;
        return this;
    }

    public boolean isManualInstall() {
        return manualInstall;
    }

    public CheckVersionResponse setManualInstall(boolean manualInstall) {
        this.manualInstall = manualInstall;
        return this;
    }

    public String getUpdateDownloadUrl() {
        return updateDownloadUrl;
    }

    public CheckVersionResponse setUpdateDownloadUrl(String updateDownloadUrl) {
        this.updateDownloadUrl = updateDownloadUrl;
        return this;
    }

    public String getUpdaterDownloadUrl() {
        return updaterDownloadUrl;
    }

    public CheckVersionResponse setUpdaterDownloadUrl(String updaterDownloadUrl) {
        this.updaterDownloadUrl = updaterDownloadUrl;
        return this;
    }

    public String getScriptsDownloadUrl() {
        return scriptsDownloadUrl;
    }

    public CheckVersionResponse setScriptsDownloadUrl(String scriptsDownloadUrl) {
        this.scriptsDownloadUrl = scriptsDownloadUrl;
        return this;
    }

    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    public CheckVersionResponse setMoreInfoUrl(String moreInfoUrl) {
        this.moreInfoUrl = moreInfoUrl;
        return this;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public CheckVersionResponse setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
        return this;
    }

    /**
     * True when the server reports a newer version.
     */
    public boolean isAvailable() {
        // Compares by identity with the enum constant, so a null status gives false without an
        // exception. latestVersion plays no part: status notAvailable with latestVersion set still
        // yields false.
        return status == CheckVersionResponseStatus.available;
    }

    @Override
    public String toString() {
        // Lists only status, latestVersion, releaseType, updateType and manualInstall; the
        // download addresses, the more-info address and the release notes never appear in it.
        return "CheckVersionResponse [status=" + status + ", latestVersion=" + latestVersion + ", releaseType="
                + releaseType + ", updateType=" + updateType + ", manualInstall=" + manualInstall + "]";
    }
}
