/*
 * Gives a regular TreeViewer its rows and their children. Top-level rows come from the input list,
 * and children and expandability are looked up in the DatatableModel. Parents are not tracked, so
 * getParent returns null for every element.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DataTableTreeContentProvider<T> implements ITreeContentProvider {

	@SuppressWarnings("unused")
	private DatatableConfig<T> model;
	private DatatableModel<T> lookup;

	public DataTableTreeContentProvider(DatatableConfig<T> model, DatatableModel<T> lookup) {
		this.model = model;
		this.lookup = lookup;
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object[] getElements(Object inputElement) {
		// The input has to be a List; any other type fails this cast.
		return ((List) inputElement).toArray();
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		List list = lookup.getChildren2((T) parentElement);
		// A null list from the lookup is passed on as null, not as an empty array.
		return list == null ? null : list.toArray();
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Expandability comes from hasMatchingChildren, which is a separate call from the
		// getChildren2 lookup above.
		return lookup.hasMatchingChildren(element);
	}

}
