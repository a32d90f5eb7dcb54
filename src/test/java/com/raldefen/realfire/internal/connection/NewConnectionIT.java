/*
 * Drives the workbench UI to add Salesforce connections in several ways and checks what each
 * produces. The ways are the New Connection dialog, the connection-type chooser opened by
 * double-clicking an empty Explorer, an added config without a password that prompts for one, and
 * the Source Connection menu item. The results checked are the Explorer tree, the Manage
 * Connections table, the connection editor and a workspace project. The public static helpers
 * message, delete and shown are reused by other tests in the package. Any step that opens a modal
 * dialog is started with later or pressLater so the test thread stays free to find that dialog
 * with dialog(...) and press its buttons. Most tests switch to Enterprise before adding, since the
 * free edition keeps one connection.
 */
package com.raldefen.realfire.internal.connection;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.later;
import static com.raldefen.realfire.test.Dialogs.pressLater;
import static com.raldefen.realfire.test.Dialogs.type;
import static com.raldefen.realfire.test.ExplorerMenus.explorer;
import static com.raldefen.realfire.test.ExplorerMenus.node;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.widgets.FilePathPicker;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.sourceconnection.SourceConnectionDialog;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionRegistry;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerConnection;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.editor.ConnectionEditor;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;

/** Connections added (chooser, New Connection dialog, source folder), managed and opened; they list their objects. */
public class NewConnectionIT extends InWorkbench {

	/**
	 * Reads the TitleAreaDialog stored as the shell's data on the UI thread. An error message
	 * takes precedence and is prefixed "ERROR ", so callers tell failures apart with
	 * startsWith("ERROR"). The plain message may be null.
	 */
	public static String message(Shell shell) throws Exception {
		return ui(() -> {
			TitleAreaDialog d = (TitleAreaDialog) shell.getData();
			return d.getErrorMessage() != null ? "ERROR " + d.getErrorMessage() : d.getMessage();
		});
	}

	/** Deletes a connection a test added, as the Explorer's Delete does, so the next tests start from one connection. */
	public static void delete(SalesforceConnection connection) throws Exception {
		// deleteConnection opens a modal confirmation, so it is started with later. The test
		// thread then answers Yes and waits until the service no longer lists the connection.
		later(() -> ConnectionActions.deleteConnection(connection, null));
		press(shell("Delete Connection?"), "Yes");
		waitFor("the connection deleted", () -> !ConnectionService.instance.getConnections().contains(connection));
	}

