package com.raldefen.realfire.ui.editor.apexeditor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.test.InWorkbench;

// jobsA-owned
/** A1: a new Apex editor from its command, executed from its toolbar; the log's USER_DEBUG reaches the console. */
class ApexEditorIT extends InWorkbench {

	@AfterEach
	void after() throws Exception {
		cleanUp();
	}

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

	/** Clicks the tool item with the text in the nearest tool bar above the control's ancestors. */
	static void click(org.eclipse.swt.widgets.Control from, String text) {
		for (Composite c = from.getParent(); c != null; c = c.getParent()) {
			ToolBar bar = find(c, ToolBar.class, b -> java.util.Arrays.stream(b.getItems()).anyMatch(i -> text.equals(i.getText())));
			if (bar != null) {
				for (ToolItem i : bar.getItems()) {
					if (text.equals(i.getText())) {
						i.notifyListeners(SWT.Selection, new Event());
						return;
					}
				}
			}
		}
		throw new AssertionError("No tool item " + text);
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
			editor.refreshConnectionsCombo();
			assertEquals(connection, editor.getConnection());
			click(editor.getAdapter(org.eclipse.swt.widgets.Control.class), "Execute");
		});
		waitFor("the USER_DEBUG line in the console", () -> {
			try {
				String text = consoleText();
				return text.length() > before && text.substring(before).contains("hello");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		String printed = consoleText().substring(before);
		assertTrue(printed.contains("1: System.debug('hello');"), printed);
		assertTrue(printed.contains("USER_DEBUG") && printed.contains("in standin"), printed);
	}
}
