/*
 * Identifies one listing request by type and optional folder, and derives a string key from them
 * for lookups.
 */
package com.raldefen.common.sfdc.model;

import java.util.Objects;

/**
 * A request to list the components of one metadata type, for foldered types within one folder.
 * Two requests are equal when type and folder are.
 */
public class MetadataListReq {
	private MetadataType type;
	private String folder;

	public MetadataListReq() {
	}

	public MetadataListReq(MetadataType type) {
		this(type, null);
	}

	public MetadataListReq(MetadataType type, String folder) {
		this.type = type;
		this.folder = folder;
	}

	/** Key of a listing: the type name, followed by "-folder" for a folder listing. */
	public static String getKey(MetadataType type, String folder) {
		// A null or blank folder adds nothing, so (ApexClass, null) and (ApexClass, " ") both give
		// "ApexClass", while (Report, "Sales") gives "Report-Sales"; a null type throws a
		// NullPointerException.
		return type.name() + (folder == null || folder.trim().isEmpty() ? "" : "-" + folder);
	}

	public String getKey() {
		return getKey(type, folder);
	}

	public MetadataType getType() {
		return type;
	}

	public MetadataListReq setType(MetadataType type) {
		this.type = type;
		return this;
	}

	public String getFolder() {
		return folder;
	}

	public MetadataListReq setFolder(String folder) {
		this.folder = folder;
		return this;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, folder);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof MetadataListReq))
			return false;
		MetadataListReq other = (MetadataListReq) obj;
		// Unlike the key, equality does not treat a blank folder like null, so two requests can
		// share a key and still be unequal.
		return type == other.type && Objects.equals(folder, other.folder);
	}

	@Override
	public String toString() {
		return getKey();
	}
}
