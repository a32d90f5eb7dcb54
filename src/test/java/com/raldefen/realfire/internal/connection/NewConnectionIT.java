package com.raldefen.realfire.internal.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.Test;

import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

/** C1/C6/C9 and issue 14: a connection added through the New Connection dialog logs in, lists its objects. */
class NewConnectionIT extends InWorkbench {

	static void command(String id) {
		Display.getDefault().asyncExec(() -> {
			try {
				PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The shell of an open dialog of the given class. */
	static Shell dialog(Class<?> type) throws Exception {
		Shell[] found = new Shell[1];
		waitFor("a " + type.getSimpleName(), () -> {
			try {
				found[0] = ui(() -> Arrays.stream(Display.getDefault().getShells())
						.filter(s -> s.isVisible() && type.isInstance(s.getData())).findFirst().orElse(null));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

	static void type(Text text, String value) {
		text.setText(value);
		text.notifyListeners(SWT.FocusOut, new Event());
	}

	static String message(Shell shell) throws Exception {
		return ui(() -> {
			TitleAreaDialog d = (TitleAreaDialog) shell.getData();
			return d.getErrorMessage() != null ? "ERROR " + d.getErrorMessage() : d.getMessage();
		});
	}

	static TreeViewer explorer() throws Exception {
		return ui(() -> (TreeViewer) ((ExplorerView) page().showView(ExplorerView.ID)).getSite().getSelectionProvider());
	}

	static TreeItem item(TreeItem[] items, String prefix) {
		return Arrays.stream(items).filter(i -> i.getText().startsWith(prefix)).findFirst().orElse(null);
	}

	@Test
	void addsTestsAndConnectsACredentialsConnectionThenBrowsesItsObjects() throws Exception {
		standIn();
		command("com.raldefen.realfire.ui.command.NewConnection");
		Shell shell = dialog(ConnectionEditorDialog.class);
		ui(() -> {
			ConnectionEditorDialog d = (ConnectionEditorDialog) shell.getData();
			type(d.nameText, "added");
			type(d.usernameText, STAND_IN_USER);
			Text password = find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0);
			type(password, STAND_IN_PASSWORD);
		});
		press(shell, "Test");
		waitFor("the test's answer", () -> {
			try {
				String m = message(shell);
				return m != null && (m.contains("successful") || m.startsWith("ERROR"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		assertEquals("Connection testing successful", message(shell));
		press(shell, "OK");
		SalesforceConnection added = ConnectionService.instance.findConnectionByName("added");
		assertNotNull(added, "connection saved");
		assertEquals(STAND_IN_USER, added.getConfig().getUsername());

		// C9: the Explorer lists the connection; expanding it connects and lists the stand-in's objects
		TreeViewer viewer = explorer();
		waitFor("the connection in the Explorer", () -> {
			try {
				return ui(() -> item(viewer.getTree().getItems(), "added") != null);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		ui(() -> viewer.expandToLevel(item(viewer.getTree().getItems(), "added").getData(), 1));
		waitFor("connected", added::isConnected);
		waitFor("the Objects node listing Account", () -> {
			try {
				return ui(() -> {
					TreeItem conn = item(viewer.getTree().getItems(), "added");
					TreeItem objects = item(conn.getItems(), "Objects");
					if (objects == null) {
						return false;
					}
					viewer.expandToLevel(objects.getData(), 1);
					return item(objects.getItems(), "Account") != null && item(objects.getItems(), "Invoice__c") != null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		List<?> records = added.querySoql("select Id, Name from Account", new org.eclipse.core.runtime.NullProgressMonitor()).getRecords();
		assertTrue(records.size() > 0, "Account records");
	}
}
