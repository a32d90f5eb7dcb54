/*
 * Feeds a virtual TreeViewer one row at a time from the list set as its input. The viewer asks for
 * each row through updateElement and for child counts through updateChildCount. When the config is
 * hierarchical, TreeNode elements supply their children and parents; otherwise every element is
 * treated as a top-level row. inputChanged must run first, because the other methods read the
 * stored list.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.realfire.internal.common.SobjectContentProvider;
import com.raldefen.realfire.internal.common.TreeNode;

import java.util.List;

import org.eclipse.jface.viewers.ILazyTreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;

public class DataTableLazyTreeContentProvider<T> extends SobjectContentProvider implements ILazyTreeContentProvider {

	private TreeViewer viewer;
	private List<T> rows;
	private DatatableConfig<T> model;

	public DataTableLazyTreeContentProvider(DatatableConfig<T> model, TreeViewer viewer) {
		this.model = model;
		this.viewer = viewer;
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		rows = (List<T>) newInput;
	}

	@Override
	public Object getParent(Object element) {
		// Any element that is not a TreeNode with a parent, or any element at all when the config
		// is not hierarchical, is placed under the input list.
		if (model.isHierarchical() && element instanceof TreeNode
				&& (((TreeNode) element).getParent() != null)) {
			Object parent = ((TreeNode) element).getParent();
			// An element that names itself as parent is also treated as top level.
			if (parent != null && parent != element) {
				return parent;
			}
		}
		return rows;
	}

	@Override
	public void updateElement(Object parent, int index) {
		Object element = null;
		// The comparison is by identity, since the viewer passes the input list itself as the
		// parent of top-level rows.
		if (parent == rows) {
			element = rows.get(index);
		} else if (model.isHierarchical()) {
			if (parent instanceof TreeNode) {
				TreeNode p = (TreeNode) parent;
				List children = p.getChildren();
				// An index past the end leaves element null, and the method returns below.
				if (index < children.size()) {
					element = children.get(index);
				}
			}
		}

		if (element == null) {
			System.out.println("Element is null for parent " + parent);
			return;
		}
		viewer.replace(parent, index, element);
		// Setting the child count right after the replace lets the viewer know whether the new row
		// can expand.
		updateChildCount(element, -1);
	}


	@Override
	public void updateChildCount(Object element, int currentChildCount) {
		if (element == null) {
			return;
		}
		if (element == rows) {
			viewer.setChildCount(element, rows.size());
		} else if (model.isHierarchical()) {
			if (element instanceof TreeNode) {
				TreeNode parent = (TreeNode) element;
				viewer.setChildCount(element, parent.getChildren().size());
			}
		}
	}

}
