package com.raldefen.realfire.ui.handler;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.test.InWorkbench;

/** X6: Compare Schema from its command needs two connections; with one it says so. */
class CompareSchemaHandlerIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	@Test
	void oneConnectionIsRefused() throws Exception {
		connection();
		org.junit.jupiter.api.Assumptions.assumeTrue(ConnectionService.instance.getConnections().size() == 1,
				"only the stand-in connection exists");
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class)
						.executeCommand("com.raldefen.realfire.ui.command.CompareSchema", null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertNotNull(messageDialog("Two Connections Required"));
	}
}
