/*
 * Pairs a cell config label with the image LabeledImagePainter draws when a cell carries that
 * label.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import org.eclipse.swt.graphics.Image;

class LabeledImage {
	public final String label;
	public final Image image;
	
	public LabeledImage(String label, Image image) {
		this.label = label;
		this.image = image;
	}
}
