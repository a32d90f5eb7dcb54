/*
 * Holds a folder and a file name with chaining setters; toString returns only the name, so string
 * conversion shows the file name without its folder.
 */
package com.raldefen.common.sfdc.model;

/**
 * A field value that is the content of a local file (e.g. the Body of an Attachment to upload):
 * the file's folder and name.
 */
public class FileContent {
	private String folder;
	private String name;

	public String getFolder() {
		return folder;
	}

	public FileContent setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	public String getName() {
		return name;
	}

	public FileContent setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String toString() {
		return name;
	}
}
