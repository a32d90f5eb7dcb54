/*
 * Exercises the Explorer tree's context menus on the connection named standin. Each test finds a
 * node by its path of labels, looks up a menu item by its text and selects it. It then waits for
 * the effect on the connection, the favourites, the clipboard, the status line or a dialog. Menu
 * lookups and selections run through ui, while the waits check model state such as isConnected.
 * Several tests set the licence edition first because the items they use appear only in paid
 * editions. State a test changes, such as favourites, listeners or the login URL property, is put
 * back in finally.
 */
package com.raldefen.realfire.internal.ui;

import static com.raldefen.realfire.test.Dialogs.command;
import static com.raldefen.realfire.test.Dialogs.dialog;
import static com.raldefen.realfire.test.Dialogs.pressLater;
import static com.raldefen.realfire.test.ExplorerMenus.explorer;
import static com.raldefen.realfire.test.ExplorerMenus.menuItem;
import static com.raldefen.realfire.test.ExplorerMenus.node;
import static com.raldefen.realfire.test.ExplorerMenus.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.raldefen.common.sfdc.model.OrgType;
import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.common.widgets.RfeMessageDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.RenameConnectionDialog;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.view.explorer.ExplorerConnectionRegistry;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.test.Dialogs;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;
import com.raldefen.realfire.ui.model.AuthType;
import com.raldefen.realfire.ui.model.ConnectionConfig;

/** Connect/disconnect, rename/lock, housekeeping, Salesforce pages, record counts, favorites: through the Explorer's menus. */
class ExplorerMenuIT extends InWorkbench {

	@Test
	void disconnectsAndConnectsFromTheConnectionMenu() throws Exception {
		SalesforceConnection con = connection();
		TreeViewer viewer = explorer();
		TreeItem node = node(viewer, "standin");
		// The node shows the connected state once the Explorer has heard of the connection.
		waitFor("Disconnect in the menu", () -> ExplorerMenus.check(() -> ui(() -> menuItem(viewer, node, "Disconnect")) != null));
		assertNull(ui(() -> menuItem(viewer, node, "Connect")), "a connected connection offers no Connect");
		ui(() -> select(menuItem(viewer, node, "Disconnect")));
		waitFor("disconnected", () -> !con.isConnected());
		// A view still showing the org may reconnect it first; otherwise the menu offers Connect.
		waitFor("Connect in the menu", () -> con.isConnected()
				|| ExplorerMenus.check(() -> ui(() -> menuItem(viewer, node, "Connect")) != null));
		// Connect is selected only when nothing has reconnected in the meantime, because a
		// connected node offers no Connect item, as the earlier check shows.
		ui(() -> {
			if (!con.isConnected()) {
				select(menuItem(viewer, node, "Connect"));
			}
		});
		waitFor("connected again", con::isConnected);
	}

	@Test
	void favoritesAreAPaidFeatureAndSetFromTheObjectMenu() throws Exception {
		SalesforceConnection con = connection();
		// The same node later offers the item once the edition is enterprise, so the menu reflects
		// the edition at the moment it is built.
		LicenseService.instance.setEdition(ProductEdition.free);
		TreeViewer viewer = explorer();
		TreeItem account = node(viewer, "standin", "Objects", "Account");
		assertNull(ui(() -> menuItem(viewer, account, "Set as Favorite")), "free edition has no favorites");

		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ui(() -> select(menuItem(viewer, account, "Set as Favorite")));
		// Favourites are keyed by the connection's config id, the type sobject and the object
		// name.
		assertTrue(FavoritesManager.INSTANCE.isFavorite(con.getConfigId(), FavoriteType.sobject, "Account"));
		assertNotNull(ui(() -> menuItem(viewer, account, "Unset as Favorite")));
		ui(() -> select(menuItem(viewer, account, "Unset as Favorite")));
		assertFalse(FavoritesManager.INSTANCE.isFavorite(con.getConfigId(), FavoriteType.sobject, "Account"));
	}

