/*
 * A composite that swaps its content between a progress view and loaded content. runWithMessage
 * shows a ProgressPanel and runs onLoad in a background job. It then clears the children and calls
 * onLoaded on the UI thread to build the result, or clears them and reports the error if the load
 * fails. The busy flag drops requests made while a load is running.
 */
package com.raldefen.realfire.internal.connection.fieldhistory;

import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Composite;

public class LoadingPanel extends MarginDisposableComposite {

	private Consumer<IProgressMonitor> onLoad;
	
	private Consumer<Composite> onLoaded;

	private AtomicBoolean busy = new AtomicBoolean(false) ;

	private Composite self;

	public LoadingPanel(Composite parent, Consumer<Composite> init, Consumer<IProgressMonitor> onLoad, Consumer<Composite> onLoaded) {
		super(parent);
		this.onLoad = onLoad;
		this.onLoaded = onLoaded;
		self = this;
		
		if (init != null) {
			// The optional init callback fills the panel once at construction, before any load.
			init.accept(self);
		}
	}
	
	private void beginBusy() {
		UiUtils.runOnUiThread(() -> {
			UiUtils.disposeChildren(self);
		});
		
		endBusy();
	}

	private void endBusy() {
		UiUtils.runOnUiThread(() -> UiUtils.layoutIfAlive(self));
	}



	public void runWithMessage(String message) {
		if (busy.get()) {
			// do not process if busy
			return;
		}
		
		busy.set(true);
		beginBusy();
		new ProgressPanel(self, message, null);
		endBusy();
		
		UiUtils.createJob(message, false, monitor -> {
			try {
				onLoad.accept(monitor);
				beginBusy();
				// Skips rebuilding when the panel was disposed while the job ran.
				if (!self.isDisposed()) {
					UiUtils.runOnUiThread(() -> onLoaded.accept(self));
				}
			} catch (Exception e) {
				beginBusy();
				UiUtils.handleError(e);
			} finally {
				// Cleared in finally, so a failed load still allows the next reload.
				busy.set(false);
			}
			
			endBusy();
		});

	}

	@Override
	protected void checkSubclass() {
	}
	
}
