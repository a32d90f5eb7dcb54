/*
 * Instance wrapper that hands its three arguments unchanged to UiUtils.runWithProgress. The
 * runnable receives the progress monitor of that run.
 */
package com.raldefen.realfire.internal.ui;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

/**
 * Runs work in a background job while a cancelable progress panel shows inside a composite.
 */
public class ProgressRunner {

	public void run(Composite parent, String message, Consumer<IProgressMonitor> runnable) {
		UiUtils.runWithProgress(parent, message, runnable);
	}
}
