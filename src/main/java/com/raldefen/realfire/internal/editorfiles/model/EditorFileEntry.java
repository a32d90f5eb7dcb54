/*
 * Holds a listed editor file's name, type, time and File, and tells its kind from the extension of
 * its name.
 */
package com.raldefen.realfire.internal.editorfiles.model;

import java.io.File;
import java.time.ZonedDateTime;

/**
 * One editor file of the workspace (.apex, .sfsql or .sql) as listed in the editor files view.
 */
public class EditorFileEntry {

	private String name;
	private String type;
	private ZonedDateTime lastModifiedAt;
	private File file;

	public String getName() {
		return name;
	}

	public EditorFileEntry setName(String name) {
		this.name = name;
		return this;
	}

	/** Apex, Query or Metadata DB. */
	public String getType() {
		return type;
	}

	public EditorFileEntry setType(String type) {
		this.type = type;
		return this;
	}

	public ZonedDateTime getLastModifiedAt() {
		return lastModifiedAt;
	}

	public EditorFileEntry setLastModifiedAt(ZonedDateTime lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
		return this;
	}

	public File getFile() {
		return file;
	}

	public EditorFileEntry setFile(File file) {
		this.file = file;
		return this;
	}

	public boolean isApex() {
		return hasExtension(".apex");
	}

	public boolean isSfsql() {
		return hasExtension(".sfsql");
	}

	public boolean isSql() {
		return hasExtension(".sql");
	}

	private boolean hasExtension(String extension) {
		// The test ignores case and uses the name, not the File, so Report.SQL counts as SQL.
		// query.sfsql does not count as SQL, because an f rather than a dot comes before sql. A
		// null name makes every test false.
		return name != null && name.toLowerCase().endsWith(extension);
	}
}
