/*
 * Opens the debug log streaming editor for a connection, runs anonymous Apex that prints a marker,
 * and waits until the marker shows up in the editor's parsed entries. A SOQL query then checks
 * that a TraceFlag exists for the current user. The enterprise edition is set first.
 */
package com.raldefen.realfire.ui.editor.debuglogeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.debuglogs.DebugLogService;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogContent;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.InWorkbench;

/** Tools > Stream Debug Logs: the user is traced and a new log of that user shows up in the streaming editor. */
class DebugLogStreamingEditorIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void streamsANewLogOfTheUser() throws Exception {
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		SalesforceConnection connection = connection();
		connection.getSobjectsList(true); // the objects as a paid edition lists them (with the tooling-only ones)
		ui(() -> DebugLogService.instance.openStreamingEditor(connection));
		DebugLogStreamingEditor editor = ui(() -> (DebugLogStreamingEditor) page().getActiveEditor());
		assertEquals("Debug Log Streaming - standin", ui(() -> editor.getPartName()));
		// The pause lets the streaming editor start before the Apex runs, so the new log is one
		// the editor should pick up.
		Thread.sleep(1500);
		connection.executeApexDefault("System.debug('streamed a3');");
		DebugLogContent content = (DebugLogContent) field(editor, "content");
		waitFor("the streamed log", () -> {
			try {
				// getDetails may return null, which String.valueOf turns into text instead of
				// failing.
				return ui(() -> content.getEntries().stream().anyMatch(e -> String.valueOf(e.getDetails()).contains("streamed a3")));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		// The TraceFlag query filters on the current user's id; one or more matching records
		// satisfy the check.
		assertTrue(connection.queryAllSoql("select Id from TraceFlag where TracedEntityId = '" + connection.getCurrentUser().getId() + "'",
				new org.eclipse.core.runtime.NullProgressMonitor()).getRecords().size() >= 1, "the user is traced");
	}
}
