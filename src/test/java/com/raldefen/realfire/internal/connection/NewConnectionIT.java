package com.raldefen.realfire.internal.connection;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static com.raldefen.realfire.test.Dialogs.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

/** C1/C6/C9 and issue 14: a connection added through the New Connection dialog logs in, lists its objects. */
public class NewConnectionIT extends InWorkbench {

	public static String message(Shell shell) throws Exception {
		return ui(() -> {
			TitleAreaDialog d = (TitleAreaDialog) shell.getData();
			return d.getErrorMessage() != null ? "ERROR " + d.getErrorMessage() : d.getMessage();
		});
	}

	/** Deletes a connection a test added, as the Explorer's Delete does, so the next tests start from one connection. */
	public static void delete(SalesforceConnection connection) throws Exception {
		later(() -> ConnectionActions.deleteConnection(connection, null));
		press(shell("Delete Connection?"), "Yes");
		waitFor("the connection deleted", () -> !ConnectionService.instance.getConnections().contains(connection));
	}

	/** The text an RfeMessageDialog shows. */
	public static String shown(Shell messageDialog) throws Exception {
		return ui(() -> find(messageDialog, StyledText.class, t -> true).getText());
	}

	public static TreeViewer explorer() throws Exception {
		return ui(() -> (TreeViewer) ((ExplorerView) page().showView(ExplorerView.ID)).getSite().getSelectionProvider());
	}

	/** The Explorer's context menu entry at the path for a node, as a right click on the node builds it; null if absent. */
	public static MenuItem menuItem(TreeViewer viewer, TreeItem node, String... path) {
		Tree tree = viewer.getTree();
		tree.setSelection(node);
		viewer.setSelection(viewer.getSelection());
		Rectangle b = node.getBounds();
		Event down = new Event();
		down.x = b.x + 2;
		down.y = b.y + b.height / 2;
		down.button = 3;
		tree.notifyListeners(SWT.MouseDown, down);
		Menu menu = tree.getMenu();
		MenuItem found = null;
		for (String name : path) {
			menu.notifyListeners(SWT.Show, new Event());
			found = Arrays.stream(menu.getItems()).filter(i -> i.getText().replace("&", "").startsWith(name)).findFirst().orElse(null);
			if (found == null) {
				return null;
			}
			menu = found.getMenu();
		}
		return found;
	}

	public static void select(MenuItem item) {
		item.notifyListeners(SWT.Selection, new Event());
	}

	public static TreeItem item(TreeItem[] items, String prefix) {
		return Arrays.stream(items).filter(i -> i.getText().startsWith(prefix)).findFirst().orElse(null);
	}

	@Test
	void addsTestsAndConnectsACredentialsConnectionThenBrowsesItsObjects() throws Exception {
		standIn();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		command("com.raldefen.realfire.ui.command.NewConnection");
		Shell shell = dialog(ConnectionEditorDialog.class);
		ui(() -> {
			ConnectionEditorDialog d = (ConnectionEditorDialog) shell.getData();
			type(d.nameText, "added");
			type(d.usernameText, STAND_IN_USER);
			Text password = find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0);
			type(password, STAND_IN_PASSWORD);
		});
		later(() -> press(shell, "Test"));
		press(dialog(RfeMessageDialog.class), "Close");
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
					return item(objects.getItems(), "Account") != null && item(objects.getItems(), "Invoice") != null;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		List<?> records = added.querySoql("select Id, Name from Account", new org.eclipse.core.runtime.NullProgressMonitor()).getRecords();
		assertTrue(records.size() > 0, "Account records");
		NewConnectionIT.delete(added);
	}

	@Test
	void dialogRefusesATakenNameAndATestWithoutPassword() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		command("com.raldefen.realfire.ui.command.NewConnection");
		Shell shell = dialog(ConnectionEditorDialog.class);
		ui(() -> type(((ConnectionEditorDialog) shell.getData()).nameText, "STANDIN"));
		assertTrue(message(shell).startsWith("ERROR Salesforce Connection or Source Folder Connection already exists"), message(shell));
		ui(() -> {
			ConnectionEditorDialog d = (ConnectionEditorDialog) shell.getData();
			type(d.nameText, "fresh");
			type(d.usernameText, STAND_IN_USER);
		});
		press(shell, "Test");
		assertEquals("ERROR Username and password are required for Password authentication", message(shell));
		press(shell, "OK");
		assertEquals(null, ConnectionService.instance.findConnectionByName("fresh"));
		press(shell, "Cancel");
	}
}
