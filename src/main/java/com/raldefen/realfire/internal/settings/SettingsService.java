/*
 * Loads, migrates and saves the application's settings, held as three JSON-backed objects kept in
 * memory by a single shared instance. General settings come from the app settings file, or else
 * the legacy settings file, or else a new object. Developer and security settings each have their
 * own file. On construction, password data is moved from the general settings into the security
 * settings, both files are rewritten, and the legacy file is deleted. After that, each setter
 * changes the in-memory object and then rewrites the file for that group straight away.
 */
package com.raldefen.realfire.internal.settings;

import com.raldefen.common.core.network.Environment;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.dialogs.Version2;
import com.raldefen.realfire.internal.settings.model.DevSettings;
import com.raldefen.realfire.internal.settings.model.SecuritySettings;
import com.raldefen.realfire.internal.settings.model.Settings;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.Date;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.raldefen.common.core.utils.Dtils.firstNotBlank;
import static com.raldefen.common.core.utils.Dtils.firstNotNull;
import static com.raldefen.common.core.utils.Dtils.isNotBlank;
import static com.raldefen.common.core.utils.Dtils.runQuietly;

public class SettingsService {
    private static final Logger LOG = LoggerFactory.getLogger(SettingsService.class);

    /**
     * The constructor is private, so this is the only instance, and creating it at class load
     * already reads and writes settings files.
     */
    public static final SettingsService INSTANCE = new SettingsService();

    /**
     * Field initializers run before the constructor body, so workspace is ready when the
     * constructor first uses it.
     */
    private WorkspaceManager workspace = WorkspaceManager.instance;
    private Settings generalSettings;
    private DevSettings devSettings;
    private SecuritySettings securitySettings;
    /**
     * Stays 0.0.0 unless a stored version string is read in the constructor.
     */
    private Version2 version = new Version2(0, 0, 0);

    private SettingsService() {
        // The candidates are passed in order of preference: the app settings file, then the legacy
        // settings file, then an empty Settings.
        generalSettings = firstNotNull(workspace.readJsonOrFallback(workspace.getAppSettingsFile(), Settings.class, false),
                workspace.readJsonOrNew(workspace.getSettingsFile(), Settings.class), new Settings());

        // If there is no stored version, or the block does not complete, version keeps its 0.0.0
        // initial value.
        runQuietly(() -> {
            if (isNotBlank(generalSettings.getVersion())) {
                version = new Version2(generalSettings.getVersion());
            }
        });

        devSettings = firstNotNull(workspace.readJsonOrNew(workspace.getDevSettingsFile(), DevSettings.class),
                new DevSettings());

        securitySettings = firstNotNull(workspace.readJsonOrNew(workspace.getSecuritySettingsFile(), SecuritySettings.class),
                new SecuritySettings());

        // Move password data out of the general settings into the security settings
        securitySettings.setPasswordSalt(firstNotBlank(securitySettings.getPasswordSalt(), generalSettings.getPasswordSalt()));
        // The security settings value is passed first, so a value migrated on an earlier run is
        // kept over anything still in the general settings.
        securitySettings.setSamplePassword(firstNotBlank(securitySettings.getSamplePassword(), generalSettings.getSamplePassword()));

        // These are cleared only after both values were copied above; clearing first would lose
        // them.
        generalSettings.setPasswordSalt(null);
        generalSettings.setSamplePassword(null);

        // A null updater is allowed here and just writes the security settings, including the
        // values just migrated, to their file.
        updateSecuritySettings(null);
        saveSettings();
        // The legacy file is removed only after its data has been merged and written to the app
        // settings file.
        workspace.deleteFileSilently(workspace.getSettingsFile());
    }

    public void markProductQueryVersionChecked() {
        generalSettings.setLastProductQueryVersionCheckDate(new Date());
        saveSettings();
    }

    /**
     * Every save overwrites the stored version with ProductInfo.versionString, so the next start
     * reads the version of the run that last saved.
     */
    public void saveSettings() {
        generalSettings.setVersion(ProductInfo.versionString);
        workspace.writeJson(workspace.getAppSettingsFile(), generalSettings);
    }

