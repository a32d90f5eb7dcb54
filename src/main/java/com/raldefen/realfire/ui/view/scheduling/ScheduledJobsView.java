package com.raldefen.realfire.ui.view.scheduling;

import com.raldefen.realfire.internal.scheduledjobs.ScheduledJobsWidget;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/**
 * Eclipse view that hosts the scheduled jobs widget.
 */
public class ScheduledJobsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.scheduling.ScheduledJobsView";

	private ScheduledJobsWidget widget;

	public ScheduledJobsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		widget = new ScheduledJobsWidget(parent);
		parent.layout();
	}

	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
		UiUtils.setFocusQuietly(widget);
	}

	@Override
	public void dispose() {
		// The hosted panel is disposed before the part, so its event subscriptions are released.
		UiUtils.disposeControl(widget);
		super.dispose();
	}
}
