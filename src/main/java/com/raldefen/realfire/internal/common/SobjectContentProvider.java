/*
 * Uses the same input rules as ColumnContentProvider.getElements, but as a plain list content
 * provider with no tree or label methods.
 */
package com.raldefen.realfire.internal.common;

import java.util.Collection;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * Content of a viewer over a list of items, such as sobjects: a collection or array input gives
 * its items, anything else none.
 */
public class SobjectContentProvider implements IStructuredContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Collection) {
			return ((Collection<?>) inputElement).toArray();
		}
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		}
		// Null or any other input gives an empty list rather than failing.
		return new Object[0];
	}
}
