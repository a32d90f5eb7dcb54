/*
 * Shows the record count of one object in a read-only text under a toolbar with accurate and
 * approximate refresh buttons. refresh sets a busy text, asks the connection to recount inside a
 * progress task, and afterwards rewrites the text on the UI thread from the connection's object
 * summary. The controls are built on the first execute, which must come before any refresh.
 */
package com.raldefen.realfire.internal.editor.columns;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.Executable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.wb.swt.SWTResourceManager;

public class RecordCountWidget extends MarginDisposableComposite implements Executable {
	private SalesforceConnection connection;
	private String sobjectName;
	private Text recordCountText;
	/**
	 * Set while a recount is running, so further clicks are ignored until it ends.
	 */
	private boolean refreshing;

	public RecordCountWidget(Composite parent, SalesforceConnection connection, String sobjectName) {
		super(parent, SWT.NONE);
		this.connection = connection;
		this.sobjectName = sobjectName;
	}

	private void updateText() {
		// The update arrives after the background task, and the widget may have been closed by
		// then.
		if (recordCountText.isDisposed()) {
			return;
		}
		SobjectSummary sobjectSummary = connection.getSobjectSummary(sobjectName);

		// A negative count means no count has been taken yet.
		if (sobjectSummary.getRecordCount() < 0) {
			recordCountText.setText(
					"Record count is not calculated yet. Please refresh the record count to see the value.");
		} else {
			recordCountText.setText(new StringBuilder().append("Object has ")
					.append(UiUtils.formatLong(sobjectSummary.getRecordCount())).append(" records").append(" (retrieved at ")
					.append(UiUtils.formatDatetime(sobjectSummary.getRecordCountRefreshedTime())).append(")").toString());
		}

		// update() repaints at once instead of waiting for the next paint event.
		recordCountText.update();
	}

	public void refresh(boolean forceRefresh) {
		if (refreshing) {
			return;
		}
		refreshing = true;
		recordCountText.setText("Refreshing record count...");
		recordCountText.update();
		connection.runWithProgressFlag("Refreshing Record Count...", false, monitor -> {
			monitor.beginTask("Refreshing Record Count...", IProgressMonitor.UNKNOWN);

			try {
				connection.refreshRecordCounts(Dtils.listOf(sobjectName), forceRefresh, monitor);
			} finally {
				refreshing = false;
				UiUtils.runOnUiThread(this::updateText);
			}
		});
	}

	@Override
	public void execute() {
		if (recordCountText != null) {
			return;
		}
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.horizontalSpacing = 0;
		setLayout(gridLayout);

		ActionToolBar contextMenu = new ActionToolBar(this);

		contextMenu.addIconItem("refresh_remote.gif", "Refresh Accurate",
				"Refresh accurate record count. Executes a select count() query and hence can be slower", () -> refresh(true));
		contextMenu.addIconItem("refresh.png", "Refresh Approx",
				"Refreshes approximate record count. It is very fast but count could be vary from actual count by unpredictable number.",
				() -> refresh(false));

		recordCountText = new Text(this, SWT.READ_ONLY);
		recordCountText.setBackground(SWTResourceManager.getColor(SWT.COLOR_WIDGET_BACKGROUND));
		recordCountText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		recordCountText.setFont(UiUtils.getDialogFont());

		layout();
		updateText();
	}
}
