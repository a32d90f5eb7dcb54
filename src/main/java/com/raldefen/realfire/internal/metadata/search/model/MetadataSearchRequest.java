/*
 * Describes one metadata search: its text, match flags, and a scope of connections, folders and
 * file-name patterns. Equality and hashing both rest on one key built from the text and the three
 * scope lists. The three match flags take no part in that key.
 */
package com.raldefen.realfire.internal.metadata.search.model;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;

public class MetadataSearchRequest {
	private String searchText;
	private boolean caseSensitive;
	private boolean wholeWord;
	private boolean regularExpression;
	private List<String> connections = new ArrayList<>();
	private List<String> folders = new ArrayList<>();
	/**
	 * Defaults to the single wildcard pattern; getFileNames also restores it when the list has
	 * been emptied.
	 */
	private List<String> fileNames = Dtils.listOf("*");

	public List<String> getConnections() {
		return connections;
	}

	public MetadataSearchRequest setConnections(List<String> connections) {
		this.connections = connections;
		return this;
	}

	public String getSearchText() {
		return searchText;
	}

	public MetadataSearchRequest setSearchText(String text) {
		this.searchText = text;
		return this;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public MetadataSearchRequest setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
		return this;
	}

	public boolean isWholeWord() {
		return wholeWord;
	}

	public MetadataSearchRequest setWholeWord(boolean wholeWord) {
		this.wholeWord = wholeWord;
		return this;
	}

	public boolean isRegularExpression() {
		return regularExpression;
	}

	public MetadataSearchRequest setRegularExpression(boolean includeMetaXmls) {
		this.regularExpression = includeMetaXmls;
		return this;
	}

	public List<String> getFolders() {
		return folders;
	}

	public MetadataSearchRequest setFolders(List<String> folders) {
		this.folders = folders;
		return this;
	}

	@Override
	public String toString() {
		// Returns the raw text, so this gives null when no text has been set.
		return searchText;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getUniqueKey() == null) ? 0 : getUniqueKey().hashCode());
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
		MetadataSearchRequest other = (MetadataSearchRequest) obj;
		if (getUniqueKey() == null) {
			if (other.getUniqueKey() != null)
				return false;
		} else if (!getUniqueKey().equals(other.getUniqueKey()))
			return false;
		return true;
	}

	/**
	 * Sorts connections and folders in place before joining them, so the same sets in any order
	 * give equal keys; the stored lists keep the sorted order afterward. fileNames is joined as
	 * stored, unsorted.
	 */
	private String getUniqueKey() {
		connections.sort(TypeUtils::compare);
		folders.sort(TypeUtils::compare);
		return Dtils.getMd5Hash(searchText + "/" + Dtils.toCsv(connections) + "/" + Dtils.toCsv(folders)
				+ "/" + Dtils.toCsv(fileNames));
	}

	public String getDisplayName() {
		// Wraps the text in single quotes and appends the scope, so the text foo reads 'foo' in
		// Connections [...].
		return "'" + this.searchText + "' in " + getScopeName();
	}

	public String getScopeName() {
		// An empty connection or folder list shows as all, so no connections and no folders give
		// Connections [all] Folders [all].
		String s = getConnections().isEmpty() ? "all" : Dtils.toCsv(getConnections());
		String f = getFolders().isEmpty() ? "all" : Dtils.toCsv(getFolders());
		return "Connections [" + s + "] Folders [" + f + "] File Names [" + Dtils.toCsv(getFileNames()) + "]";
	}

	public List<String> getFileNames() {
		if(fileNames.isEmpty()) {
			fileNames.add("*");
		}
		return fileNames;
	}

	public MetadataSearchRequest setFileNames(List<String> fileNames) {
		this.fileNames = fileNames;
		return this;
	}
}