	@Test
	void recordCountsFromTheObjectMenuAndTheReportsMenuCountTheStandInsRecords() throws Exception {
		SalesforceConnection con = connection();
		// The expected count comes from a direct SOQL query, so the menu's result is compared with
		// what the org holds.
		long contacts = con.querySoql("select Id from Contact", new NullProgressMonitor()).getRecords().size();
		TreeViewer viewer = explorer();
		TreeItem contact = node(viewer, "standin", "Objects", "Contact");
		ui(() -> select(menuItem(viewer, contact, "Record Count", "Refresh Record Count (accurate)")));
		// The wait takes any count of 0 or more as done, so a count below 0 is read as not yet
		// counted.
		waitFor("Contact's record count", () -> con.getSobjectSummary("Contact").getRecordCount() >= 0);
		assertEquals(contacts, con.getSobjectSummary("Contact").getRecordCount());

		// Reports > View Record Count counts the object selected in the Explorer
		List<Object> status = new CopyOnWriteArrayList<>();
		// Listening for Toolbar_InfoMessage captures the text the command shows on the status
		// line.
		EventSubscriptions subscription = new EventSubscriptions().subscribe(EventType.Toolbar_InfoMessage, e -> status.add(e.getData()));
		try {
			// the node as the Explorer holds it now (the refreshed count may have rebuilt its item)
			ui(() -> viewer.setSelection(new StructuredSelection(ExplorerConnectionRegistry.instance.getConnectionFor(con)
					.getExplorerEntity(con.getSobjectSummary("Contact")))));
			command("com.raldefen.realfire.ui.command.ViewRecordsCount");
			waitFor("the count on the status line", () -> !status.isEmpty());
		} finally {
			// The listener is removed in finally so a failed wait leaves none behind for later
			// tests.
			subscription.unsubscribe();
		}
		// For example, with 3 contacts the message reads Contact has 3 records.
		assertEquals("Contact has " + contacts + " records.", status.get(0));
	}

	@Test
	void favoritesAreListedAgainAfterAReconnectInAPaidEdition() throws Exception {
		SalesforceConnection con = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		TreeViewer viewer = explorer();
		// The favourite is set before the disconnect so the reload after reconnecting has one to
		// list.
		ui(() -> select(menuItem(viewer, node(viewer, "standin", "Objects", "Account"), "Set as Favorite")));
		try {
			ui(() -> select(menuItem(viewer, node(viewer, "standin"), "Disconnect")));
			waitFor("disconnected", () -> !con.isConnected());
			// A view still showing the org may reconnect it first; otherwise the menu's Connect does.
			waitFor("Connect in the menu", () -> con.isConnected()
					|| ExplorerMenus.check(() -> ui(() -> menuItem(viewer, node(viewer, "standin"), "Connect")) != null));
			ui(() -> {
				if (!con.isConnected()) {
					select(menuItem(viewer, node(viewer, "standin"), "Connect"));
				}
			});
			// the reload of the objects lists the favorites again, without waiting on itself
			assertNotNull(node(viewer, "standin", "Favorites", "Account"));
		} finally {
			// Removed in finally so a failed check does not leave Account a favourite of this
			// connection.
			FavoritesManager.INSTANCE.removeFavorite(con.getConfigId(), FavoriteType.sobject, "Account");
		}
	}

	@Test
	void renamesAndLocksAConnectionFromItsMenu() throws Exception {
		connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// The second connection uses the same user and password under another name.
		ConnectionConfig config = new ConnectionConfig().setName("second").setOrgType(OrgType.production)
				.setAuthType(AuthType.credentials).setUsername(STAND_IN_USER).setVersion("58.0");
		ConnectionService.instance.setPassword(config, STAND_IN_PASSWORD);
		ConnectionService.instance.addConnection(config);
		SalesforceConnection second = ConnectionService.instance.findConnectionByName("second");
		// a connection with background jobs under way is not renamed: they are let finish
		long[] idleSince = { 0 };
		waitFor("the new connection connected and idle", () -> {
			boolean idle = second.isConnected() && second.getActiveOperationCount() == 0;
			// idleSince holds the time the connection was first seen idle, or 0 while it is busy.
			// The wait ends only after more than 2000 ms of unbroken idleness: idle from t=1000
			// and still idle at t=3100 passes, while any busy moment resets the clock to 0.
			idleSince[0] = !idle ? 0 : idleSince[0] == 0 ? System.currentTimeMillis() : idleSince[0];
			return idle && System.currentTimeMillis() - idleSince[0] > 2000;
		});

		ExplorerMenus.click(second, "Rename");
		Shell rename = dialog(RenameConnectionDialog.class);
		ui(() -> find(rename, Text.class, t -> true).setText("renamed"));
		// OK is pressed through pressLater because it raises the Rename connection? question,
		// which is answered on the next line.
		pressLater(rename, "OK");
		press(shell("Rename connection?"), "Yes");
		waitFor("the connection renamed", () -> "renamed".equals(second.getName()));
		// The connection's folder takes the new name, so the rename is made on disk as well as in
		// the model.
		assertTrue(new File(WorkspaceManager.instance.getConnectionDir(second)).getPath().endsWith("renamed"));
		assertNotNull(node(explorer(), "renamed"));

		ExplorerMenus.click(second, "Enable Readonly");
		waitFor("locked", () -> second.getConfig().isReadonly());
		assertNull(ExplorerMenus.item(second, "Enable Readonly"), "a locked connection offers only the unlock");
		ExplorerMenus.click(second, "Disable Readonly");
		waitFor("unlocked", () -> !second.getConfig().isReadonly());
	}

