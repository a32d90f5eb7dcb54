/*
 * Serves as both the content provider and the label provider of a tree viewer, so one instance can
 * be given to setContentProvider and setLabelProvider. getElements turns the viewer input into the
 * roots, and the tree methods keep the tree one level deep.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.UILabelProvider;

import java.util.Collection;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * Flat list of columns for a tree viewer: the input collection's items are the roots and have no
 * children. Each is labelled with its UI label, or else its string form.
 */
public class ColumnContentProvider extends LabelProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection) {
			return ((Collection<?>) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			// The same array object is returned, not a copy.
			return (Object[]) inputElement;
		}
		// Any other input, including null, gives no rows rather than an error.
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		// hasChildren is always false, so children should not be asked for; if they are, an empty
		// array is still returned.
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}

	@Override
	public String getText(Object element) {
		if (element instanceof UILabelProvider) {
			return ((UILabelProvider) element).getUILabel();
		}
		// A null element gives the text "null" here, whereas FieldLabelProvider returns an empty
		// string.
		return String.valueOf(element);
	}
}