    /**
     * Unlike updateSecuritySettings, this has no null check, so callers must pass an updater.
     */
    private void updateDevSettings(Consumer<DevSettings> updater) {
        updater.accept(devSettings);
        workspace.writeJson(workspace.getDevSettingsFile(), devSettings);
    }

    private void updateSecuritySettings(Consumer<SecuritySettings> updater) {
        if (updater != null) {
            updater.accept(securitySettings);
        }
        workspace.writeJson(workspace.getSecuritySettingsFile(), securitySettings);
    }

    public void setPasswordSalt(String passwordSalt) {
        updateSecuritySettings(s -> s.setPasswordSalt(passwordSalt));
    }

    public void setSamplePassword(String value) {
        updateSecuritySettings(s -> s.setSamplePassword(value));
    }

    public String getPasswordSalt() {
        return securitySettings.getPasswordSalt();
    }

    public String getSamplePassword() {
        return securitySettings.getSamplePassword();
    }

    public void setNextProductQueryVersionCheckDate(Date nextVersionCheckDate) {
        generalSettings.setNextProductQueryVersionCheckDate(nextVersionCheckDate);
        saveSettings();
    }

    public void setNextProductDataloaderVersionCheckDate(Date nextVersionCheckDate) {
        generalSettings.setNextProductDataloaderVersionCheckDate(nextVersionCheckDate);
        saveSettings();
    }

    public boolean isCheckRealfireVersion() {
        return generalSettings.isCheckRealfireVersion();
    }

    public boolean isCheckDataloaderVersion() {
        return generalSettings.isCheckDataloaderVersion();
    }


    /**
     * Does the same as saveSettings, including the version stamp.
     */
    public void persist() {
        saveSettings();
    }

    public void setContactFirstName(String firstName) {
        generalSettings.setContactSupportFirstName(firstName);
        saveSettings();
    }

    /**
     * Settings.getContactFirstName reads the same contactSupportFirstName field that
     * setContactFirstName writes.
     */
    public String getContactFirstName() {
        return generalSettings.getContactFirstName();
    }

    public void setContactLastName(String lastName) {
        generalSettings.setContactSupportLastName(lastName);
        saveSettings();
    }

    public String getContactLastName() {
        return generalSettings.getContactSupportLastName();
    }

    public void setContactSupportEmail(String email) {
        generalSettings.setContactSupportEmail(email);
        saveSettings();
    }

    public Environment getEnvironment() {
        return devSettings.getEnvironment();
    }

    public void setEnvironment(Environment environment) {
        updateDevSettings(s -> s.setEnvironment(environment));
    }

    public Environment getLicEnvironment() {
        return devSettings.getLicEnvironment();
    }

    public void setLicEnvironment(Environment environment) {
        updateDevSettings(s -> s.setLicEnvironment(environment));
    }

    public String getUpdateErrorSimulationCode() {
        return devSettings.getUpdateErrorSimulationCode();
    }

    public void setUpdateErrorSimulationCode(String errorSimulationCode) {
        updateDevSettings(s -> s.setUpdateErrorSimulationCode(errorSimulationCode));
    }

    /**
     * A realfire.env system property overrides the developer settings, and prd is used when
     * neither gives a value. For example, with no property and no stored environment, the result
     * is Environment.valueOf of prd's string.
     */
    public Environment resolveEnvironment() {
        return Environment.valueOf(firstNotBlank(
                System.getProperty("realfire.env"),
                firstNotNull(devSettings.getEnvironment(), Environment.prd).toString()));
    }

    /**
     * Resolved like resolveEnvironment, but from the realfire.licEnv property and the stored
     * license environment.
     */
    public Environment resolveLicEnvironment() {
        return Environment.valueOf(firstNotBlank(
                System.getProperty("realfire.licEnv"),
                firstNotNull(devSettings.getLicEnvironment(), Environment.prd).toString()));
    }

    public String getContactSupportEmail() {
        return generalSettings.getContactSupportEmail();
    }

