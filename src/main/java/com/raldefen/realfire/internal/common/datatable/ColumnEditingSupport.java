/*
 * Makes a column's cells editable with one shared cell editor: the editor is filled from the
 * column's sort key provider, and the edited value is written back through the column's converter,
 * after which the whole viewer is refreshed.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.TreeViewer;

public class ColumnEditingSupport<T> extends EditingSupport {
	protected final TreeViewer viewer;
	protected final CellEditor cellEditor;
	protected DataTableColumn<T> column;

	public ColumnEditingSupport(TreeViewer viewer, DataTableColumn<T> column, CellEditor cellEditor) {
		super(viewer);
		this.column = column;
		this.viewer = viewer;
		this.cellEditor = cellEditor;
	}

	@Override
	protected CellEditor getCellEditor(Object element) {
		return cellEditor;
	}

	@Override
	protected boolean canEdit(Object element) {
		// Every row is editable; there is no per-element check.
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Object getValue(Object element) {
		return column.getSortKeyProvider().apply((T) element);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void setValue(Object element, Object value) {
		column.getConverter().accept((T) element, value);
		viewer.refresh();
	}
}
