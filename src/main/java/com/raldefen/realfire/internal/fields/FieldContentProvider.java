/*
 * The tree input goes through getElements, which builds the items once per input object and
 * applies the current filter; setFilter later re-applies the filter to those same items and
 * refreshes the viewer. The checked fields live in one ordered set that select, deselect,
 * selectAll and clearSelection change, and every change sends a fresh copy to the listener.
 * Changing the connection or the object clears the items and the checked set, so the next
 * getElements call rebuilds them from the new input.
 */
package com.raldefen.realfire.internal.fields;

import com.raldefen.realfire.internal.common.FieldLabelProvider;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Content and label provider of the field tree of FieldSelectionPanel. The tree input is the list
 * of an object's fields; each field that passes the options' filter becomes a ColumnFilter item
 * labelled "ApiName (Label)", sorted by API name. The provider also keeps the filter text and the
 * checked items, and reports every change of the checked items to the selection listener.
 */
public class FieldContentProvider extends FieldLabelProvider implements ITreeContentProvider {

	private SalesforceConnection connection;
	private SobjectDetails sobject;
	private final FieldPickerOptions options;
	private final Consumer<List<ColumnFilter>> selectionListener;
	private TreeViewer viewer;

	/**
	 * The last input seen by getElements, compared by identity; null forces a rebuild on the next
	 * call.
	 */
	private Object input;
	private List<SearchableItem> items = new ArrayList<>();
	/**
	 * Insertion-ordered, so getSelectedFields lists fields in the order they were checked. Adding
	 * an item that is already present changes nothing and fires nothing.
	 */
	private final Set<ColumnFilter> selected = new LinkedHashSet<>();
	private String filter;

	public FieldContentProvider(SalesforceConnection connection, FieldPickerOptions options,
			Consumer<List<ColumnFilter>> selectionListener) {
		this.connection = connection;
		this.options = options;
		this.selectionListener = selectionListener;
	}

	public SalesforceConnection getConnection() {
		return connection;
	}

	/** A new connection starts over: no object, no items, nothing checked. */
	public void setConnection(SalesforceConnection connection) {
		this.connection = connection;
		setSobject(null);
	}

	public SobjectDetails getSobject() {
		return sobject;
	}

	/** The checked items belong to the previous object, so they are dropped. */
	public void setSobject(SobjectDetails sobject) {
		this.sobject = sobject;
		this.selected.clear();
		this.input = null;
		this.items = new ArrayList<>();
		// Fires even when nothing was checked, so the listener always receives an empty list after
		// an object change.
		fireSelectionChanged();
	}

	public void setViewer(TreeViewer viewer) {
		this.viewer = viewer;
	}

	/** Filters the items by text (case-insensitive substring of their label) and refreshes the tree. */
	public void setFilter(String filter) {
		this.filter = filter;
		// Items hold their own visibility, so the filter is applied to them before the refresh
		// hides or shows rows.
		items.forEach(i -> i.applyFilter(filter));
		if (viewer != null && !viewer.getControl().isDisposed()) {
			viewer.refresh();
			// After the refresh the check marks are set again from selected, so checked fields
			// that reappear under a new filter still show as checked.
			if (viewer instanceof org.eclipse.jface.viewers.CheckboxTreeViewer) {
				((org.eclipse.jface.viewers.CheckboxTreeViewer) viewer).setCheckedElements(selected.toArray());
			}
		}
	}

	public void select(ColumnFilter item) {
		// Fires only when the set actually changed.
		if (item != null && selected.add(item)) {
			fireSelectionChanged();
		}
	}

	public void deselect(SearchableItem item) {
		if (item != null && selected.remove(item)) {
			fireSelectionChanged();
		}
	}

	public void clearSelection() {
		if (!selected.isEmpty()) {
			selected.clear();
			fireSelectionChanged();
		}
	}

	/** Checks every field shown under the current filter. */
	public void selectAll() {
		// Only visible ColumnFilter items are added, so under filter text "name" only matching
		// fields get checked. The listener is called even when none of them were new.
		items.stream().filter(i -> i instanceof ColumnFilter && i.isVisible()).map(i -> (ColumnFilter) i)
				.forEach(selected::add);
		fireSelectionChanged();
	}

	public List<ColumnFilter> getSelectedFields() {
		// A copy, so neither the listener nor other callers can change the checked set.
		return new ArrayList<>(selected);
	}

	private void fireSelectionChanged() {
		if (selectionListener != null) {
			selectionListener.accept(getSelectedFields());
		}
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// Compared by identity, not equals: a new list with the same fields rebuilds the items,
		// while the same list passed again keeps them and their filter state.
		if (inputElement != input) {
			input = inputElement;
			items = buildItems(inputElement);
			items.forEach(i -> i.applyFilter(filter));
		}
		return items.stream().filter(SearchableItem::isVisible).toArray();
	}

	private List<SearchableItem> buildItems(Object inputElement) {
		if (!(inputElement instanceof Collection)) {
			return new ArrayList<>();
		}
		// Elements that are not fields are skipped, and the options filter, when set, removes
		// more. Sorting ignores case, so account__c comes before Name.
		return ((Collection<?>) inputElement).stream().filter(o -> o instanceof SobjectField).map(o -> (SobjectField) o)
				.filter(f -> options == null || options.getFilter() == null || options.getFilter().test(f))
				.sorted(Comparator.comparing(SobjectField::getName, String.CASE_INSENSITIVE_ORDER))
				.map(f -> new ColumnFilter(f.getLabel(), f.getName())).collect(Collectors.toList());
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// Items from buildItems are ColumnFilters, so the tree stays flat unless a FilterGroup is
		// supplied.
		if (parentElement instanceof FilterGroup && ((FilterGroup) parentElement).getChildren() != null) {
			return ((FilterGroup) parentElement).getChildren().stream().filter(SearchableItem::isVisible).toArray();
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		// Parents are not tracked, so every element reports none.
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Counts only visible children, so a group whose children are all filtered out shows no
		// expand arrow.
		return getChildren(element).length > 0;
	}
}
