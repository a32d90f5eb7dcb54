/*
 * Request body for usage statistics: a header describing the installation, licence key, product,
 * Java runtime, operating system, locale and user, plus the entries it carries. Every field starts
 * null and each setter returns the request, so a request is filled by one chain of calls. No
 * setter checks or copies its argument, and setEntries keeps the caller's list.
 */
package com.raldefen.license.common.analytics;

import com.raldefen.common.core.network.Environment;
import java.util.List;

/**
 * A batch of usage statistics entries with the installation and runtime they come from.
 */
public class AnalyticsRequest {
    private Environment environment;
    /**
     * Spelled installaionId; the getter and setter share the spelling, so any property name
     * derived from them carries it too.
     */
    private String installaionId;
    private String licenseKey;
    private String product;
    private String productVersion;
    /**
     * javaHome, javaVendor and javaVersion are plain text; this class neither reads the runtime
     * nor checks their format.
     */
    private String javaHome;
    private String javaVendor;
    private String javaVersion;
    /**
     * osType, osArch and osVersion are plain text set by the caller, not read from the system
     * here.
     */
    private String osType;
    private String osArch;
    private String osVersion;
    private String locale;
    private String userAgent;
    private String userIp;
    /**
     * Stays null until setEntries is called; there is no empty default list.
     */
    private List<AnalyticsRequestEntry> entries;

    public Environment getEnvironment() {
        return environment;
    }

    public AnalyticsRequest setEnvironment(Environment environment) {
        this.environment = environment;
        return this;
    }

    public String getInstallaionId() {
        return installaionId;
    }

    public AnalyticsRequest setInstallaionId(String installaionId) {
        this.installaionId = installaionId;
        return this;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public AnalyticsRequest setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    public String getProduct() {
        return product;
    }

    public AnalyticsRequest setProduct(String product) {
        this.product = product;
        return this;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public AnalyticsRequest setProductVersion(String productVersion) {
        this.productVersion = productVersion;
        return this;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public AnalyticsRequest setJavaHome(String javaHome) {
        this.javaHome = javaHome;
        return this;
    }

    public String getJavaVendor() {
        return javaVendor;
    }

    public AnalyticsRequest setJavaVendor(String javaVendor) {
        this.javaVendor = javaVendor;
        return this;
    }

    public String getJavaVersion() {
        return javaVersion;
    }

    public AnalyticsRequest setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
        return this;
    }

    public String getOsType() {
        return osType;
    }

    public AnalyticsRequest setOsType(String osType) {
        this.osType = osType;
        return this;
    }

    public String getOsArch() {
        return osArch;
    }

    public AnalyticsRequest setOsArch(String osArch) {
        this.osArch = osArch;
        return this;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public AnalyticsRequest setOsVersion(String osVersion) {
        this.osVersion = osVersion;
        return this;
    }

    public String getLocale() {
        return locale;
    }

    public AnalyticsRequest setLocale(String locale) {
        this.locale = locale;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public AnalyticsRequest setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public String getUserIp() {
        return userIp;
    }

    public AnalyticsRequest setUserIp(String userIp) {
        this.userIp = userIp;
        return this;
    }

    public List<AnalyticsRequestEntry> getEntries() {
        return entries;
    }

    /**
     * The given list is kept, not copied, so entries added to it afterwards become part of the
     * request.
     */
    public AnalyticsRequest setEntries(List<AnalyticsRequestEntry> entries) {
        this.entries = entries;
        return this;
    }
}
