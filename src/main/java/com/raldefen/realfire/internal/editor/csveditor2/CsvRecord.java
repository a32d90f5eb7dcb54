/*
 * One CSV row held as a case-insensitive map from field name to value, with a random row id, a
 * snapshot of original values for change tracking and per-field search flags. setValue records
 * each key's value before its first change, isUpdated compares that snapshot with the current
 * value, and reset makes the current values the new baseline.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.SearchQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CsvRecord implements Comparable {

    /**
     * Taken from a random generator, so it identifies the object rather than its position in the
     * file.
     */
    private long rowId = RandomGenerator.INSTANCE.randomLong();
    private boolean dirty;
    private boolean modified;
    private boolean deleted;

    private List<String> pendingKeys = new ArrayList<String>();
    private Map<String, Object> values = Dtils.newMapIgnoreCase();

    /**
     * Holds each key's value from before its first change since the last reset. A key that had no
     * value before its first set gets no entry, so isUpdated is false for it.
     */
    private Map<String, Object> originalValues = Dtils.newMapIgnoreCase();
    /**
     * Keys whose values matched the last search query.
     */
    private Map<String, Object> flagged = Dtils.newMapIgnoreCase();

    public CsvRecord() {
        this(null);
    }

    public CsvRecord(Map<String, Object> values) {
        this.values.putAll(Dtils.initMap(values));
    }


    public long getRowId() {
        return rowId;
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public int compareRow(CsvRecord o) {
        return 0;
    }

    /**
     * Also drops the original, so a removed field no longer counts as updated.
     */
    public CsvRecord removeValue(String key) {
        setValue(key, (Object) null);
        originalValues.remove(key);
        return this;
    }

    /**
     * Example: with {a=1}, setValue("a", 2) saves 1 as the original, and setValue("a", 3) keeps 1,
     * so isUpdated("a") compares 1 with 3. A null value removes the key.
     */
    public CsvRecord setValue(String key, Object value) {
        if (!originalValues.containsKey(key)) {
            if (values.containsKey(key)) {
                originalValues.put(key, values.get(key));
            }
        }

        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }

        return this;
    }

    public boolean isDirty() {
        return dirty;
    }

    public CsvRecord setDirty(boolean dirty) {
        this.dirty = dirty;
        return this;
    }

    public boolean isModified() {
        return modified;
    }

    public boolean isUpdated(String key) {
        if (!originalValues.containsKey(key)) {
            return false;
        }

        return Dtils.isUpdated(originalValues.get(key), values.get(key));
    }

    public Map<String, String> getStringValues() {
        Map<String, String> res = Dtils.newMapIgnoreCase();
        for (String key : values.keySet()) {
            res.put(key, TypeUtils.toString(values.get(key)));
        }
        return res;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void clearFlags() {
        deleted = false;
        flagged.clear();
    }

    /**
     * Clears the previous flags, flags each field whose value as a string matches the query, and
     * returns true if any field matched.
     */
    public boolean flagMatching(SearchQuery query) {
        flagged.clear();
        values.forEach((key, value) -> {
            if (query.matches(TypeUtils.toString(value))) {
                flagged.put(key, true);
            }
        });
        return !flagged.isEmpty();
    }

    public boolean isFlagged(String key) {
        return flagged.containsKey(key);
    }

    /**
     * A read-only view, so callers must change values through setValue.
     */
    public Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    public CsvRecord setValues(Map<String, Object> values) {
        this.values.clear();
        this.values.putAll(values);
        return this;
    }

    /**
     * Moves both the value and its original, so change tracking follows the new name.
     */
    public void renameKey(String oldKey, String newKey) {
        if (values.containsKey(oldKey)) {
            values.put(newKey, values.remove(oldKey));
        }

        if (originalValues.containsKey(oldKey)) {
            originalValues.put(newKey, originalValues.remove(oldKey));
        }
    }

    public void renameKeys(List<String> oldKeys, List<String> newKeys) {
        for (int i = 0; i < oldKeys.size(); ++i) {
            String oldKey = oldKeys.get(i);
            String newKey = newKeys.get(i);
            if (values.containsKey(oldKey)) {
                values.put(newKey, values.get(oldKey));
            }
        }
    }

    public void removeKeys(List<String> keys) {
        for (String key : keys) {
            removeValue(key);
        }
    }

    /**
     * Makes the current values the baseline; search flags and the deleted flag are left alone.
     */
    public void reset() {
        this.dirty = false;
        this.modified = false;
        this.originalValues.clear();
    }

    @Override
    public int compareTo(Object o) {
        return compareRow((CsvRecord) o);
    }
}
