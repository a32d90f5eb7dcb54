/*
 * Recent file entry holding a path and an optional folder flag; equality and hash code use only
 * the path, so two entries for the same path are equal whatever their flag. An unset flag reads as
 * false.
 */
package com.raldefen.realfire.internal.recent.model;

public class RecentFileItem {
	private String file;
	private Boolean folder;

	public RecentFileItem() {
	}

	public RecentFileItem(String file) {
		this.file = file;
	}

	public String getFile() {
		return file;
	}

	public RecentFileItem setFile(String file) {
		this.file = file;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((file == null) ? 0 : file.hashCode());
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
		RecentFileItem other = (RecentFileItem) obj;
		if (file == null) {
			if (other.file != null)
				return false;
		} else if (!file.equals(other.file))
			return false;
		return true;
	}

	public boolean isFolder() {
		return folder == null ? false : folder;
	}

	public RecentFileItem setFolder(boolean folder) {
		this.folder = folder;
		return this;
	}

}
