/*
 * Holds the general application settings, which SettingsService reads from and writes to the app
 * settings file as JSON. It stores contact details, version-check dates, license reminder flags
 * and a key-value map. The password fields remain only so that older files can be read: on startup
 * SettingsService copies them into the security settings and then sets them to null here before
 * saving. Some setters return this for chaining, while others return void.
 */
package com.raldefen.realfire.internal.settings.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;

import java.util.Date;
import java.util.Map;

@SuppressWarnings("Duplicates")
public class Settings implements JsonSerializable {
    /**
     * Read and written only through getString and setString, separately from the typed fields
     * below.
     */
    private Map<String, String> settings = Dtils.newMapIgnoreCase();

    /**
     * Nulled by SettingsService right after being moved to the security settings, so a saved file
     * carries them only if it predates that move.
     */
    private String passwordSalt = null;
    private String samplePassword = null;
    /**
     * Overwritten with ProductInfo.versionString on every SettingsService save.
     */
    private String version = null;
    private String contactSupportFirstName = null;
    private String contactSupportLastName = null;
    private String contactSupportEmail = null;

    /**
     * Set to the current time by SettingsService.markProductQueryVersionChecked.
     */
    private Date lastProductQueryVersionCheckDate = null;
    private Date nextProductQueryVersionCheckDate;
    private Date lastProductDataloaderVersionCheckDate = null;
    private Date nextProductDataloaderVersionCheckDate;

    private String updateFile = null;

    /**
     * Primitive flags, so a new Settings starts with all of them false.
     */
    private boolean consolasFontInitialized;
    private boolean licenseReminder30DaysShown;
    private boolean licenseReminder15DaysShown;
    private boolean licenseReminder7DaysShown;
    private boolean licenseReminder1DaysShown;

    public Date getLastProductQueryVersionCheckDate() {
        return lastProductQueryVersionCheckDate;
    }

    public void setLastProductQueryVersionCheckDate(Date lastVersionCheckDate) {
        this.lastProductQueryVersionCheckDate = lastVersionCheckDate;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSamplePassword() {
        return samplePassword;
    }

    public void setSamplePassword(String samplePassword) {
        this.samplePassword = samplePassword;
    }

    public String getPasswordSalt() {
        return passwordSalt;
    }

    public void setPasswordSalt(String masterPasswordSalt) {
        this.passwordSalt = masterPasswordSalt;
    }

    public void setNextProductQueryVersionCheckDate(Date nextVersionCheckDate) {
        this.nextProductQueryVersionCheckDate = nextVersionCheckDate;
    }

    /**
     * A check is due when no next date is stored, or when the current time is strictly after it.
     * For example, if the next date is set one day ahead, this returns false until that moment has
     * passed.
     */
    public boolean isCheckRealfireVersion() {
        if (nextProductQueryVersionCheckDate == null) {
            return true;
        }
        return new Date().after(nextProductQueryVersionCheckDate);
    }

    /**
     * Returns true regardless of the stored dataloader check dates.
     */
    public boolean isCheckDataloaderVersion() {
        return true;
    }

    public String getUpdateFile() {
        return updateFile;
    }

    public Settings setUpdateFile(String upgradeFile) {
        this.updateFile = upgradeFile;
        return this;
    }

    public Date getLastProductDataloaderVersionCheckDate() {
        return lastProductDataloaderVersionCheckDate;
    }

    public Settings setLastProductDataloaderVersionCheckDate(Date lastProductDataloaderVersionCheckDate) {
        this.lastProductDataloaderVersionCheckDate = lastProductDataloaderVersionCheckDate;
        return this;
    }

    public Date getNextProductDataloaderVersionCheckDate() {
        return nextProductDataloaderVersionCheckDate;
    }

    public Settings setNextProductDataloaderVersionCheckDate(Date nextProductDataloaderVersionCheckDate) {
        this.nextProductDataloaderVersionCheckDate = nextProductDataloaderVersionCheckDate;
        return this;
    }

    /**
     * Reads the same field as getContactSupportFirstName, which
     * SettingsService.setContactFirstName writes.
     */
    public String getContactFirstName() {
        return getContactSupportFirstName();
    }

    public String getContactSupportEmail() {
        return contactSupportEmail;
    }

    public Settings setContactSupportEmail(String contactSupportEmail) {
        this.contactSupportEmail = contactSupportEmail;
        return this;
    }

    public boolean isConsolasFontInitialized() {
        return consolasFontInitialized;
    }

    public Settings setConsolasFontInitialized(boolean consolasInitializedInThisSession) {
        this.consolasFontInitialized = consolasInitializedInThisSession;
        return this;
    }


    public String getContactSupportFirstName() {
        return contactSupportFirstName;
    }

    public Settings setContactSupportFirstName(String contactSupportFirstName) {
        this.contactSupportFirstName = contactSupportFirstName;
        return this;
    }

    public String getContactSupportLastName() {
        return contactSupportLastName;
    }

    public Settings setContactSupportLastName(String contactSupportLastName) {
        this.contactSupportLastName = contactSupportLastName;
        return this;
    }

    public boolean isLicenseReminder30DaysShown() {
        return licenseReminder30DaysShown;
    }

    public Settings setLicenseReminder30DaysShown(boolean licenseReminder30DaysShown) {
        this.licenseReminder30DaysShown = licenseReminder30DaysShown;
        return this;
    }

    public boolean isLicenseReminder15DaysShown() {
        return licenseReminder15DaysShown;
    }

    public Settings setLicenseReminder15DaysShown(boolean licenseReminder15DaysShown) {
        this.licenseReminder15DaysShown = licenseReminder15DaysShown;
        return this;
    }

    public boolean isLicenseReminder7DaysShown() {
        return licenseReminder7DaysShown;
    }

    public Settings setLicenseReminder7DaysShown(boolean licenseReminder7DaysShown) {
        this.licenseReminder7DaysShown = licenseReminder7DaysShown;
        return this;
    }

    public boolean isLicenseReminder1DaysShown() {
        return licenseReminder1DaysShown;
    }

    public Settings setLicenseReminder1DaysShown(boolean licenseReminder1DaysShown) {
        this.licenseReminder1DaysShown = licenseReminder1DaysShown;
        return this;
    }

    /**
     * Keys go into the map created by Dtils.newMapIgnoreCase, and a later put with the same key
     * replaces the earlier value.
     */
    public Settings setString(String key, String value) {
        settings.put(key, value);
        return this;
    }

    public String getString(String key) {
        return settings.get(key);
    }

}
