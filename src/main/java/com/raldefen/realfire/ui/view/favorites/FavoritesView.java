/*
 * Eclipse view for favorites that fills itself through the PanelViewPart createPanel hook with a
 * favorites control built on the parent.
 */
package com.raldefen.realfire.ui.view.favorites;

import com.raldefen.realfire.ui.view.console.PanelViewPart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Eclipse view that hosts the favorites panel (FavoritesView).
 */
public class FavoritesView extends PanelViewPart {

	/**
	 * View identifier, equal to this class's fully qualified name.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.favorites.FavoritesView";

	@Override
	protected Control createPanel(Composite parent) {
		// The hosted control's class is also called FavoritesView, so it must be named in full to
		// avoid resolving to this class.
		return new com.raldefen.realfire.internal.view.favorites.FavoritesView(parent);
	}
}
