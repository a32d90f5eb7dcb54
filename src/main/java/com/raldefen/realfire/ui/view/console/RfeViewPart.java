/*
 * Root class of the application's views; both reuse queries return false unless a view overrides
 * them.
 */
package com.raldefen.realfire.ui.view.console;

import org.eclipse.ui.part.ViewPart;

/**
 * Base class of the application's views.
 */
public abstract class RfeViewPart extends ViewPart {

	/** Whether this view may show a new result for the given editor; views say so by overriding. */
	public boolean isReusable(String editorId) {
		// The default is false for every editor id.
		return false;
	}

	/** Whether this view may show a new result; views say so by overriding. */
	public boolean isReusable() {
		return false;
	}
}
