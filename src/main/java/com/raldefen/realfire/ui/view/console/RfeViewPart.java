package com.raldefen.realfire.ui.view.console;

import org.eclipse.ui.part.ViewPart;

/**
 * Base class of the application's views.
 */
public abstract class RfeViewPart extends ViewPart {
}
