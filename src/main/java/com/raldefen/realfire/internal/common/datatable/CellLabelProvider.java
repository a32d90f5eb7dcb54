/*
 * Supplies one column's cell text, image, colours and tooltip to a JFace viewer by applying
 * per-column functions to the row element. Each function is optional: a missing text function
 * falls back to the element's own toString, while missing image and colour functions yield null so
 * the viewer keeps its defaults.
 */
package com.raldefen.realfire.internal.common.datatable;

import java.util.function.Function;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

class CellLabelProvider extends ColumnLabelProvider {
	final DatatableViewer owner;

	/**
	 * Raw Function fields: each result is cast to the type the viewer asks for, so a function
	 * returning the wrong type fails with ClassCastException when the cell is drawn.
	 */
	private final Function textFunction;
	private final Function imageFunction;
	private final Function foregroundFunction;
	private final Function backgroundFunction;
	private final DataTableColumn column;

	CellLabelProvider(DatatableViewer variablesViewer, Function textFunction, Function imageFunction,
			Function foregroundFunction, Function backgroundFunction, DataTableColumn column) {
		owner = variablesViewer;
		this.textFunction = textFunction;
		this.imageFunction = imageFunction;
		this.foregroundFunction = foregroundFunction;
		this.backgroundFunction = backgroundFunction;
		this.column = column;
	}

	@Override
	@SuppressWarnings("unchecked")
	public String getText(Object element) {
		if (textFunction == null) {
			return element == null ? "" : element.toString();
		}
		Object result = textFunction.apply(element);
		// A null result becomes an empty string, so the cell never shows the word null.
		return result == null ? "" : String.valueOf(result);
	}

	@Override
	@SuppressWarnings("unchecked")
	public Image getImage(Object element) {
		if (imageFunction != null) {
			return (Image) imageFunction.apply(element);
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Color getForeground(Object element) {
		if (foregroundFunction != null) {
			return (Color) foregroundFunction.apply(element);
		}
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Color getBackground(Object element) {
		if (backgroundFunction != null) {
			return (Color) backgroundFunction.apply(element);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public String getToolTipText(Object element) {
		// The tooltip comes from the column's text provider, not from textFunction, and a null
		// element gets no tooltip.
		if (column.getTextProvider() != null) {
			if (element != null) {
				return (String) column.getTextProvider().apply(element);
			}
		}
		return null;
	}

}
