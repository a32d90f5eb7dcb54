/*
 * A column label provider that turns any item into text, and null into empty text.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.utils.UILabelProvider;

import org.eclipse.jface.viewers.ColumnLabelProvider;

/**
 * Labels an item with its UI label when it has one, and with its string form otherwise.
 */
public class FieldLabelProvider extends ColumnLabelProvider {

	@Override
	public String getText(Object element) {
		// Null gives an empty cell, not the text "null" that String.valueOf would produce.
		if (element == null) {
			return "";
		}
		if (element instanceof UILabelProvider) {
			return ((UILabelProvider) element).getUILabel();
		}
		return String.valueOf(element);
	}
}
