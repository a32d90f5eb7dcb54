/*
 * Holds one record of an sobject accessed over a connection, together with its display label and
 * access time. Setters return the same instance so calls can be chained. Equality and hashing use
 * only the connection id and sobject name, so two entries for the same object on the same
 * connection are equal even when their label or time differs.
 */
package com.raldefen.realfire.internal.view.recentobjects.model;

import java.time.ZonedDateTime;

public class RecentObjectEntry {
	private String connectionId;
	private String sobjectName;
	private String sobjectLabel;
	private ZonedDateTime accessedAt;

	public ZonedDateTime getAccessedAt() {
		return accessedAt;
	}

	public RecentObjectEntry setAccessedAt(ZonedDateTime accessedAt) {
		this.accessedAt = accessedAt;
		return this;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public RecentObjectEntry setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	public String getSobjectName() {
		return sobjectName;
	}

	public RecentObjectEntry setSobjectName(String sobject) {
		this.sobjectName = sobject;
		return this;
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public RecentObjectEntry setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}

	/**
	 * Uses the same two fields as equals, so entries can be found and de-duplicated in hash-based
	 * collections. A null field contributes 0. The label and access time are left out, so changing
	 * them does not move an entry between hash buckets.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
		result = prime * result + ((sobjectName == null) ? 0 : sobjectName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecentObjectEntry other = (RecentObjectEntry) obj;
		if (connectionId == null) {
			if (other.connectionId != null)
				return false;
		} else if (!connectionId.equals(other.connectionId))
			return false;
		if (sobjectName == null) {
			if (other.sobjectName != null)
				return false;
		} else if (!sobjectName.equals(other.sobjectName))
			return false;
		return true;
	}

}
