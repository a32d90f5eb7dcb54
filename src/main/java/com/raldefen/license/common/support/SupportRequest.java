/*
 * Support request with the sender's identity, a subject and body, and attachments carried as text:
 * three logs, a workspace file tree and a screenshot. All fields start null and each setter stores
 * its argument unchanged and returns the request, so an attachment that is never set stays null.
 */
package com.raldefen.license.common.support;

/**
 * A support request sent to the licence server, optionally with compressed logs, workspace tree and a screenshot.
 */
public class SupportRequest {
    private String installationId;
    private String licenseKey;
    private String firstName;
    private String lastName;
    private String email;
    private String subject;
    private String body;
    /**
     * A String here, unlike the Environment type used by AnalyticsRequest.
     */
    private String environment;
    private String version;
    /**
     * Each log has its own field, so a request can carry any subset of them; nothing here limits
     * their length.
     */
    private String eclipseLog;
    private String realfireLog;
    private String realforceLog;
    private String workspaceFilesTree;
    /**
     * Held as a String, so the image data has to arrive already encoded as text.
     */
    private String screenshot;

    public String getInstallationId() {
        return installationId;
    }

    public SupportRequest setInstallationId(String installationId) {
        this.installationId = installationId;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public SupportRequest setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public String getFirstName() {
        return firstName;
    }

    public SupportRequest setFirstName(String firstName) {
        this.firstName = firstName;
        return this;
    }

    public String getLastName() {
        return lastName;
    }

    public SupportRequest setLastName(String lastName) {
        this.lastName = lastName;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public SupportRequest setEmail(String email) {
        this.email = email;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public SupportRequest setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getBody() {
        return body;
    }

    public SupportRequest setBody(String body) {
        this.body = body;
        return this;
    }

    public String getEnvironment() {
        return environment;
    }

    public SupportRequest setEnvironment(String environment) {
        this.environment = environment;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public SupportRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getEclipseLog() {
        return eclipseLog;
    }

    public SupportRequest setEclipseLog(String eclipseLog) {
        this.eclipseLog = eclipseLog;
        return this;
    }

    public String getRealfireLog() {
        return realfireLog;
    }

    public SupportRequest setRealfireLog(String realfireLog) {
        this.realfireLog = realfireLog;
        return this;
    }

    public String getRealforceLog() {
        return realforceLog;
    }

    public SupportRequest setRealforceLog(String realforceLog) {
        this.realforceLog = realforceLog;
        return this;
    }

    public String getWorkspaceFilesTree() {
        return workspaceFilesTree;
    }

    public SupportRequest setWorkspaceFilesTree(String workspaceFilesTree) {
        this.workspaceFilesTree = workspaceFilesTree;
        return this;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public SupportRequest setScreenshot(String screenshot) {
        this.screenshot = screenshot;
        return this;
    }
}
