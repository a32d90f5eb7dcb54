/*
 * Mutable settings object whose setters return this for chaining, for example new
 * DatatableConfig<T>().setItems(list).setMultiSelect(true). Lists are stored as given, not copied,
 * and a null list becomes a new empty one, so getItems and getSelection never return null.
 * setSelectedItems, setShowFilter and setCheckable are aliases that write the same fields as their
 * counterparts. The columns come from a separate config in the datatable package, created on first
 * request.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.common.ListPickerDialog;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.swt.graphics.Image;

/**
 * What a list picker (CheckableFilterTree, ListPickerDialog) offers: the items, the ones selected
 * at the start, how an item is labelled and pictured, and how picking works. The table columns are
 * set up through getColumns, which gets a single labelled "Name" column when none is added.
 */
public class DatatableConfig<T> {

	/**
	 * Both lists start empty rather than null.
	 */
	private List<T> items = new ArrayList<>();
	private List<T> selection = new ArrayList<>();
	/**
	 * Null until set; the getters substitute defaults.
	 */
	private Function<T, String> labelFunction;
	private Function<T, Image> imageFunction;
	private Runnable action;
	private boolean filterable = false;
	private boolean multiSelect = false;
	private int defaultIndex = 0;
	private Consumer<ListPickerDialog<T>> onSelect;
	private com.raldefen.realfire.internal.common.datatable.DatatableConfig<T> columns;

	public List<T> getItems() {
		return items;
	}

	public DatatableConfig<T> setItems(List<T> items) {
		// The caller's list is kept, so later changes to it show up here.
		this.items = items == null ? new ArrayList<>() : items;
		return this;
	}

	public List<T> getSelection() {
		return selection;
	}

	public DatatableConfig<T> setSelection(List<T> selection) {
		this.selection = selection == null ? new ArrayList<>() : selection;
		return this;
	}

	public DatatableConfig<T> setSelectedItems(List<T> selection) {
		return setSelection(selection);
	}

	/**
	 * Never null: without a label function items are labelled by UiUtils.getLabel.
	 */
	public Function<T, String> getLabelFunction() {
		return getEffectiveLabelFunction();
	}

	public Function<T, String> getEffectiveLabelFunction() {
		// UiUtils::getLabel is the fallback, so callers can apply the result without a null check.
		return labelFunction != null ? labelFunction : UiUtils::getLabel;
	}

	public DatatableConfig<T> setLabelFunction(Function<T, String> labelFunction) {
		this.labelFunction = labelFunction;
		return this;
	}

	/**
	 * Never null: without an image function items have no image.
	 */
	public Function<T, Image> getImageFunction() {
		// When no image function is set, each call makes a new lambda that returns no image.
		return imageFunction != null ? imageFunction : item -> null;
	}

	public DatatableConfig<T> setImageFunction(Function<T, Image> imageFunction) {
		this.imageFunction = imageFunction;
		return this;
	}

	/**
	 * Run on a click in a list without filter box.
	 */
	public Runnable getAction() {
		// May be null; no default is supplied.
		return action;
	}

	public DatatableConfig<T> setAction(Runnable action) {
		this.action = action;
		return this;
	}

	public boolean isFilterable() {
		return filterable;
	}

	public DatatableConfig<T> setFilterable(boolean filterable) {
		this.filterable = filterable;
		return this;
	}

	public DatatableConfig<T> setShowFilter(boolean showFilter) {
		return setFilterable(showFilter);
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public DatatableConfig<T> setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
		return this;
	}

	public DatatableConfig<T> setCheckable(boolean checkable) {
		return setMultiSelect(checkable);
	}

	/**
	 * The most items a picker accepts; 0 or less for no limit.
	 */
	public int getDefaultIndex() {
		return defaultIndex;
	}

	public DatatableConfig<T> setDefaultIndex(int defaultIndex) {
		// Stored as given, with no range check.
		this.defaultIndex = defaultIndex;
		return this;
	}

	public Consumer<ListPickerDialog<T>> getOnSelect() {
		// May be null.
		return onSelect;
	}

	public DatatableConfig<T> setOnSelect(Consumer<ListPickerDialog<T>> onSelect) {
		this.onSelect = onSelect;
		return this;
	}

	/**
	 * Fully qualified because that class has the same simple name. It is created on the first call
	 * and the same instance is returned afterwards, so columns added to it persist.
	 */
	public com.raldefen.realfire.internal.common.datatable.DatatableConfig<T> getColumns() {
		if (columns == null) {
			columns = new com.raldefen.realfire.internal.common.datatable.DatatableConfig<>();
		}
		return columns;
	}
}
