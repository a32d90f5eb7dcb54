/*
 * Horizontal strip with an optional stop button, a message label and a progress bar that cycles on
 * its own rather than tracking real work. A background job ticks every 200 ms and updates the bar
 * and label on the UI thread until the bar is disposed. setMessage only stores the text, which the
 * next tick displays. The stop button is wired to CancelSelectionListener, which disables stopItem
 * and calls setMessage.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ProgressMonitorWrapper;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.wb.swt.ResourceManager;

public class ProgressPanel extends MarginDisposableComposite {

	private ProgressBar progressBar;
	private Label messageLabel;
	private ToolBar toolBar;
	/**
	 * Visible within the package for CancelSelectionListener; it stays null when no cancel action
	 * was given.
	 */
	ToolItem stopItem;
	private String message;

	/**
	 * Create the composite. A stop button is shown only when a cancel action is given.
	 */
	public ProgressPanel(Composite parent, String message, Runnable cancelAction) {
		super(parent, SWT.NONE);
		// A blank or null message falls back to Executing.
		this.message = Dtils.firstNotBlank(message, "Executing");

		setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.verticalSpacing = 5;
		gridLayout.marginWidth = 3;
		gridLayout.marginHeight = 3;
		gridLayout.horizontalSpacing = 5;
		setLayout(gridLayout);

		// The toolbar is created even without a cancel action and takes the first of the three
		// grid columns.
		toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT);
		if (cancelAction != null) {
			stopItem = new ToolItem(toolBar, SWT.NONE);
			stopItem.addSelectionListener(new CancelSelectionListener(this, cancelAction));
			stopItem.setImage(ResourceManager.getPluginImage("com.raldefen.realfire.core", "icons/launch_stop.gif"));
			stopItem.setEnabled(true);
		}

		messageLabel = new Label(this, SWT.NONE);
		messageLabel.setText(this.message);

		progressBar = new ProgressBar(this, SWT.NONE);
		progressBar.setMaximum(100);
		progressBar.setMinimum(0);
		progressBar.setEnabled(false);
		progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));

		// Keeps cycling the bar and refreshing the message until the panel is disposed
		UiUtils.createJob("", true, monitor -> {
			ProgressMonitorWrapper wrapper = new ProgressMonitorWrapper(monitor);
			AtomicInteger ordinal = new AtomicInteger();
			AtomicInteger batchOrdinal = new AtomicInteger();
			// While each UI task runs before the next tick, the reset below keeps ordinal at or
			// below 100, so this condition stays true and the job ends through the disposed check.
			while (ordinal.get() <= 100) {
				ordinal.incrementAndGet();
				batchOrdinal.incrementAndGet();
				Dtils.sleepMs(200);

				if (progressBar.isDisposed()) {
					break;
				}

				UiUtils.runOnUiThread(() -> {
					if (progressBar.isDisposed()) {
						return;
					}
					// Wraps the counter, so 100 goes back to 1 and the bar shows 2 through 100
					// before starting again. A full sweep takes about 99 ticks, roughly 20
					// seconds.
					if (ordinal.get() + 1 > 100) {
						ordinal.set(1);
					}
					progressBar.setSelection(ordinal.get() + 1);
					messageLabel.setText(this.message);
				});
			}
		});

	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * The label is not set here; it picks up the text on the job's next tick, up to 200 ms later.
	 */
	public void setMessage(String msg) {
		this.message = msg;
		if (!UiUtils.isDisposedOrNull(this)) {
			layout();
		}
	}
}
