/*
 * Mutable settings passed to the editor and its menu; every setter returns this, so calls can be
 * chained. Defaults are a comma separator, a double quote as both quote and escape character, an
 * empty string for empty values and -1 for the selected row and column.
 */
package com.raldefen.realfire.internal.editor.csveditor2;

import java.util.function.Consumer;

public class CsvOptions {

    private String separator = ",";
    private String quoteChar = "\"";
    private String escapeChar = "\"";
    private String emptyValue = "";
    private int selectedRow = -1;
    private int selectedColumn = -1;
    private boolean readOnly;

    /**
     * May stay null; CsvEditor substitutes no-op listeners when they are missing.
     */
    private Consumer<Boolean> changeListener;
    private Runnable completionListener;

    public boolean isReadOnly() {
        return readOnly;
    }

    public CsvOptions setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public Consumer<Boolean> getChangeListener() {
        return changeListener;
    }

    public CsvOptions setChangeListener(Consumer<Boolean> changeListener) {
        this.changeListener = changeListener;
        return this;
    }

    public Runnable getCompletionListener() {
        return completionListener;
    }

    public CsvOptions setCompletionListener(Runnable completionListener) {
        this.completionListener = completionListener;
        return this;
    }

}