	@Test
	void housekeepingCopiesTheFolderChecksMetadataAccessAndClearsTheCache() throws Exception {
		SalesforceConnection con = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// This item puts the connection's directory path on the clipboard as text, and the wait
		// compares the clipboard with getConnectionDir.
		ExplorerMenus.click(con, "Tools", "Other", "Copy Connection Folder");
		waitFor("the folder on the clipboard", () -> ExplorerMenus.check(() -> ui(() -> WorkspaceManager.instance
				.getConnectionDir(con).equals(new Clipboard(Display.getDefault()).getContents(TextTransfer.getInstance())))));

		ExplorerMenus.click(con, "Tools", "Other", "Check Metadata Api Access");
		// The access check reports through an RfeMessageDialog, whose texts are joined so the
		// message can be searched.
		Shell access = dialog(RfeMessageDialog.class);
		String shown = ui(() -> Dialogs.texts(access));
		assertTrue(shown.contains("You have metadata api access in connection standin"), shown);
		press(access, "Close");

		// A marker file in the cache directory shows whether Clear Connection Cache empties it;
		// mkdirs covers a cache directory that does not exist yet.
		File marker = new File(WorkspaceManager.instance.getConnectionCacheDir(con), "marker.json");
		marker.getParentFile().mkdirs();
		Files.writeString(marker.toPath(), "{}");
		ExplorerMenus.click(con, "Tools", "Other", "Clear Connection Cache");
		press(shell("Clear Cache?"), "Yes");
		waitFor("the cache cleared and the connection back", () -> !marker.exists() && con.isConnected());
	}

	@Test
	void salesforcePagesOpenThroughTheFrontdoorOfTheSessionsOwnServer() throws Exception {
		SalesforceConnection con = connection();
		LicenseService.instance.setEdition(ProductEdition.enterprise);
		// the login host is not the org's own (as login.salesforce.com is not the instance's)
		String login = System.getProperty(OrgType.LOGIN_URL_PROPERTY);
		// The action is looked up before the property changes, so only its run sees the altered
		// login URL.
		IAction setupPage = ExplorerMenus.item(con, "Open Salesforce UI", "Setup Page");
		System.setProperty(OrgType.LOGIN_URL_PROPERTY, login.replace("localhost", "127.0.0.1"));
		String out;
		try {
			out = printed(() -> ui(setupPage::run));
		} finally {
			// Restored in finally so later tests keep the original login URL.
			System.setProperty(OrgType.LOGIN_URL_PROPERTY, login);
		}
		// The URL is the text after "Opening " up to the end of that line in what the action
		// prints.
		String url = StringUtils.substringBefore(StringUtils.substringAfter(out, "Opening "), "\n").trim();
		// retURL is the setup page path encoded for a URL, so /setup/forcecomHomepage.apexp
		// becomes %2Fsetup%2FforcecomHomepage.apexp.
		assertEquals(con.getSession().getServerUrl() + "/secur/frontdoor.jsp?sid=" + con.getSession().getSessionId()
				+ "&retURL=%2Fsetup%2FforcecomHomepage.apexp", url);
	}
}
