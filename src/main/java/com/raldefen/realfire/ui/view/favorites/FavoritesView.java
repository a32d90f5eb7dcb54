package com.raldefen.realfire.ui.view.favorites;

import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Eclipse view that hosts the internal favorites panel of the same simple name, which is why that panel's type is written out in full.
 */
public class FavoritesView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.favorites.FavoritesView";

	private com.raldefen.realfire.internal.view.favorites.FavoritesView widget;

	public FavoritesView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		widget = new com.raldefen.realfire.internal.view.favorites.FavoritesView(parent);
		parent.layout();
	}

	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
		UiUtils.setFocusQuietly(widget);
	}

	@Override
	public void dispose() {
		// The hosted panel is disposed before the part, so its event subscriptions are released.
		UiUtils.disposeControl(widget);
		super.dispose();
	}
}
