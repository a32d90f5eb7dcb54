/*
 * Identifies a user chosen in a picker by connection and username, with a display name carried
 * alongside. Its toString output becomes part of a selection's identity in the picker history.
 */
package com.raldefen.realfire.internal.compareusers.model;

public class UserPickerEntry {

	private String connectionId;
	private String username;
	private String name;

	public UserPickerEntry() {
	}

	public UserPickerEntry(String connectionId, String name, String username) {
		this.connectionId = connectionId;
		this.name = name;
		this.username = username;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public UserPickerEntry setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public UserPickerEntry setUsername(String name) {
		this.username = name;
		return this;
	}

	/**
	 * Only connectionId and username are hashed, to stay consistent with equals; entries that
	 * differ only in name are treated as the same user.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (connectionId == null ? 0 : connectionId.hashCode());
		result = prime * result + (username == null ? 0 : username.hashCode());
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
		UserPickerEntry other = (UserPickerEntry) obj;
		if (connectionId == null) {
			if (other.connectionId != null)
				return false;
		} else if (!connectionId.equals(other.connectionId))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// UserPickerSelection builds its key from its list's text, which includes this method's
		// output. Changing this format therefore changes how history duplicates are detected.
		return "ProsetPickerEntry [connectionId=" + connectionId + ", username=" + username + "]";
	}

	public String getName() {
		return name;
	}

	public UserPickerEntry setName(String name) {
		this.name = name;
		return this;
	}
}
