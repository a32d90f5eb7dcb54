/*
 * Wraps a progress monitor so each new task name is also shown on a ProgressPanel via the UI
 * thread before it is passed on to the wrapped monitor.
 */
package com.raldefen.realfire.internal.ui;

import com.raldefen.realfire.internal.common.ProgressMonitorWrapper;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;

import org.eclipse.core.runtime.IProgressMonitor;

class ProgressTaskNameForwarder extends ProgressMonitorWrapper {
	private final ProgressPanel view;

	ProgressTaskNameForwarder(IProgressMonitor monitor, ProgressPanel progressPanel) {
		super(monitor);
		this.view = progressPanel;
	}

	@Override
	public void setTaskName(String name) {
		UiUtils.runOnUiThread(() -> view.setMessage(name));
		super.setTaskName(name);
	}
	
}
