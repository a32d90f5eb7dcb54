/*
 * Holds one cell's value along with flags for edits and for mismatches. setValue sets modified
 * only when the value changes. reset clears pending, modified and deleted but keeps the value and
 * mismatch, which only clearMismatch resets. Setters return this so that calls can be chained.
 */
package com.raldefen.realfire.internal.editor.csvdialogs;

import com.raldefen.common.core.utils.Dtils;

public class CellState {

    private boolean modified;
    private boolean pending;
    private boolean deleted;

    private boolean mismatch;
    private String value;

    public CellState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Examples: null to null, or "a" to "a", leave everything unchanged; null to "a", "a" to null
     * or "a" to "b" store the new value and set modified. modified is never cleared here.
     */
    public CellState setValue(String newValue) {
        // Both nulls - no modify
        if (value == null && newValue == null) {
            return this;
        }

        // One of them null, or different value?
        if ((value == null || newValue == null) || !value.equals(newValue)) {
            this.value = newValue;
            modified = true;
        }

        return this;
    }

    public boolean isModified() {
        return this.modified;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public boolean isPending() {
        return this.pending;
    }

    public CellState setPending(boolean pending) {
        this.pending = pending;
        return this;
    }

    public void reset() {
        this.pending = false;
        this.modified = false;
        this.deleted = false;
    }

    public void checkUpdated(String newValue) {
        // Sets mismatch when Dtils.isUpdated returns false for the current and the given value;
        // this method never clears the flag.
        if (!Dtils.isUpdated(getValue(), newValue)) {
            mismatch = true;
        }
    }

    public boolean isMismatch() {
        return mismatch;
    }

    public CellState clearMismatch() {
        this.mismatch = false;
        return this;
    }
}
