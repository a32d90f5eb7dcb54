/*
 * Keeps an ordered list of non-null items and can reject any item that matches one already held,
 * using the comparator to match when one is given and equals otherwise. Every add overload goes
 * through the single-item add, so collections and arrays get the same null and uniqueness checks.
 */
package com.raldefen.common.core.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * A list of items in the order added. With unique true an item is added only if no item already
 * in the list is the same by the comparator (for example String.CASE_INSENSITIVE_ORDER).
 */
public class ItemsList<T> {

	private final Comparator<? super T> comparator;
	private final boolean unique;
	private final List<T> items = new ArrayList<>();

	public ItemsList(Comparator<? super T> comparator, boolean unique) {
		this.comparator = comparator;
		this.unique = unique;
	}

	public ItemsList<T> add(T item) {
		// Null items are always dropped. With unique false, contains is never called, so
		// duplicates are kept. Example: with unique true, String.CASE_INSENSITIVE_ORDER and "abc"
		// held, adding "ABC" compares as 0 and is skipped.
		if (item != null && !(unique && contains(item))) {
			items.add(item);
		}
		return this;
	}

	public ItemsList<T> add(Collection<? extends T> newItems) {
		if (newItems != null) {
			newItems.forEach(this::add);
		}
		return this;
	}

	public ItemsList<T> add(T[] newItems) {
		return newItems == null ? this : add(Arrays.asList(newItems));
	}

	public boolean contains(T item) {
		for (T existing : items) {
			// The scan is linear, so each unique add costs O(n). Without a comparator, equals is
			// called on the held item, which is never null because add drops nulls.
			if (comparator == null ? existing.equals(item) : comparator.compare(existing, item) == 0) {
				return true;
			}
		}
		return false;
	}

	public void clear() {
		items.clear();
	}

	public int size() {
		return items.size();
	}

	/**
	 * A copy of the items.
	 */
	public List<T> getItems() {
		return new ArrayList<>(items);
	}

	public T[] getItemsArray(T[] array) {
		return items.toArray(array);
	}
}
