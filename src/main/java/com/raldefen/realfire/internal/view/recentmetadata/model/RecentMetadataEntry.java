/*
 * Holds one recent-metadata record: connection id, file name and access time, with setters that
 * return the entry for chaining.
 */
package com.raldefen.realfire.internal.view.recentmetadata.model;

import java.time.ZonedDateTime;

public class RecentMetadataEntry {
	private String connectionId;
	private String fileName;
	private ZonedDateTime accessedAt;


	public ZonedDateTime getAccessedAt() {
		return accessedAt;
	}

	public RecentMetadataEntry setAccessedAt(ZonedDateTime accessedAt) {
		this.accessedAt = accessedAt;
		return this;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public RecentMetadataEntry setConnectionId(String id) {
		this.connectionId = id;
		return this;
	}

	/**
	 * Hash and equality use only the connection id and file name, both allowing null, so two
	 * accesses of the same file on the same connection are equal whatever their timestamps; the
	 * manager relies on this to replace an older entry by removing an equal one.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
		result = prime * result + ((getFileName() == null) ? 0 : getFileName().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RecentMetadataEntry other = (RecentMetadataEntry) obj;
		if (connectionId == null) {
			if (other.connectionId != null) {
				return false;
			}
		} else if (!connectionId.equals(other.connectionId)) {
			return false;
		}
		if (getFileName() == null) {
			if (other.getFileName() != null) {
				return false;
			}
		} else if (!getFileName().equals(other.getFileName())) {
			return false;
		}
		return true;
	}

	public String getFileName() {
		return fileName;
	}

	public RecentMetadataEntry setFileName(String fileName) {
		this.fileName = fileName;
		return this;
	}
}
