/*
 * Collects a component's files as name and content pairs in insertion order; addItem chains and
 * never replaces an earlier item with the same name, so duplicates are kept.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.model.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * The files of one metadata component: each item pairs a file name (relative to the component's
 * folder) with its content (text, or bytes for binary files).
 */
public class MetadataComponentContent {
	private List<Pair<String, Object>> items = new ArrayList<>();

	public List<Pair<String, Object>> getItems() {
		return items;
	}

	public MetadataComponentContent addItem(String name, Object content) {
		items.add(new Pair<>(name, content));
		return this;
	}
}
