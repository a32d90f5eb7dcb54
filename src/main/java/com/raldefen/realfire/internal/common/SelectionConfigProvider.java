/*
 * Reuses ColumnContentProvider's flat content and uses the config's label provider, when present,
 * for text and images.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.swt.graphics.Image;

/**
 * Flat item list of a SelectionConfig for a checkbox tree, labelled through the config's label
 * provider when it has one.
 */
public class SelectionConfigProvider extends ColumnContentProvider {

	private final SelectionConfig<?> config;

	public SelectionConfigProvider(SelectionConfig<?> config) {
		this.config = config;
	}

	@Override
	public String getText(Object element) {
		// Checked on every call, so a label provider set on the config later still takes effect.
		// Without one, text falls back to the UI label or string form, and the image falls back to
		// LabelProvider's null.
		if (config.getLabelProvider() != null) {
			return config.getLabelProvider().getText(element);
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		if (config.getLabelProvider() != null) {
			return config.getLabelProvider().getImage(element);
		}
		return super.getImage(element);
	}
}
