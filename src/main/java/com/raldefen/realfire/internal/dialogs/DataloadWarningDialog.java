/*
 * Builds a warning dialog that lists, one per line, the connections a dataload will write to,
 * before the user confirms the run.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.realfire.internal.connection.SalesforceConnection;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * Warns before a dataload writes records into Salesforce and names the connections it writes to.
 * Returns 0 from open when the user chooses to run it.
 */
public class DataloadWarningDialog extends MessageDialog {

	public DataloadWarningDialog(Shell parentShell, List<SalesforceConnection> connections, String dataloadName) {
		// Button 0, Run Dataload, is the default button, so pressing Enter confirms the run.
		super(parentShell, "Run Dataload", null, message(connections, dataloadName), MessageDialog.WARNING, 0,
				"Run Dataload", IDialogConstants.CANCEL_LABEL);
	}

	private static String message(List<SalesforceConnection> connections, String dataloadName) {
		// Each connection becomes a line "  - name", joined by newlines, so Dev and Prod give two
		// indented lines; a null or empty list shows (none), and the question is still asked.
		String names = connections == null || connections.isEmpty() ? "(none)"
				: connections.stream().map(c -> "  - " + c.getName()).collect(Collectors.joining("\n"));
		return "Dataload [" + dataloadName + "] will create or change records in the following Salesforce connections:\n\n"
				+ names + "\n\nDo you want to run it?";
	}
}
