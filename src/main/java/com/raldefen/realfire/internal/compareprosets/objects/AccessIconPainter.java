/*
 * Wraps LabeledImagePainter with a chainable way to register one image per label.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import org.eclipse.swt.graphics.Image;

/**
 * The LabeledImagePainter of the access grids: one icon per access label of a cell.
 */
public class AccessIconPainter extends LabeledImagePainter {

	public AccessIconPainter(int imageSpacing, boolean paintBackground) {
		super(imageSpacing, paintBackground);
	}

	/**
	 * Delegates to addImage and returns this, so icons can be added in one chain.
	 */
	public AccessIconPainter addIcon(String label, Image image) {
		addImage(label, image);
		return this;
	}
}
