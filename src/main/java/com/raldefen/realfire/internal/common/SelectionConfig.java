/*
 * Holds the settings for CheckedItemsDialog and ListSelectionField: items, initial selection,
 * disabled items, label provider, title, message and sort order. Setters return this so calls can
 * be chained. The lists start empty, not null. Message and comparator have no setters here, so
 * they stay null and the dialog falls back to its default message and a label sort.
 */
package com.raldefen.realfire.internal.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ColumnLabelProvider;

public class SelectionConfig<T> {

	private ColumnLabelProvider labelProvider;
	private String title;
	private String message;
	private List<T> items = new ArrayList<>();
	private List<T> initialSelection = new ArrayList<>();
	private List<T> disabledItems = new ArrayList<>();
	private Comparator<T> comparator;

	public String getTitle() {
		return title;
	}

	public SelectionConfig<T> setTitle(String header) {
		this.title = header;
		return this;
	}

	public String getMessage() {
		return message;
	}
	
	public List<T> getItems() {
		return items;
	}

	public SelectionConfig<T> setItems(List<T> items) {
		this.items = items;
		return this;
	}

	public List<T> getInitialSelection() {
		return initialSelection;
	}

	public SelectionConfig<T> setInitialSelection(List<T> initialSelection) {
		this.initialSelection = initialSelection;
		return this;
	}

	public ColumnLabelProvider getLabelProvider() {
		return labelProvider;
	}

	public SelectionConfig<T> setLabelProvider(ColumnLabelProvider labelProvider) {
		this.labelProvider = labelProvider;
		return this;
	}

	public Comparator<T> getComparator() {
		return comparator;
	}

	public List<T> getDisabledItems() {
		return disabledItems;
	}

	public SelectionConfig<T> setDisabledItems(List<T> disabledItems) {
		this.disabledItems = disabledItems;
		return this;
	}

}
