/*
 * Column editing with a plain text editor on the viewer's tree; TextCellEditor expects String
 * values, so the column's sort key provider must yield strings.
 */
package com.raldefen.realfire.internal.common.datatable;

import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeViewer;

public class TreeTextEditingSupport<T> extends ColumnEditingSupport<T> {

	public TreeTextEditingSupport(TreeViewer viewer, DataTableColumn<T> column) {
		super(viewer, column, new TextCellEditor(viewer.getTree()));
	}

}
