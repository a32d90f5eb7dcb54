/*
 * Click handler for the bulk job panel's button. With a non-blank job id, it asks the connection
 * to open a path of "/" followed by the id. With a blank id, it sends an error message to the
 * consumer instead.
 */
package com.raldefen.realfire.internal.dataload.ui.options;

import com.raldefen.realfire.internal.common.StatusMessage;
import com.raldefen.realfire.internal.common.widgets.CheckedSelectionAdapter;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.events.SelectionEvent;

class ViewJobListener extends CheckedSelectionAdapter {
	final BulkJobIdPanel panel;
	/**
	 * Raw Consumer. BulkJobIdPanel passes its StatusMessage error handler here.
	 */
	private final Consumer consumer;
	private final SalesforceConnection connection;

	ViewJobListener(BulkJobIdPanel panel, Consumer consumer, SalesforceConnection connection) {
		this.panel = panel;
		this.consumer = consumer;
		this.connection = connection;
	}

	@Override
	public void rfeWidgetSelected(SelectionEvent e) {
		if(StringUtils.isBlank(panel.jobIdText.getText())) {
			consumer.accept(StatusMessage.createError("Please enter a bulk job id and try again"));
			return;
		}
		
		// The id is used as typed, with no trimming. Text " abc" opens "/ abc", since only fully
		// blank text is rejected above.
		connection.openUrl("/" + panel.jobIdText.getText());
	}
}
