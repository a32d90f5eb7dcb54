/*
 * JFace tree content provider that reads the roots from the input and the children from
 * ChildrenProvider or TreeNode elements. Collections and object arrays are accepted at both
 * levels; anything else yields no entries. Only TreeNode elements report a parent, which the
 * viewer needs when it walks upward, for example to reveal an element.
 */
package com.raldefen.realfire.internal.common.tree;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.realfire.internal.common.TreeNode;

import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Default content of a TreeTableComposite: the input collection gives the roots, and an element
 * that provides children (ChildrenProvider or TreeNode) gives its children.
 */
public class TreeContentProvider implements ITreeContentProvider {

	@SuppressWarnings("unused")
	private final TreeTableComposite<?> owner;

	public TreeContentProvider(TreeTableComposite<?> owner) {
		this.owner = owner;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		return toArray(inputElement);
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// ChildrenProvider is tested first, so an element that is both takes its children from
		// ChildrenProvider.
		if (parentElement instanceof ChildrenProvider) {
			return toArray(((ChildrenProvider<?>) parentElement).getChildren());
		}
		if (parentElement instanceof TreeNode) {
			return toArray(((TreeNode<?>) parentElement).getChildren());
		}
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof TreeNode) {
			return ((TreeNode<?>) element).getParent();
		}
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		// Builds the full children array just to count it; an element with an empty collection
		// shows no expand arrow.
		return getChildren(element).length > 0;
	}

	private static Object[] toArray(Object value) {
		// A null value fails every instanceof test and gives an empty array.
		if (value instanceof List || value instanceof Collection) {
			return ((Collection<?>) value).toArray();
		}
		if (value instanceof Object[]) {
			// The array itself is returned, not a copy; a primitive array is not an Object[] and
			// gives an empty result.
			return (Object[]) value;
		}
		return new Object[0];
	}
}
