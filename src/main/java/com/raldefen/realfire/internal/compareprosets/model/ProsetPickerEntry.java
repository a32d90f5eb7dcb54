/*
 * Holds one picked permission set as a connection id, a proset type and a proset name, with
 * setters that return the entry so calls can be chained. Equality, hashing and the text form use
 * only the connection id and the name. Two entries that differ only in type are therefore equal,
 * and ProsetPickerSelection builds its identity from this text form.
 */
package com.raldefen.realfire.internal.compareprosets.model;

import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;

public class ProsetPickerEntry {

	private String connectionId;
	private ProsetType type;
	private String prosetName;

	public ProsetPickerEntry() {
	}

	public ProsetPickerEntry(String connectionId, ProsetType type, String prosetName) {
		this.connectionId = connectionId;
		this.type = type;
		this.prosetName = prosetName;
	}

	public ProsetPickerEntry setType(ProsetType type) {
		this.type = type;
		return this;
	}

	public ProsetType getType() {
		return type;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public ProsetPickerEntry setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	public String getProsetName() {
		return prosetName;
	}

	public ProsetPickerEntry setProsetName(String prosetName) {
		this.prosetName = prosetName;
		return this;
	}

	/**
	 * Hashes the same two fields that equals compares, counting null as 0, so entries equal by
	 * connection id and name always hash alike.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((connectionId == null) ? 0 : connectionId.hashCode());
		result = prime * result + ((prosetName == null) ? 0 : prosetName.hashCode());
		return result;
	}

	/**
	 * A null field matches only a null field, and a difference in type alone still yields true.
	 */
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
		ProsetPickerEntry other = (ProsetPickerEntry) obj;
		if (connectionId == null) {
			if (other.connectionId != null) {
				return false;
			}
		} else if (!connectionId.equals(other.connectionId)) {
			return false;
		}
		if (prosetName == null) {
			if (other.prosetName != null) {
				return false;
			}
		} else if (!prosetName.equals(other.prosetName)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "ProsetPickerEntry [connectionId=" + connectionId + ", prosetName=" + prosetName + "]";
	}

}
