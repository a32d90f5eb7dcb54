package com.raldefen.realfire.internal.editor.csveditor2.model;

/**
 * A change to a CSV document (rows or columns added, copied, removed or renamed), applied through
 * CsvDocument.applyAction.
 */
public abstract class CsvAction {
}
