/*
 * Paints a row of images inside a NatTable cell, choosing each image by whether the cell's config
 * labels include the label it was registered under. Images appear in the order they were added.
 * Preferred width and height come from the same choice of images and also set the alignment
 * padding when painting.
 */
package com.raldefen.realfire.internal.compareprosets.objects;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.nebula.widgets.nattable.config.IConfigRegistry;
import org.eclipse.nebula.widgets.nattable.layer.cell.ILayerCell;
import org.eclipse.nebula.widgets.nattable.painter.cell.BackgroundPainter;
import org.eclipse.nebula.widgets.nattable.style.CellStyleUtil;
import org.eclipse.nebula.widgets.nattable.style.IStyle;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

public class LabeledImagePainter extends BackgroundPainter {
	
	private List<LabeledImage> imageEntries = new ArrayList<>();
	private final boolean paintBackground;
	private int imageSpacing;
	
	public LabeledImagePainter(int imageSpacing, boolean paintBackground) {
		this.imageSpacing = imageSpacing;
		this.paintBackground = paintBackground;
	}

	public LabeledImagePainter addImage(String label, Image image) {
		imageEntries.add(new LabeledImage(label, image));
		return this;
	}
	
	/**
	 * Sums the widths of the chosen images with imageSpacing between them: two 16-pixel images
	 * with spacing 2 give 16 + 2 + 16 = 34, and no images give 0.
	 */
	@Override
	public int getPreferredWidth(ILayerCell cell, GC gc, IConfigRegistry configRegistry) {
		int w = 0;
		for (Image image : getImagesForCell(cell)) {
			if (w != 0) {
				w += imageSpacing;
			}
			w += image.getBounds().width;
		}
		return w;
	}

	protected List<Image> getImagesForCell(ILayerCell cell) {
		List<Image> images = new ArrayList<>();
		for (LabeledImage entry : imageEntries) {
			if (cell.getConfigLabels().hasLabel(entry.label)) {
				images.add(entry.image);
			}
		}
		return images;
	}

	/**
	 * The tallest chosen image sets the height, and all images are drawn from one shared top edge.
	 */
	@Override
	public int getPreferredHeight(ILayerCell cell, GC gc, IConfigRegistry configRegistry) {
		int h = 0;
		for (Image image : getImagesForCell(cell)) {
			h = Math.max(h, image.getBounds().height);
		}
		return h;
	}
	
	@Override
	public void paintCell(ILayerCell cell, GC gc, Rectangle rectangle, IConfigRegistry configRegistry) {
		// The background is painted first, and only when requested, so the images are drawn over
		// it.
		if (paintBackground) {
			super.paintCell(cell, gc, rectangle, configRegistry);
		}
		
		IStyle cellStyle = CellStyleUtil.getCellStyle(cell, configRegistry);
		List<Image> imagesToPain = getImagesForCell(cell);

		// Padding uses the preferred size of the whole strip, so alignment places the images as
		// one group.
		int startX = rectangle.x + CellStyleUtil.getHorizontalAlignmentPadding(cellStyle, rectangle, getPreferredWidth(cell, gc, configRegistry));
		int startY = rectangle.y + CellStyleUtil.getVerticalAlignmentPadding(cellStyle, rectangle, getPreferredHeight(cell, gc, configRegistry));
		
		for (Image image : imagesToPain) {
			Rectangle iBounds = image.getBounds();
			gc.drawImage(image, startX, startY);
			startX += iBounds.width + imageSpacing;
		}
	}

}
