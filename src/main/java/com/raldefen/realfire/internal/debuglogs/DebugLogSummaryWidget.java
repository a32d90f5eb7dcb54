/*
 * Lays out a resizable split with a log-category timeline on one side and an event-type count
 * table on the other, both built from the same DebugLogContent. The timeline pane gets one part of
 * the space and the event-type pane two parts. Calling refresh reloads the table rows from the
 * content's event type stats and asks the timeline to reload.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.LogEventTypeInfo;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.table2.DataTable;
import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.debuglogs.model.EventTypeStat;
import com.raldefen.realfire.internal.ui.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DebugLogSummaryWidget extends DisposableComposite {

	private DebugLogCategoryOverviewWidget	timeline;

	private DebugLogContent							content;

	private DataTable<EventTypeStat>				eventTypeTable;

	public DebugLogSummaryWidget(Composite parent, DebugLogContent content) {
		super(parent, SWT.NONE);
		this.content = content;

		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 3;
		gl.marginWidth = 3;
		setLayout(gl);

		// setWeights is called only after both panes exist, because SashForm needs one weight per
		// child.
		SashForm sash = new SashForm(this, 513);
		sash.setLayoutData(UiUtils.createFillGridData());

		createTimelinePane(sash);
		createEventTypesPane(sash);
		sash.setWeights(new int[] { 1, 2 });
	}

	private void createTimelinePane(Composite parent) {
		DisposableComposite timelineComp = new DisposableComposite(parent);
		Label label = new Label(timelineComp, SWT.WRAP);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		label.setText("Log Category Summary and Timeline");

		timeline = new DebugLogCategoryOverviewWidget(timelineComp, content);
		timeline.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

	}

	private void createEventTypesPane(SashForm sash) {
		DisposableComposite typesComp = new DisposableComposite(sash);
		Label label = new Label(typesComp, SWT.WRAP);
		label.setText("Event Types Summary");

		DatatableConfig<EventTypeStat> config = new DatatableConfig<>();
		config.setResizable(true);
		// The cell text is the reference-data tooltip for the type name, or null when the type has
		// no info.
		config.addColumn("Event Type", ColumnType.text, 250, e -> e.getType()).setTextProvider(r -> {
			LogEventTypeInfo ei = SfdcRefData.INSTANCE.getLogEventTypeInfo(r.getType().name());
			return ei == null ? null : ei.getTooltipString();
		});
		config.addColumn("Category", ColumnType.text, 150, e -> e.getType().getCategory());
		config.addColumn("Count", ColumnType.integer, 75, e -> e.getCount());

		eventTypeTable = new DataTable<>(typesComp, config);
		populateEventTypes();

	}

	/**
	 * Used both while building the pane and on refresh. It replaces the rows with the content's
	 * current stats and then redraws the table.
	 */
	private void populateEventTypes() {
		eventTypeTable.setRows(content.getEventTypeStats());
		eventTypeTable.refresh();
	}

	@Override
	protected void checkSubclass() {

	}

	/**
	 * Relies on the constructor having created both the table and the timeline.
	 */
	public void refresh() {
		populateEventTypes();
		timeline.reload();
	}
}