    public boolean isConsolasFontInitialized() {
        return generalSettings.isConsolasFontInitialized();
    }

    /**
     * A null stored value reads as true, and the setter stores true as null, so the file holds
     * either false or nothing for this flag.
     */
    public boolean isUsageStatsEnabled() {
        return valueOrDefault(devSettings.getUsageStatsEnabled(), true);
    }

    // The default value is stored as null
    public void setUsageStatsEnabled(boolean usageCollectionEnabled) {
        // Passing true stores null, and passing false stores false.
        updateDevSettings(s -> s.setUsageStatsEnabled(usageCollectionEnabled ? null : usageCollectionEnabled));
    }

    public boolean isErrorStatsEnabled() {
        return valueOrDefault(devSettings.getErrorStatsEnabled(), true);
    }

    public void setIgnoreDialogSettings(boolean ignoreDialogSettings) {
        // This flag is stored the opposite way from the stats flags: false becomes null and true
        // is stored as true, to match the false default in isIgnoreDialogSettings.
        updateDevSettings(s -> s.setIgnoreDialogSettings(!ignoreDialogSettings ? null : ignoreDialogSettings));
    }

    public boolean isIgnoreDialogSettings() {
        return valueOrDefault(devSettings.getIgnoreDialogSettings(), false);
    }

    public void setErrorStatsEnabled(boolean errorStatsEnabled) {
        // As with usage stats, true is stored as null, which isErrorStatsEnabled reads back as its
        // default of true.
        updateDevSettings(s -> s.setErrorStatsEnabled(errorStatsEnabled ? null : errorStatsEnabled));
    }

    /**
     * Handles a null Boolean before unboxing, which would otherwise throw a NullPointerException.
     */
    private boolean valueOrDefault(Boolean value, boolean defaultValue) {
        return value == null ? defaultValue : value;
    }

    public void setConsolasFontInitialized(boolean consolasFontInitialized) {
        generalSettings.setConsolasFontInitialized(consolasFontInitialized);
        saveSettings();
    }

    public String getDataloaderPath() {
        return devSettings.getDataloaderPath();
    }

    public String getProductEdition() {
        return devSettings.getProductEdition();
    }

    public void setProductEdition(String edition) {
        updateDevSettings(s -> s.setProductEdition(edition));
    }

    public void setDataloaderPath(String dataloaderPath) {
        updateDevSettings(s -> s.setDataloaderPath(dataloaderPath));
    }

    public boolean isLicenseReminder30DaysShown() {
        return generalSettings.isLicenseReminder30DaysShown();
    }

    /**
     * Saved to disk at once, so the flag persists across restarts whatever the parameter name
     * says.
     */
    public void setLicenseReminder30DaysShown(boolean licenseReminderShownInThisSession) {
        generalSettings.setLicenseReminder30DaysShown(licenseReminderShownInThisSession);
        saveSettings();
    }

    public boolean isLicenseReminder15DaysShown() {
        return generalSettings.isLicenseReminder15DaysShown();
    }

    public void setLicenseReminder15DaysShown(boolean licenseReminderShownInThisSession) {
        generalSettings.setLicenseReminder15DaysShown(licenseReminderShownInThisSession);
        saveSettings();
    }

    public boolean isLicenseReminder7DaysShown() {
        return generalSettings.isLicenseReminder7DaysShown();
    }

    public void setLicenseReminder7DaysShown(boolean licenseReminderShownInThisSession) {
        generalSettings.setLicenseReminder7DaysShown(licenseReminderShownInThisSession);
        saveSettings();
    }

    public boolean isLicenseReminder1DaysShown() {
        return generalSettings.isLicenseReminder1DaysShown();
    }

    public void setLicenseReminder1DaysShown(boolean licenseReminderShownInThisSession) {
        generalSettings.setLicenseReminder1DaysShown(licenseReminderShownInThisSession);
        saveSettings();
    }

    /**
     * Returns the version that was stored before this run's first save, or 0.0.0 if there was
     * none. It does not return ProductInfo.versionString.
     */
    public Version2 getVersion() {
        return version;
    }
}
