/*
 * Plain holder for the retrieve time and content hashes of one local metadata file. Its fluent
 * setters let a record be built in one chained expression.
 */
package com.raldefen.realfire.internal.connection.metadata.model;

import java.time.ZonedDateTime;

/**
 * Local bookkeeping of a retrieved metadata file: when it was retrieved and the MD5 hashes of the
 * file and of its -meta.xml file at that time.
 */
public class MetadataFileInfo {
	private String fileName;
	/**
	 * Kept with its zone, so the retrieve moment stays exact in whatever time zone it is read
	 * back.
	 */
	private ZonedDateTime retrievedAt;
	/**
	 * Hash of the file itself. The companion -meta.xml file has its own value in metaXmlFileHash,
	 * so the two files are tracked apart.
	 */
	private String fileHash;
	private String metaXmlFileHash;

	public String getFileName() {
		return fileName;
	}

	public MetadataFileInfo setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}

	public ZonedDateTime getRetrievedAt() {
		return retrievedAt;
	}

	public MetadataFileInfo setRetrievedAt(ZonedDateTime retrievedAt) {
		this.retrievedAt = retrievedAt;
		return this;
	}

	public String getFileHash() {
		return fileHash;
	}

	public MetadataFileInfo setFileHash(String fileHash) {
		this.fileHash = fileHash;
		return this;
	}

	public String getMetaXmlFileHash() {
		return metaXmlFileHash;
	}

	public MetadataFileInfo setMetaXmlFileHash(String metaXmlFileHash) {
		this.metaXmlFileHash = metaXmlFileHash;
		return this;
	}
}
