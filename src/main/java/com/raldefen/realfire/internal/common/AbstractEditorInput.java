/*
 * Gives fixed answers for every IEditorInput method except getName, so a subclass has to supply
 * only its name.
 */
package com.raldefen.realfire.internal.common;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * Base of editor inputs that live only in memory: not in the recent-editors list, not restored on
 * restart, no image. The name doubles as tooltip unless a subclass says otherwise.
 */
public abstract class AbstractEditorInput implements IEditorInput {

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		// A subclass that overrides getName changes the tooltip too, unless it also overrides this
		// method.
		return getName();
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		// Answers null for every adapter type; a subclass must override this to offer one.
		return null;
	}
}
