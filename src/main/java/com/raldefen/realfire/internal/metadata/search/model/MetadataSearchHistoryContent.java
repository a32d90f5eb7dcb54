/*
 * Keeps search history newest-first: add moves a request to the front, and compact keeps only the
 * first 100 entries.
 */
package com.raldefen.realfire.internal.metadata.search.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class MetadataSearchHistoryContent {
	private List<MetadataSearchRequest> entries = new ArrayList<>();

	public List<MetadataSearchRequest> getEntries() {
		return entries;
	}

	public MetadataSearchHistoryContent setEntries(List<MetadataSearchRequest> entries) {
		this.entries = entries;
		return this;
	}

	public void add(MetadataSearchRequest req) {
		// Removal uses equals, which ignores the case, whole-word and regex flags, so an older
		// request that differs only in those is dropped too.
		entries.remove(req);
		entries.add(0, req);
	}

	public void compact() {
		if (!entries.isEmpty()) {
			entries = Lists.partition(entries, 100).get(0);
		}
	}

	public void clear() {
		entries.clear();
	}

}
