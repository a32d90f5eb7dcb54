/*
 * Keeps a process-wide map from a normalized absolute file path to the editor type it was last
 * opened as. The map is read lazily from file_types.json in the workspace settings folder on first
 * use. It is written back only when a call actually changes it. Reads and changes all go through
 * the synchronized getTypes, so the first load happens once.
 */
package com.raldefen.realfire.ui.handler;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Remembers which local files were opened as debug logs or package manifests, so that they open
 * in the same editor again even when their names do not show the type. Kept in the settings
 * folder of the workspace.
 */
public class FileTypesService {
    /**
     * The single shared instance; the private constructor prevents others.
     */
    public static FileTypesService instance = new FileTypesService();

    private static final String DEBUG_LOG = "debugLog";
    private static final String PACKAGE_XML = "packageXml";

    /**
     * Null until the first getTypes call loads it.
     */
    private Map<String, String> types;

    private FileTypesService() {
    }

    public void setDebugLog(File file) {
        setType(file, DEBUG_LOG);
    }

    public void setPackageXml(File file) {
        setType(file, PACKAGE_XML);
    }

    public boolean isDebugLog(File file) {
        // A null file looks up the null key, which setType never stores, so the answer is false.
        return DEBUG_LOG.equals(getTypes().get(key(file)));
    }

    public boolean isPackageXml(File file) {
        return PACKAGE_XML.equals(getTypes().get(key(file)));
    }

    public synchronized void remove(File file) {
        // Saves only when an entry was actually removed.
        if (file != null && getTypes().remove(key(file)) != null) {
            save();
        }
    }

    private synchronized void setType(File file, String type) {
        if (file == null) {
            return;
        }
        // put returns the previous type, so the file is written only on a change. For example,
        // marking a debug log again as debugLog skips the write.
        if (!type.equals(getTypes().put(key(file), type))) {
            save();
        }
    }

    private String key(File file) {
        // Normalizing makes two spellings of one path share a single entry.
        return file == null ? null : Dtils.normalizeFilePath(file.getAbsolutePath());
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, String> getTypes() {
        if (types == null) {
            // A missing file gives null here, and an empty map is used instead.
            Map<String, String> stored = WorkspaceManager.instance.readJsonIfExists(getFileTypesFile(), HashMap.class);
            types = stored == null ? new HashMap<>() : stored;
        }
        return types;
    }

    private void save() {
        // Always called after getTypes, so types is already loaded.
        WorkspaceManager.instance.writeJson(getFileTypesFile(), types);
    }

    private String getFileTypesFile() {
        return WorkspaceManager.instance.getSettingsDir() + "/file_types.json";
    }
}
