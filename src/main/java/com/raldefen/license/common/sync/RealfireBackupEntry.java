/*
 * Holds one settings backup record as plain text fields, each with a getter and a setter. Every
 * setter returns the same instance, so a caller can fill a whole entry in one chained expression.
 * Nothing is checked or converted, and any field that is never set stays null.
 */
package com.raldefen.license.common.sync;

/**
 * A settings backup kept on the licence server under a sync key; content (the zipped backup, Base64) is sent on create and returned by get only.
 */
public class RealfireBackupEntry {
    private String id;
    private String syncKey;
    private String installationId;
    private String licenseKey;
    private String name;
    private String version;
    private String machineName;
    /**
     * Kept as text rather than a date type; the class neither parses nor checks it, so its format
     * is whatever the sender put in.
     */
    private String createdAt;
    /**
     * Every field starts null, so an entry built without content returns null from getContent
     * rather than an empty string.
     */
    private String content;

    public String getId() {
        return id;
    }

    public RealfireBackupEntry setId(String id) {
        this.id = id;
        return this;
    }

    public String getSyncKey() {
        return syncKey;
    }

    public RealfireBackupEntry setSyncKey(String syncKey) {
        this.syncKey = syncKey;
        return this;
    }

    public String getInstallationId() {
        return installationId;
    }

    public RealfireBackupEntry setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public RealfireBackupEntry setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public String getName() {
        return name;
    }

    public RealfireBackupEntry setName(String name) {
        this.name = name;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public RealfireBackupEntry setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getMachineName() {
        return machineName;
    }

    public RealfireBackupEntry setMachineName(String machineName) {
        this.machineName = machineName;
        return this;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public RealfireBackupEntry setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getContent() {
        return content;
    }

    public RealfireBackupEntry setContent(String content) {
        this.content = content;
        return this;
    }
}
