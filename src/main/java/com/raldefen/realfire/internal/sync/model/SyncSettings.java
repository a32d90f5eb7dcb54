/*
 * Plain mutable bean for the settings backup. Every setter returns the same instance, so the
 * values can be set in one chained expression such as new
 * SyncSettings().setSyncKey(k).setMachineName(m).setAutoBackupEnabled(true).
 */
package com.raldefen.realfire.internal.sync.model;

import java.util.Date;

/**
 * Settings of the settings backup: the sync key that identifies the backups of one user, the name of this machine and whether a backup is made every day.
 */
public class SyncSettings {
    private String syncKey;
    private String machineName;
    private boolean autoBackupEnabled;
    /**
     * Time of the last backup. It stays null until setLastBackupAt is called, because no default
     * is assigned.
     */
    private Date lastBackupAt;

    public String getSyncKey() {
        return syncKey;
    }

    public SyncSettings setSyncKey(String syncKey) {
        this.syncKey = syncKey;
        return this;
    }

    public String getMachineName() {
        return machineName;
    }

    public SyncSettings setMachineName(String machineName) {
        this.machineName = machineName;
        return this;
    }

    public boolean isAutoBackupEnabled() {
        return autoBackupEnabled;
    }

    public SyncSettings setAutoBackupEnabled(boolean autoBackupEnabled) {
        this.autoBackupEnabled = autoBackupEnabled;
        return this;
    }

    public Date getLastBackupAt() {
        return lastBackupAt;
    }

    public SyncSettings setLastBackupAt(Date lastBackupAt) {
        this.lastBackupAt = lastBackupAt;
        return this;
    }
}
