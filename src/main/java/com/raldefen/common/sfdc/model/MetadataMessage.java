/*
 * Holds the operation, file name and message text with getters only, so values come from the
 * three-argument constructor; the empty constructor leaves all three null.
 */
package com.raldefen.common.sfdc.model;

/**
 * A message of a metadata operation about one file, e.g. a retrieve warning.
 */
public class MetadataMessage {
	private String operation;
	private String fileName;
	private String message;

	public MetadataMessage() {
	}

	public MetadataMessage(String operation, String fileName, String message) {
		this.operation = operation;
		this.fileName = fileName;
		this.message = message;
	}

	public String getOperation() {
		return operation;
	}

	public String getFileName() {
		return fileName;
	}

	public String getMessage() {
		return message;
	}
}
