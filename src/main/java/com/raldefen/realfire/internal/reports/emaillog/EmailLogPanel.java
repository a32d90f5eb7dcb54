/*
 * Shows the entries of one email log CSV file in a searchable table. The constructor lays out a
 * toolbar above the table and then parses the file at once. Parsing runs through a progress runner
 * that loads the rows and then queues a filter pass on the UI thread, so the table shows only the
 * rows that match the toolbar's search text. The search box reapplies that filter each time it
 * changes, and table messages go to the toolbar's status label.
 */
package com.raldefen.realfire.internal.reports.emaillog;

import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.reports.emaillog.model.EmailLogEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.ProgressPanel;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class EmailLogPanel extends Composite {
	private DataTable<EmailLogEntry> table;
	private File logFile;
	private ProgressPanel statusLabel;
	private ActionToolBar toolBar;

	public EmailLogPanel(Composite parent, File logFile) {
		super(parent, SWT.NONE);
		this.logFile = logFile;
		GridLayout layout = new GridLayout(1, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		setLayoutData(new GridData(GridData.FILL_BOTH));

		// The toolbar must be built before buildTable, because the table's message sink and
		// refreshTable both read toolBar; building it first also places it above the table in the
		// one-column grid.
		buildToolbar(this);
		buildTable();

		parseFile();
	}

	private void buildTable() {
		DatatableConfig<EmailLogEntry> table = new DatatableConfig<>();
		table.setResizable(false);
		table.setName(getClass().getCanonicalName());
		table.setMessageSink(v -> toolBar.setStatusMessage(v));
		table.setAutoSize(true);
		table.setSelectable(true);

		table.addColumn("Time", ColumnType.datetime, 175, r -> r.getTime());
		table.addColumn("Sender", ColumnType.text, 300, r -> r.getSender());
		table.addColumn("Recipient", ColumnType.text, 300, r -> r.getRecipient());
		table.addColumn("Status", ColumnType.text, 150, r -> r.getStatus());
		table.addColumn("Email Size", ColumnType.number, 75, r -> r.getEmailSize());
		table.addColumn("Retry Count", ColumnType.number, 75, r -> r.getRetryCount());
		table.addColumn("Queue Time (secs)", ColumnType.number, 100, r -> r.getQueueTime());
		table.addColumn("Delivery Stage", ColumnType.text, 100, r -> r.getDeliveryStage());
		table.addColumn("Delivery Status", ColumnType.text, 100, r -> r.getDeliveryStatus());
		table.addColumn("Relay Host", ColumnType.text, 125, r -> r.getRelayHost());
		table.addColumn("Relay Port", ColumnType.text, 75, r -> r.getRelayPort());
		table.addColumn("Internal Id", ColumnType.text, 200, r -> r.getInternalId());
		table.addColumn("Message Id", ColumnType.text, 200, r -> r.getEmailMessageId());
		// The local config variable hides the field of the same name; the field gets the widget
		// built from that config.
		this.table = new DataTable<>(this, table);
		this.table.setLayoutData(UiUtils.createFillGridData());
	}

	private void buildToolbar(Composite parent) {
		toolBar = new ActionToolBar(parent);
		toolBar.addDefaultSearch(v -> refreshTable());

		toolBar.addSeparator()
				.addStatusLabel("Initializing...");
	}

	private void refreshTable() {
		table.filterRows(toolBar.getDefaultText());
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}

	/**
	 * A progress panel shows while the file is parsed, and the finally block disposes it whether
	 * parsing succeeds or throws. The filter pass is queued to the UI thread so that it touches
	 * the table there.
	 */
	private void parseFile() {
		showStatus("Parsing file " + logFile);
		try {
			UiUtils.runWithProgress("Parsing file " + logFile, m -> {
				table.setRows(EmailLogService.instance.parseEntries(logFile));
				UiUtils.runOnUiThread(() -> refreshTable());
			});
		} finally {
			removeStatusLabel();
		}
	}

	/**
	 * Disposes the current progress panel and queues a relayout on the UI thread so the freed
	 * space goes back to the table.
	 */
	private void removeStatusLabel() {
		UiUtils.disposeControl(statusLabel);
		UiUtils.runOnUiThread(() -> layout());
	}

	/**
	 * Keeps at most one progress panel: the old one is removed before a new one is added as the
	 * last child, which puts it below the table.
	 */
	private void showStatus(String msg) {
		removeStatusLabel();
		statusLabel = new ProgressPanel(this, msg, null);
		layout();
	}
	
}
