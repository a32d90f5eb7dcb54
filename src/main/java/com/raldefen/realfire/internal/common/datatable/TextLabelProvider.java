/*
 * Label provider that takes an element's text from the model's header tooltip function and its
 * image from an image key given by the cell tooltip function.
 */
package com.raldefen.realfire.internal.common.datatable;

import com.raldefen.realfire.ui.UIResources;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

class TextLabelProvider extends LabelProvider {

	final DatatableViewer owner;

	TextLabelProvider(DatatableViewer datatableViewer) {
		owner = datatableViewer;
	}

	public String getText(Object element) {
		return (String) owner.model.getHeaderTooltip().apply(element);
	}

	@Override
	public Image getImage(Object element) {
		if (owner.model.getCellTooltip() != null) {
			return UIResources.getImage((String) owner.model.getCellTooltip().apply(element));
		}
		return null;
	}
}