	/** The text an RfeMessageDialog shows. */
	public static String shown(Shell messageDialog) throws Exception {
		// Returns the text of the first StyledText in the dialog, which is where an
		// RfeMessageDialog puts its message.
		return ui(() -> find(messageDialog, StyledText.class, t -> true).getText());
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
			// The password field has no handle on the dialog, so it is picked out by its
			// SWT.PASSWORD style bit.
			Text password = find(shell, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0);
			type(password, STAND_IN_PASSWORD);
		});
		// Test is pressed with later because it opens an RfeMessageDialog, which has to be closed
		// before the result shows in the title area.
		later(() -> press(shell, "Test"));
		press(dialog(RfeMessageDialog.class), "Close");
		// Waiting for either outcome makes a failed login fail on the assertEquals below with its
		// message instead of timing out. message throws a checked exception, which the supplier
		// rewraps as unchecked.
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

		// The Explorer lists the connection; expanding it connects and lists the stand-in's objects
		TreeViewer viewer = explorer();
		TreeItem conn = node(viewer, "added");
		// Expanding one level starts the connect, so the object nodes are only looked for after
		// isConnected turns true.
		ui(() -> viewer.expandToLevel(conn.getData(), 1));
		waitFor("connected", added::isConnected);
		assertNotNull(node(viewer, "added", "Objects", "Account"));
		assertNotNull(node(viewer, "added", "Objects", "Invoice"));
		// The query goes straight through the connection, outside the UI, to show the session
		// returns Account records.
		List<?> records = added.querySoql("select Id, Name from Account", new org.eclipse.core.runtime.NullProgressMonitor()).getRecords();
		assertTrue(records.size() > 0, "Account records");
		// deleting leaves the user's clipboard as it was
		ui(() -> UiUtils.copyToClipboard("kept"));
		NewConnectionIT.delete(added);
		assertEquals("kept", ui(() -> UiUtils.getClipboardText()));
	}

	@Test
	void dialogRefusesATakenNameAndATestWithoutPassword() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		command("com.raldefen.realfire.ui.command.NewConnection");
		Shell shell = dialog(ConnectionEditorDialog.class);
		// "STANDIN" in capitals clashes with the existing "standin" connection, which shows the
		// name check ignores case.
		ui(() -> type(((ConnectionEditorDialog) shell.getData()).nameText, "STANDIN"));
		assertTrue(message(shell).startsWith("ERROR Salesforce Connection or Source Folder Connection already exists"), message(shell));
		ui(() -> {
			ConnectionEditorDialog d = (ConnectionEditorDialog) shell.getData();
			type(d.nameText, "fresh");
			type(d.usernameText, STAND_IN_USER);
		});
		// Without a password, Test reports in the title area and opens no dialog, so press is
		// called directly rather than later.
		press(shell, "Test");
		assertEquals("ERROR Username and password are required for Password authentication", message(shell));
		// OK is refused while the error stands: "fresh" is not saved, and the dialog stays open
		// for the Cancel below.
		press(shell, "OK");
		assertEquals(null, ConnectionService.instance.findConnectionByName("fresh"));
		press(shell, "Cancel");
	}

	@Test
	void aConnectionExpandedWhileItConnectsListsItsChildrenOnceConnected() throws Exception {
		standIn();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		TreeViewer viewer = explorer();
		// Saved without a password, the connect started on adding asks for it: the node is expanded
		// while that connect runs, as a quick expand after adding does.
		ConnectionService.instance.addConnection(new ConnectionConfig().setName("asks").setOrgType(OrgType.production)
				.setAuthType(AuthType.credentials).setUsername(STAND_IN_USER).setVersion("58.0"));
		Shell credentials = dialog(CredentialsDialog.class);
		ExplorerConnection node = ExplorerConnectionRegistry.instance
				.getConnectionFor(ConnectionService.instance.findConnectionByName("asks"));
		ui(() -> viewer.expandToLevel(node, 1));
		// The expand's own load must finish before the password is given, so the test covers
		// children loaded before the connection is up being replaced once it connects.
		waitFor("the expand's load done", () -> node.getChildrenWithoutCheck() != null && !node.isLoading());
		ui(() -> type(find(credentials, Text.class, t -> (t.getStyle() & SWT.PASSWORD) != 0), STAND_IN_PASSWORD));
		pressLater(credentials, "OK");
		// its children listed once they are loaded (as expanding it again does)
		assertNotNull(node(viewer, "asks", "Objects"));
	}

	@Test
	void connectionTypeChooserOfTheEmptyExplorerStartsTheQuickConnectionPicked() throws Exception {
		// the stand-in connection other tests keep would reach the free edition's limit of one
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		TreeViewer viewer = explorer();
		// With the selection cleared, the double-click lands on no node, which is what opens the
		// connection-type chooser.
		ui(() -> viewer.setSelection(StructuredSelection.EMPTY));
		// notifyListeners runs the listeners at once on the UI thread and they open a modal
		// chooser, so the call is started with later.
		later(() -> viewer.getTree().notifyListeners(SWT.MouseDoubleClick, new Event()));
		Shell chooser = dialog(ConnectionTypeDialog.class);
		assertTrue(ui(() -> Dialogs.texts(chooser)).contains("What kind of connection would you like to add?"));
		pressLater(chooser, "Sandbox Credentials");
		Shell credentials = dialog(CredentialsDialog.class);
		// By the time the credentials dialog shows, the chooser is already disposed, so picking a
		// type replaces the chooser rather than stacking on it.
		assertTrue(ui(chooser::isDisposed));
		press(credentials, "Cancel");
	}

	@Test
	void manageConnectionsListsTheConnectionsAndOpensTheirDialogs() throws Exception {
		connection();
		command("com.raldefen.realfire.ui.command.OpenManageConnections");
		Shell manage = dialog(ManageConnectionsDialog.class);
		Table table = ui(() -> find(manage, Table.class, t -> true));
		// Row 0's four columns are joined with "|": name, username, org type and a Yes column,
		// giving "standin|<user>|Production|Yes".
		assertEquals("standin|" + STAND_IN_USER + "|Production|Yes", ui(() -> {
			TableItem row = table.getItem(0);
			return row.getText(0) + "|" + row.getText(1) + "|" + row.getText(2) + "|" + row.getText(3);
		}));
		ui(() -> {
			// SWT's setSelection does not fire events, so a Selection event is sent by hand to run
			// the dialog's selection handling as a click would.
			table.setSelection(0);
			table.notifyListeners(SWT.Selection, new Event());
		});
		pressLater(manage, "Rename...");
		press(dialog(RenameConnectionDialog.class), "Cancel");
		// the free edition's one connection is taken: a paid edition may add more
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		pressLater(manage, "New...");
		press(dialog(ConnectionEditorDialog.class), "Cancel");
		press(manage, "Close");
	}

	@Test
	void openingAConnectionShowsItsEditorWithTheOrgsOverview() throws Exception {
		SalesforceConnection con = connection();
		ExplorerMenus.click(con, "Open");
		// The editor opens asynchronously, so the test waits for the active editor to be a
		// ConnectionEditor, whose title joins "Connection - " and the connection name.
		waitFor("the connection editor", () -> ExplorerMenus.check(() -> ui(() -> page().getActiveEditor() instanceof ConnectionEditor)));
		assertEquals("Connection - standin", ui(() -> page().getActiveEditor().getTitle()));
		waitFor("the org's name in the overview", () -> ExplorerMenus.check(() -> ui(() -> Dialogs.texts(window()).contains("Stand-in Org"))));
	}

	@Test
	void sourceConnectionOfTheEnterpriseEditionMakesAProjectOverTheFolder() throws Exception {
		SalesforceConnection con = connection();
		// Before Enterprise is set, the Source Connection menu item is absent and item returns
		// null.
		assertNull(ExplorerMenus.item(con, "New", "New Connection", "Source Connection"), "Source connections are Enterprise");
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		File root = Files.createTempDirectory("source").toFile();
		// The folder gets src/objects, and the metadata path set below is "src", relative to the
		// chosen root.
		new File(root, "src/objects").mkdirs();
		ExplorerMenus.click(con, "New", "New Connection", "Source Connection");
		Shell shell = dialog(SourceConnectionDialog.class);
		ui(() -> {
			// The name field is the only empty Text when the dialog opens. The metadata path field
			// has no handle, so it is taken as the control right after its "Metadata Source Path"
			// label among that label's siblings.
			find(shell, Text.class, t -> t.getText().isEmpty()).setText("sources");
			find(shell, FilePathPicker.class, p -> true).setPath(root.getPath());
			Label path = find(shell, Label.class, l -> l.getText().equals("Metadata Source Path"));
			List<Control> row = Arrays.asList(path.getParent().getChildren());
			((Text) row.get(row.indexOf(path) + 1)).setText("src");
		});
		press(shell, "OK");
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("sources");
		// The finally removes the project from the workspace without deleting the folder's content
		// (deleteContent false, force true), so a failed assertion leaves no "sources" project
		// behind for later tests.
		try {
			assertTrue(project.isOpen() && project.hasNature("com.raldefen.realfire.ui.sourceconnection.RealfireSourceConnectionNature"));
			// The project's location is the chosen folder itself, so the project is made over the
			// folder rather than inside the workspace.
			assertEquals(root.getPath(), project.getLocation().toOSString());
			assertEquals("src", ProjectService.instance.getMetadataPath(project));
		} finally {
			project.delete(false, true, new NullProgressMonitor());
		}
	}
}
