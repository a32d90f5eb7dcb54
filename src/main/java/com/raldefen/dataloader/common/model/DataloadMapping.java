/*
 * Keeps a step's mapping rows in order in a mutable list and offers add, remove, clear and an
 * indexed walk over them.
 */
package com.raldefen.dataloader.common.model;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * The ordered field mapping of a step (or of a data copy object).
 */
public class DataloadMapping {

	/**
	 * Never null: setEntries swaps in an empty list for null, and the getter returns the live
	 * list.
	 */
	private List<DataloadMappingEntry> entries = new ArrayList<>();

	public List<DataloadMappingEntry> getEntries() {
		return entries;
	}

	public DataloadMapping setEntries(List<DataloadMappingEntry> entries) {
		this.entries = entries == null ? new ArrayList<>() : entries;
		return this;
	}

	public DataloadMapping addEntry(DataloadMappingEntry entry) {
		entries.add(entry);
		return this;
	}

	public DataloadMapping delete(DataloadMappingEntry entry) {
		// Removes the first entry that equals the argument. DataloadMappingEntry does not override
		// equals, so the same instance must be passed; an entry not in the list is ignored.
		entries.remove(entry);
		return this;
	}

	public DataloadMapping deleteAll() {
		entries.clear();
		return this;
	}

	/**
	 * Calls the consumer with the 0-based row number and the entry of each row, in order.
	 */
	public void forEachEntry(BiConsumer<Integer, DataloadMappingEntry> consumer) {
		for (int i = 0; i < entries.size(); i++) {
			consumer.accept(i, entries.get(i));
		}
	}
}
