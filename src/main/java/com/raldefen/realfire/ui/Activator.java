/*
 * Keeps a static reference to the running plug-in between start and stop, so code without an
 * instance can reach it through getDefault.
 */
package com.raldefen.realfire.ui;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator of the plug-in com.raldefen.realfire.core (Bundle-Activator in META-INF/MANIFEST.MF).
 * It keeps the running instance, through which callers reach the bundle, the preference store and
 * the dialog settings. While the plug-in is not started, getDefault() returns null.
 */
public class Activator extends AbstractUIPlugin {

	private static Activator plugin;

	public Activator() {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// Published only after the superclass start returns, so getDefault never returns a
		// half-started plug-in.
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Cleared before the superclass stop runs, so callers see null rather than a plug-in that
		// is shutting down.
		plugin = null;
		super.stop(context);
	}

	/**
	 * Returns the shared instance, or null while the plug-in is not started.
	 */
	public static Activator getDefault() {
		return plugin;
	}
}
