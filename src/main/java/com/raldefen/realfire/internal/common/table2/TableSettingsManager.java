/*
 * Keeps per-table settings in one lazily loaded PropertiesCache, which is read from the
 * workspace's datatable grid settings JSON file. Each table's Properties are stored under its
 * config name and the fixed key "default". Reads go through getSettingsManager, which loads the
 * file on first use. setTableSettings updates the cache and then rewrites the whole file.
 */
package com.raldefen.realfire.internal.common.table2;

import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TableSettingsManager {
    /**
     * Logs under the datatable settings manager's logger name, not this class's name.
     */
    private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.common.datatable.DatatableSettingsManager");

    public static final TableSettingsManager INSTANCE = new TableSettingsManager();

    private WorkspaceManager store = WorkspaceManager.instance;
    /**
     * Stays null until the first read or write. After that, the same cache is kept and the file is
     * not read again.
     */
    private PropertiesCache settingsManager = null;

    private TableSettingsManager() {
    }

    public <T> Properties getTableSettings(DatatableConfig<T> definition) {
        // Any exception while loading is logged at warn level and turned into a null result, so
        // callers must handle null.
        try {
            return loadSettings(definition.getName(), "default");
        } catch (Exception e) {
            log.warn("Exception while applying table settings " + e);
            return null;
        }
    }

    private Properties loadSettings(String tableName, String key) {
        return getSettingsManager().getProperties(tableName, key);
    }

    private PropertiesCache getSettingsManager() {
        if(settingsManager == null) {
            settingsManager = store.readJsonOrNew(store.getDatatableGridSettingsFile(), PropertiesCache.class);
        }
        return settingsManager;
    }

    private void saveSettings() {
        // Writes the whole cache, not only the changed table. It needs settingsManager to be
        // loaded first, which setTableSettings does before calling this.
        store.writeJson(store.getDatatableGridSettingsFile(), settingsManager);
    }

    public void setTableSettings(DatatableConfig<?> definition, Properties config) {
        // Replaces the table's "default" entry in memory before it is saved.
        getSettingsManager().putProperties(definition.getName(), "default", config);
        saveSettings();
    }
}
