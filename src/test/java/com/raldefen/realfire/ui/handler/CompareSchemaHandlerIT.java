/*
 * Drives the Compare Schema command end to end in a running workbench. The comparing test unlocks
 * a paid edition and connects a second user. It makes the two Account describes differ: the right
 * connection caches its describe first, then a field is deployed through the left one and the left
 * describe is refetched. It then runs the command, answers the two connection dialogs left then
 * right, and waits for the compare editor before reading its labels and trees through private
 * fields. The other test runs the command with one connection and expects the refusal dialog.
 */
package com.raldefen.realfire.ui.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.ConnectionSelectionDialog;
import com.raldefen.realfire.internal.connection.ConnectionCombo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.editor.compare.CompareEditor;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.FieldType;

/**
 * Metadata > Compare Schema picks two connections and opens the two-tree compare editor on
 * them; with one connection it says two are needed.
 */
class CompareSchemaHandlerIT extends InWorkbench {
	/**
	 * Run through Dialogs.command in both tests; if it differs from the registered command id, the
	 * dialogs never appear and the waits time out.
	 */
	private static final String COMMAND = "com.raldefen.realfire.ui.command.CompareSchema";

	@AfterEach
	void after() throws Exception {
		// Runs after every test, so the added second connection and the open compare editor do not
		// carry into the next test.
		cleanUp();
	}

	/** The stand-in org's second user, added as a second connection and connected. */
	private static SalesforceConnection second() throws Exception {
		ConnectionConfig config = new ConnectionConfig().setName("standin2").setOrgType(OrgType.production)
				.setAuthType(AuthType.credentials).setUsername("sales@standin.test").setVersion("58.0");
		// The password is stored for the config before the config is added, so the connection can
		// log in when connect() runs below.
		ConnectionService.instance.setPassword(config, "standin-pass2");
		ConnectionService.instance.addConnection(config);
		// addConnection takes only the config, so the live connection is looked up again by the
		// name set above; both places must use the same name.
		SalesforceConnection connection = ConnectionService.instance.findConnectionByName("standin2");
		// Connected before returning, so the caller can describe Account on it straight away.
		connection.connect(new NullProgressMonitor());
		return connection;
	}

	/**
	 * Answers one connection selection dialog: it waits for the dialog, selects the given
	 * connection in its combo on the UI thread and presses OK. The handler asks once per side, so
	 * the first call picks the left connection and the second the right one.
	 */
	private static void pick(SalesforceConnection connection) throws Exception {
		Shell shell = Dialogs.dialog(ConnectionSelectionDialog.class);
		// The predicate accepts any combo, so the first ConnectionCombo found in the dialog is
		// used.
		ui(() -> find(shell, ConnectionCombo.class, c -> true).setSelectedConnection(connection));
		press(shell, "OK");
	}

	/** The texts under the object's node of a tree, expanded as a click on it does. */
	private static List<String> fields(TreeViewer viewer, String object) {
		Tree tree = viewer.getTree();
		// Matches the top-level item's text exactly; get() throws NoSuchElementException when no
		// such node exists.
		TreeItem item = Arrays.stream(tree.getItems()).filter(i -> i.getText().equals(object)).findFirst().get();
		Event expand = new Event();
		expand.item = item;
		// The Expand event carrying the item is what makes a JFace TreeViewer create the real
		// children, as a click does; setExpanded alone would leave them unbuilt. Must run on the
		// UI thread, which is why the callers wrap it in ui().
		tree.notifyListeners(SWT.Expand, expand);
		item.setExpanded(true);
		return Arrays.stream(item.getItems()).map(TreeItem::getText).toList();
	}

	@Test
	void comparesTheObjectsAndFieldsOfTwoConnections() throws Exception {
		// the free edition allows one connection
		LicenseService.instance.setEdition(ProductEdition.professional);
		// The base connection; the editor's left label is expected to show its name, standin.
		SalesforceConnection left = connection();
		SalesforceConnection right = second();
		// the right connection has described Account before a field is added to it: only the left one's describe has it
		right.getCachedObjectDetails("Account");
		// Keeps the field name new on each run: for example nanoTime 123456789012 % 1_000_000 is
		// 789012, giving Compared789012__c, so a field left by an earlier run is not reused.
		String added = "Compared" + System.nanoTime() % 1_000_000 + "__c";
		CustomField field = new CustomField();
		field.setFullName("Account." + added);
		field.setLabel("Compared");
		field.setType(FieldType.Text);
		field.setLength(20);
		// Fails here if the deploy fails, rather than later in the tree checks.
		assertTrue(left.getMetadataManager().deployMetadata(MetadataType.CustomField, List.of(field), new NullProgressMonitor()).isSuccess());
		// Refetches the left describe with the new field, while the right cache from before the
		// deploy still lacks it; that difference is what the editor must report.
		left.getObjectDetailsNoCache("Account", true);

		Dialogs.command(COMMAND);
		pick(left);
		pick(right);
		// The editor opens asynchronously, so the check is polled; ui() throws a checked
		// exception, which the supplier cannot throw, hence the wrap.
		waitFor("the compare editor", () -> {
			try {
				return ui(() -> page().getActiveEditor() instanceof CompareEditor);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		CompareEditor editor = ui(() -> (CompareEditor) page().getActiveEditor());
		ui(() -> {
			// Private field names of CompareEditor; renaming those fields breaks these lookups.
			assertEquals("standin", ((Label) field(editor, "leftConnection")).getText());
			assertEquals("standin2", ((Label) field(editor, "lblRightConnection")).getText());
			List<String> leftFields = fields((TreeViewer) field(editor, "leftViewer"), "Account");
			List<String> rightFields = fields((TreeViewer) field(editor, "rightViewer"), "Account");
			// The field seen only on the left is marked with two spaces and "(only in standin)"
			// after its name.
			assertTrue(leftFields.contains(added + "  (only in standin)"), leftFields.toString());
			assertTrue(leftFields.contains("Name") && rightFields.contains("Name"), rightFields.toString());
			// The right tree may hold neither the new field nor any "only in" marker; an empty
			// list shows both connections agree on everything else under Account.
			assertEquals(List.of(), rightFields.stream().filter(t -> t.contains(added) || t.contains("only in")).toList());
		});
	}

	@Test
	void oneConnectionIsRefused() throws Exception {
		connection();
		// Guards the precondition: with a second connection the handler would go on to the
		// selection dialogs instead of refusing.
		assertEquals(1, ConnectionService.instance.getConnections().size(), "only the stand-in connection exists");
		Dialogs.command(COMMAND);
		assertNotNull(messageDialog("Two Connections Required"));
	}
}
