/*
 * A mutable holder for the developer overrides that SettingsService reads from and writes to the
 * dev settings file. Its setters return this, so calls can be chained. SettingsService changes it
 * only through updateDevSettings, which rewrites the file after each change.
 */
package com.raldefen.realfire.internal.settings.model;

import com.raldefen.common.core.network.Environment;

public class DevSettings {
    /**
     * These three Boolean fields use null to mean "use the default". SettingsService supplies a
     * default of true for the two stats flags and false for ignoreDialogSettings, and it stores
     * only the values that differ from those defaults.
     */
    private Boolean usageStatsEnabled;
    private Boolean errorStatsEnabled;
    private Boolean ignoreDialogSettings;
    /**
     * When this is null, SettingsService.resolveEnvironment falls back to prd unless the
     * realfire.env system property is set.
     */
    private Environment environment;
    private String updateErrorSimulationCode;
    private String dataloaderPath;
    /**
     * Resolved the same way as environment, through the realfire.licEnv system property.
     */
    private Environment licEnvironment;
    private String productEdition;

    public Boolean getUsageStatsEnabled() {
        return usageStatsEnabled;
    }

    public DevSettings setUsageStatsEnabled(Boolean usageStatsEnabled) {
        this.usageStatsEnabled = usageStatsEnabled;
        return this;
    }

    public Boolean getErrorStatsEnabled() {
        return errorStatsEnabled;
    }

    public DevSettings setErrorStatsEnabled(Boolean errorStatsEnabled) {
        this.errorStatsEnabled = errorStatsEnabled;
        return this;
    }

    public Boolean getIgnoreDialogSettings() {
        return ignoreDialogSettings;
    }

    public DevSettings setIgnoreDialogSettings(Boolean ignoreDialogSettings) {
        this.ignoreDialogSettings = ignoreDialogSettings;
        return this;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public DevSettings setEnvironment(Environment environment) {
        this.environment = environment;
        return this;
    }

    public String getUpdateErrorSimulationCode() {
        return updateErrorSimulationCode;
    }

    public DevSettings setUpdateErrorSimulationCode(String updateErrorSimulationCode) {
        this.updateErrorSimulationCode = updateErrorSimulationCode;
        return this;
    }

    public String getDataloaderPath() {
        return dataloaderPath;
    }

    public DevSettings setDataloaderPath(String dataloaderPath) {
        this.dataloaderPath = dataloaderPath;
        return this;
    }

    public Environment getLicEnvironment() {
        return licEnvironment;
    }

    public DevSettings setLicEnvironment(Environment licEnvironment) {
        this.licEnvironment = licEnvironment;
        return this;
    }

    public String getProductEdition() {
        return productEdition;
    }

    public DevSettings setProductEdition(String productEdition) {
        this.productEdition = productEdition;
        return this;
    }
}
