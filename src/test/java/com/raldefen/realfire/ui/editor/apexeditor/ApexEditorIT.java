/*
 * Drives the Apex editor through its commands. The NewApexEditor command opens a new editor, text
 * is put into its document, and the ExecuteApex command runs it on the current connection; the
 * test then reads the Execute Apex message console. The console's length is recorded before each
 * run, so only the output that run added is examined. Other tests cover the refusal of empty text,
 * the read-only confirmation dialog, and the Log Levels dialog storing its choice as the default.
 * cleanUp runs after every test.
 */
package com.raldefen.realfire.ui.editor.apexeditor;

import static com.raldefen.realfire.test.Dialogs.click;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.ExplorerMenus.check;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.custom.StyledText;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.view.console.RaldefenConsoleView;

/** A new Apex editor from its command, executed from the Apex & Logs menu; the log's USER_DEBUG reaches the console. */
class ApexEditorIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

	/**
	 * Returns the document text of the console named Execute Apex, or an empty string while no
	 * such console exists, so the baseline length is zero before the first run.
	 */
	static String consoleText() throws Exception {
		return ui(() -> {
			for (IConsole c : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
				if (c.getName().equals("Execute Apex")) {
					return ((MessageConsole) c).getDocument().get();
				}
			}
			return "";
		});
	}

	@Test
	void newEditorExecutesApexAndPrintsTheUserDebugLine() throws Exception {
		SalesforceConnection connection = connection();
		int before = consoleText().length();
		ApexEditor editor = ui(() -> {
			PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.command.NewApexEditor", null);
			return (ApexEditor) page().getActiveEditor();
		});
		ui(() -> {
			assertTrue(editor.getInput().getURI().getPath().endsWith(".apex"), editor.getInput().getURI().toString());
			editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("System.debug('hello');");
			// The combo is refreshed before the connection is read, and the assertion expects it
			// to be the connection opened at the start of the test.
			editor.refreshConnectionsCombo();
			assertEquals(connection, editor.getConnection());
			// Apex & Logs > Execute Apex
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("com.raldefen.realfire.ui.command.ExecuteApex", null);
		});
		// The console is polled until it has grown past the recorded length and the new part
		// contains the debug text; the length check comes first, so substring only looks at output
		// added by this run.
		waitFor("the USER_DEBUG line in the console", () -> {
			try {
				String text = consoleText();
				return text.length() > before && text.substring(before).contains("hello");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		String printed = consoleText().substring(before);
		// The new text must hold both the numbered source line and the debug output, with a
		// closing bracket before the message and the connection's name.
		assertTrue(printed.contains("1: System.debug('hello');"), printed);
		assertTrue(printed.contains("] hello") && printed.contains("in standin"), printed);
		// Z10: the output is shown in the app's own, tinted console view, in a text area large enough to read.
		waitFor("the tinted console", () -> check(() -> page().findView(RaldefenConsoleView.Id) != null));
		ui(() -> {
			StyledText shown = find(window(), StyledText.class, t -> t.getText().contains("] hello"));
			// The size limits ensure the console text area was laid out large enough to read, not
			// collapsed to a sliver.
			assertTrue(shown.getSize().x > 200 && shown.getSize().y > 50, "console area " + shown.getSize());
		});
	}

	/** Nothing to run is refused in the toolbar; on a read-only connection a "No" prints nothing and frees the editor. */
	@Test
	void emptyTextAndDeclinedReadonlyRunDoNotExecute() throws Exception {
		SalesforceConnection connection = connection();
		ApexEditor editor = ui(() -> {
			PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.command.NewApexEditor", null);
			return (ApexEditor) page().getActiveEditor();
		});
		// The new editor's document is still empty, so executeApex must return false and run
		// nothing; the console length is taken only after this.
		assertEquals(false, ui(() -> editor.executeApex()));
		int before = consoleText().length();
		// The read-only flag is set on the connection's configuration and cleared in finally, so a
		// failing assertion does not leave later tests on a read-only connection.
		connection.getConfig().setReadonly(true);
		try {
			ui(() -> {
				editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("System.debug('ro');");
				return editor.executeApex();
			});
			// After No the console must not change; the fixed pause gives a run that should not
			// happen time to print before the lengths are compared.
			press(shell("Connection Readonly"), "No");
			Thread.sleep(1000);
			assertEquals(before, consoleText().length());
			// A second executeApex returning true shows the declined run freed the editor; its
			// confirmation is then answered Yes, and the ro output is awaited.
			assertTrue(ui(() -> editor.executeApex()), "a new run after the declined one");
			press(shell("Connection Readonly"), "Yes");
			waitFor("the run after Yes", () -> {
				try {
					return consoleText().substring(before).contains("] ro");
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
		} finally {
			connection.getConfig().setReadonly(false);
		}
	}

	/** The toolbar's Log Levels: the levels chosen are used for the next runs and become the stored default. */
	@Test
	void logLevelsChosenBecomeTheDefault() throws Exception {
		connection();
		// The stored default levels are saved first and written back in finally, so the test
		// leaves the preference as it found it.
		var before = com.raldefen.realfire.ui.preferences.Preferences.getDefaultDebugLogLevels();
		ApexEditor editor = ui(() -> {
			PlatformUI.getWorkbench().getService(IHandlerService.class)
					.executeCommand("com.raldefen.realfire.ui.command.NewApexEditor", null);
			return (ApexEditor) page().getActiveEditor();
		});
		// The click is posted with asyncExec, so this thread can go on to find the dialog it opens
		// and work it.
		org.eclipse.swt.widgets.Display.getDefault().asyncExec(() -> click(editor.getAdapter(org.eclipse.swt.widgets.Control.class), "Log Levels"));
		org.eclipse.swt.widgets.Shell dialog = dialog(DebugLogLevelsDialog.class);
		try {
			// The first LogLevelWidget found is set to FINEST; after Close, the wait expects the
			// stored default for APEX_CODE to become FINEST.
			ui(() -> find(dialog, LogLevelWidget.class, w -> true).setLogLevel(com.raldefen.realfire.internal.debuglogs.model.LogLevel.FINEST));
			press(dialog, "Close");
			var apexCode = com.raldefen.realfire.internal.debuglogs.model.LogCategory.APEX_CODE;
			waitFor("the levels stored as the default", () -> com.raldefen.realfire.internal.debuglogs.model.LogLevel.FINEST
					== com.raldefen.realfire.ui.preferences.Preferences.getDefaultDebugLogLevels().get(apexCode));
		} finally {
			com.raldefen.realfire.ui.preferences.Preferences.setDefaultDebugLogLevels(before);
		}
	}
}
