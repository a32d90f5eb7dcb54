/*
 * Holds one log level for each log category and is serializable through JsonSerializable. The
 * no-argument constructor seeds a fixed set of defaults. The map constructor adopts the caller's
 * map and then runs initMissing, which gives INFO to every category the map lacks. get also hands
 * INFO to Dtils.firstNotNull as the fallback, for a category that has no level in the map.
 */
package com.raldefen.realfire.ui.editor.apexeditor.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.debuglogs.model.LogCategory;
import com.raldefen.realfire.internal.debuglogs.model.LogLevel;

import java.util.HashMap;
import java.util.Map;

public class DebugLogLevels implements JsonSerializable {
    private Map<LogCategory, LogLevel> logLevels = new HashMap<>();

    public DebugLogLevels() {
        logLevels.put(LogCategory.APEX_CODE, LogLevel.DEBUG);
        logLevels.put(LogCategory.APEX_PROFILING, LogLevel.INFO);
        logLevels.put(LogCategory.CALLOUT, LogLevel.INFO);
        logLevels.put(LogCategory.DB, LogLevel.INFO);
        logLevels.put(LogCategory.SYSTEM, LogLevel.ERROR);
        logLevels.put(LogCategory.VALIDATION, LogLevel.INFO);
        logLevels.put(LogCategory.VISUALFORCE, LogLevel.INFO);
        logLevels.put(LogCategory.WORKFLOW, LogLevel.INFO);
        logLevels.put(LogCategory.WAVE, LogLevel.INFO);
    }

    public DebugLogLevels(Map<LogCategory, LogLevel> logLevels) {
        // The map is stored as given, and initMissing then writes into it, so the caller's map
        // gains the added entries and must be mutable.
        this.logLevels = logLevels;
        initMissing();
    }

    public Map<LogCategory, LogLevel> getLogLevels() {
        return logLevels;
    }

    public DebugLogLevels setLogLevels(Map<LogCategory, LogLevel> logLevels) {
        // Unlike the map constructor, this setter does not call initMissing, so a partial map
        // stays partial and get relies on its INFO fallback.
        this.logLevels = logLevels;
        return this;
    }

    public void initMissing() {
        for (LogCategory category : LogCategory.values()) {
            // The check is containsKey, not a null check, so a category that is mapped to null
            // keeps null here.
            if (!logLevels.containsKey(category)) {
                logLevels.put(category, LogLevel.INFO);
            }
        }
    }

    public LogLevel get(LogCategory cat) {
        return (LogLevel) Dtils.firstNotNull(logLevels.get(cat), LogLevel.INFO);
    }

    public void put(LogCategory category, LogLevel logLevel) {
        logLevels.put(category, logLevel);
    }
}
