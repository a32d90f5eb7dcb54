package com.raldefen.realfire.internal.ui;

import static com.raldefen.realfire.internal.connection.NewConnectionIT.explorer;
import static com.raldefen.realfire.internal.connection.NewConnectionIT.item;
import static com.raldefen.realfire.internal.connection.NewConnectionIT.menuItem;
import static com.raldefen.realfire.internal.connection.NewConnectionIT.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

import com.raldefen.license.common.license.ProductEdition;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.favorite.FavoritesManager;
import com.raldefen.realfire.internal.favorite.model.FavoriteType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.test.ExplorerMenus;
import com.raldefen.realfire.test.InWorkbench;

/** C6 connect/disconnect, O3 record counts, O5 favorites: through the Explorer's context menu. */
class ExplorerMenuIT extends InWorkbench {

	static TreeItem node(TreeViewer viewer, String connection, String... path) throws Exception {
		TreeItem[] found = new TreeItem[1];
		waitFor("the Explorer node " + String.join("/", path), () -> {
			try {
				found[0] = ui(() -> {
					TreeItem n = item(viewer.getTree().getItems(), connection);
					for (String p : path) {
						if (n == null) {
							return null;
						}
						viewer.expandToLevel(n.getData(), 1);
						n = item(n.getItems(), p);
					}
					return n;
				});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return found[0] != null;
		});
		return found[0];
	}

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
		LicenseService.instance.setEdition(ProductEdition.free);
		TreeViewer viewer = explorer();
		TreeItem account = node(viewer, "standin", "Objects", "Account");
		assertNull(ui(() -> menuItem(viewer, account, "Set as Favorite")), "free edition has no favorites");

		LicenseService.instance.setEdition(ProductEdition.enterprise);
		ui(() -> select(menuItem(viewer, account, "Set as Favorite")));
		assertTrue(FavoritesManager.INSTANCE.isFavorite(con.getConfigId(), FavoriteType.sobject, "Account"));
		assertNotNull(ui(() -> menuItem(viewer, account, "Unset as Favorite")));
		ui(() -> select(menuItem(viewer, account, "Unset as Favorite")));
		assertFalse(FavoritesManager.INSTANCE.isFavorite(con.getConfigId(), FavoriteType.sobject, "Account"));
	}

	@Test
	void accurateRecordCountFromTheObjectMenuCountsTheStandInsRecords() throws Exception {
		SalesforceConnection con = connection();
		long contacts = con.querySoql("select Id from Contact", new NullProgressMonitor()).getRecords().size();
		TreeViewer viewer = explorer();
		TreeItem contact = node(viewer, "standin", "Objects", "Contact");
		ui(() -> select(menuItem(viewer, contact, "Record Count", "Refresh Record Count (accurate)")));
		waitFor("Contact's record count", () -> con.getSobjectSummary("Contact").getRecordCount() >= 0);
		assertEquals(contacts, con.getSobjectSummary("Contact").getRecordCount());
	}
}
