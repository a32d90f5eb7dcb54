/*
 * Integration tests that drive the Debug Logs panel inside a running workbench against a live org
 * connection. openPanel opens the panel through the widgeted editor command and returns it from
 * the active window's shell, and count runs an all-rows SOQL query to poll the org's state. The
 * paid-edition test follows one server log through listing, tracing on and off, saving it locally
 * through a description dialog, and deleting it after a confirmation. The free-edition test checks
 * that only a notice is shown and no log table is built.
 */
package com.raldefen.realfire.internal.debuglogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.test.InWorkbench;

/** The Debug Logs panel of a connection (Tools > Debug Logs): server logs listed, tracing on/off, delete. */
class DebugLogsPanelIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/**
	 * The predicate accepts any panel, so if several Debug Logs panels are open, the first one
	 * found under the shell is returned.
	 */
	static DebugLogsPanel openPanel(SalesforceConnection connection) throws Exception {
		ui(() -> UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor",
				new DebugLogsEditorInput(connection)));
		return ui(() -> find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), DebugLogsPanel.class, p -> true));
	}

	/**
	 * Returns the number of matching records, which is 0 when nothing matches; the
	 * NullProgressMonitor means no progress is reported.
	 */
	static int count(SalesforceConnection c, String soql) {
		return c.queryAllSoql(soql, new NullProgressMonitor()).getRecords().size();
	}

	@Test
	void listsServerLogsTracesAndDeletes() throws Exception {
		// The edition is set first because without it the panel shows only the notice and no log
		// table, as the second test asserts.
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		connection.getSobjectsList(true); // the objects as a paid edition lists them (with the tooling-only ones)
		// Running anonymous Apex that writes a debug line gives the current user at least one
		// server log, so the list cannot stay empty.
		connection.executeApexDefault("System.debug('a2');");
		DebugLogsPanel panel = openPanel(connection);
		assertNotNull(panel);
		@SuppressWarnings("unchecked")
		DatatableViewer<DebugLog> server = ui(() -> find(panel, DatatableViewer.class, v -> true));
		// Rows arrive asynchronously, so the test polls; the checked exception from ui is rethrown
		// unchecked because the condition cannot throw it.
		waitFor("server logs", () -> {
			try {
				return ui(() -> server.getAllItems().size()) > 0;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		DebugLog log = ui(() -> server.getAllItems().get(0));
		assertEquals(connection.getCurrentUser().getId(), log.getUserId());

		String user = connection.getCurrentUser().getId();
		// Tracing is switched on reflectively, then the org is polled until exactly one TraceFlag
		// exists for the user, with exactly one DebugLevel carrying the expected name prefix.
		call(panel, "enableTracing", 1);
		waitFor("a trace flag", () -> count(connection, "select Id from TraceFlag where TracedEntityId = '" + user + "'") == 1);
		assertEquals(1, count(connection, "select Id from DebugLevel where DeveloperName like 'RealfireDefault_%'"));
		call(panel, "disableTracing");
		waitFor("no trace flag", () -> count(connection, "select Id from TraceFlag where TracedEntityId = '" + user + "'") == 0);

		ui(() -> server.setSelectedItem(log));
		// Save to Local: kept with a description in the connection's local list, with its file
		Display.getDefault().asyncExec(() -> {
			try {
				call(panel, "saveToLocal");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		org.eclipse.swt.widgets.Shell ask = shell("Debug logs description");
		ui(() -> find(ask, org.eclipse.swt.widgets.Text.class, t -> true).setText("kept by a2"));
		press(ask, "OK");
		// The file is written after the dialog closes, so the test waits for it before checking
		// the stored description.
		waitFor("the local log file", () -> DebugLogService.instance.logFile(connection, log).exists());
		assertTrue(DebugLogService.instance.loadContent(connection).getDebugLogs().stream()
				.anyMatch(l -> l.getId().equals(log.getId()) && "kept by a2".equals(l.getDescription())));

		// Deleting also asks for confirmation in a modal dialog, so it is queued the same way and
		// answered Yes.
		Display.getDefault().asyncExec(() -> {
			try {
				call(panel, "deleteLogs", true);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		press(shell("Delete logs"), "Yes");
		waitFor("the log gone from the list", () -> {
			try {
				return ui(() -> !server.getAllItems().contains(log));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The row leaving the table is not enough; the ApexLog record must also be gone on the
		// server.
		assertEquals(0, count(connection, "select Id from ApexLog where Id = '" + log.getId() + "'"), "deleted in the org");
	}

	@Test
	void freeEditionShowsTheNoticeOnly() throws Exception {
		SalesforceConnection connection = connection();
		DebugLogsPanel panel = openPanel(connection);
		// Both checks run in one ui call and are compared as a list, so a single failure message
		// shows which part was wrong.
		List<Object> parts = ui(() -> List.of(find(panel, TitledPanel.class, t -> true) != null,
				find(panel, DatatableViewer.class, t -> true) == null));
		assertEquals(List.of(true, true), parts);
		assertTrue(!ui(() -> com.raldefen.realfire.internal.license.check.LicenseGuard.instance.isDebugLogsEnabled()));
	}
}
