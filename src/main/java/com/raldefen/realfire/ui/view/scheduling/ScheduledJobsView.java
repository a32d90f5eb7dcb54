/*
 * Eclipse view for scheduled jobs whose createPanel answer to PanelViewPart is a
 * ScheduledJobsWidget on the given parent.
 */
package com.raldefen.realfire.ui.view.scheduling;

import com.raldefen.realfire.ui.view.console.PanelViewPart;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Eclipse view that hosts the scheduled jobs panel (ScheduledJobsWidget).
 */
public class ScheduledJobsView extends PanelViewPart {

	/**
	 * View identifier, equal to this class's fully qualified name.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.scheduling.ScheduledJobsView";

	@Override
	protected Control createPanel(Composite parent) {
		// A new widget is built on each call, owned by the parent composite passed in.
		return new com.raldefen.realfire.internal.scheduledjobs.ScheduledJobsWidget(parent);
	}
}
