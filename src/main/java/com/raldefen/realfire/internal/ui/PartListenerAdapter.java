package com.raldefen.realfire.internal.ui;

import org.eclipse.ui.IPartListener2;

/**
 * Part listener whose callbacks all do nothing, so a subclass overrides only those it needs.
 */
public class PartListenerAdapter implements IPartListener2 {
}
