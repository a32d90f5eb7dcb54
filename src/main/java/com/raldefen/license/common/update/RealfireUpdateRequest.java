/*
 * Gathers what an update run needs into one object: where the application lives, the installation
 * and licence key, the version being replaced and the one to install, and the update file and
 * type. It also holds the addresses for scripts and for error uploads, and the network settings.
 * Every setter stores the value it is given and returns this, so the request is built in one
 * chained expression. The class checks nothing and leaves every field null until it is set.
 */
package com.raldefen.license.common.update;

import com.raldefen.common.core.network.NetworkConfig;

/**
 * Instructions written for the external updater process: what to install where.
 */
public class RealfireUpdateRequest {
    private String appPath;
    private String installationId;
    private String licenseKey;
    /**
     * currentVersion and newVersion are both plain text; nothing here compares them or requires
     * that they differ.
     */
    private String currentVersion;
    private String newVersion;
    /**
     * Held as a string, not as a File; the class does not check that the file exists.
     */
    private String updateFile;
    private String updateType;
    private String scriptsDownloadUrl;
    private String errorUploadUrl;
    private String errorSimulationCode;
    /**
     * The setter stores the reference it is given, so changes made later to that same
     * NetworkConfig object are seen through this request too.
     */
    private NetworkConfig networkConfig;

    public String getAppPath() {
        return appPath;
    }

    public RealfireUpdateRequest setAppPath(String appPath) {
        this.appPath = appPath;
        return this;
    }

    public String getInstallationId() {
        return installationId;
    }

    public RealfireUpdateRequest setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public RealfireUpdateRequest setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public RealfireUpdateRequest setCurrentVersion(String currentVersion) {
        this.currentVersion = currentVersion;
        return this;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public RealfireUpdateRequest setNewVersion(String newVersion) {
        this.newVersion = newVersion;
        return this;
    }

    public String getUpdateFile() {
        return updateFile;
    }

    public RealfireUpdateRequest setUpdateFile(String updateFile) {
        this.updateFile = updateFile;
        return this;
    }

    public String getUpdateType() {
        return updateType;
    }

    public RealfireUpdateRequest setUpdateType(String updateType) {
        this.updateType = updateType;
        return this;
    }

    public String getScriptsDownloadUrl() {
        return scriptsDownloadUrl;
    }

    public RealfireUpdateRequest setScriptsDownloadUrl(String scriptsDownloadUrl) {
        this.scriptsDownloadUrl = scriptsDownloadUrl;
        return this;
    }

    public String getErrorUploadUrl() {
        return errorUploadUrl;
    }

    public RealfireUpdateRequest setErrorUploadUrl(String errorUploadUrl) {
        this.errorUploadUrl = errorUploadUrl;
        return this;
    }

    public String getErrorSimulationCode() {
        return errorSimulationCode;
    }

    public RealfireUpdateRequest setErrorSimulationCode(String errorSimulationCode) {
        this.errorSimulationCode = errorSimulationCode;
        return this;
    }

    public NetworkConfig getNetworkConfig() {
        return networkConfig;
    }

    public RealfireUpdateRequest setNetworkConfig(NetworkConfig networkConfig) {
        this.networkConfig = networkConfig;
        return this;
    }
}
