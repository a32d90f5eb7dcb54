/*
 * Mutable bean with chained setters recording read and edit flags for one proset. getAccessCode
 * condenses the two flags into one letter.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;

/**
 * Field access one proset (profile or permset) gives a user.
 */
public class UserFieldAccessEntry {

	private Proset proset;
	private boolean read;
	private boolean edit;

	public Proset getProset() {
		return proset;
	}

	public UserFieldAccessEntry setProset(Proset proset) {
		this.proset = proset;
		return this;
	}

	public boolean isRead() {
		return read;
	}

	public UserFieldAccessEntry setRead(boolean read) {
		this.read = read;
		return this;
	}

	public boolean isEdit() {
		return edit;
	}

	public UserFieldAccessEntry setEdit(boolean edit) {
		this.edit = edit;
		return this;
	}

	/**
	 * Same letters as FieldPermission.getAccessCode: "U" for edit, "R" for read only, "" for none.
	 */
	public String getAccessCode() {
		// Edit wins over read, so edit=true with read=false still gives "U". Only when both flags
		// are false is the result the empty string.
		if (edit)
			return "U";
		if (read)
			return "R";
		return "";
	}
}
