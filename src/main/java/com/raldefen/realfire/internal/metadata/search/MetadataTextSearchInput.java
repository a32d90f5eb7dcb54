/*
 * Carries the options a TextSearchQueryProvider reads to build a text query. The service fills it
 * from a request, and the provider reads it through the overridden TextSearchInput getters. All
 * values are fixed at construction, and the scope holds the working set and file-name patterns.
 */
package com.raldefen.realfire.internal.metadata.search;

import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.search.ui.text.TextSearchQueryProvider;

public class MetadataTextSearchInput extends TextSearchQueryProvider.TextSearchInput {
	private final String searchText;
	private final boolean caseSensitive;
	private final boolean regularExpression;
	private final boolean wholeWord;
	private final boolean binaryIncluded;
	private final FileTextSearchScope scope;

	public MetadataTextSearchInput(String searchText, boolean caseSensitive, boolean regularExpression, boolean wholeWord, boolean binaryIncluded, FileTextSearchScope scope) {
		this.searchText = searchText;
		this.caseSensitive = caseSensitive;
		this.regularExpression = regularExpression;
		this.wholeWord = wholeWord;
		this.binaryIncluded = binaryIncluded;
		this.scope = scope;
	}

	public String getSearchText() {
		return searchText;
	}

	public boolean isCaseSensitiveSearch() {
		return caseSensitive;
	}

	public boolean isRegExSearch() {
		return regularExpression;
	}

	/**
	 * Returns the value as given. The service passes false whenever regex is on.
	 */
	public boolean isWholeWordSearch() {
		return wholeWord;
	}

	/**
	 * The service always constructs this with false.
	 */
	public boolean searchInBinaries() {
		return binaryIncluded;
	}

	public FileTextSearchScope getScope() {
		return scope;
	}
}
