/*
 * Finds and clicks menu items as a user would, in three ways. item and click build the Explorer's
 * context menu through ContextMenuPopulator and walk its contribution items. menuItem, clickLater
 * and clickDropDown raise the real SWT menus with Show events and walk their MenuItems by text.
 * listedNode and node expand the Explorer tree to a node by label prefix. Clicks that may open a
 * modal dialog are queued with asyncExec, so the test thread can go on to answer it.
 */
package com.raldefen.realfire.test;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.ui.view.explorer.ExplorerView;

/**
 * The Explorer's context menu as ContextMenuPopulator builds it for a node, and a click on one of
 * its items by path (e.g. "Tools", "Org Limits"); the Explorer's tree, its nodes by label and their
 * right-click menus. Runs on the UI thread.
 */
public final class ExplorerMenus {

	private ExplorerMenus() {
	}

	/** Builds the menu for the element and clicks the item at the path; fails when it is not offered. */
	public static void click(Object element, String... path) throws Exception {
		IAction action = item(element, path);
		if (action == null) {
			throw new AssertionError("No menu item " + String.join(" > ", path) + " for " + element);
		}
		// queued, as a click is: a dialog the item opens does not block the caller
		InWorkbench.ui(() -> Display.getDefault().asyncExec(action::run));
	}

	/** The action at the path in the menu built for the element, null when the menu does not offer it. */
	public static IAction item(Object element, String... path) throws Exception {
		return InWorkbench.ui(() -> {
			MenuManager root = new MenuManager();
			// A fresh MenuManager is filled for the element alone, with no viewer, so each call
			// reflects the current state, such as an edition set just before.
			ContextMenuPopulator.populate(null, new MenuBuilder(root), element, List.of(element));
			IContributionItem found = root;
			// Each path step descends one level. When a label repeats, the last match wins because
			// the loop does not stop, and a step reached from an action returns null.
			for (String text : path) {
				if (!(found instanceof IMenuManager)) {
					return null;
				}
				IContributionItem next = null;
				for (IContributionItem item : ((IMenuManager) found).getItems()) {
					String label = item instanceof MenuManager ? ((MenuManager) item).getMenuText()
							: item instanceof ActionContributionItem ? ((ActionContributionItem) item).getAction().getText() : null;
					if (text.equals(label)) {
						next = item;
					}
				}
				found = next;
			}
			// A path that ends on a submenu also gives null, since only an action can be run.
			return found instanceof ActionContributionItem ? ((ActionContributionItem) found).getAction() : null;
		});
	}

	/** The Explorer view's tree, the view shown. */
	public static TreeViewer explorer() throws Exception {
		return InWorkbench.ui(() -> (TreeViewer) ((ExplorerView) InWorkbench.page().showView(ExplorerView.ID)).getSite().getSelectionProvider());
	}

	/**
	 * The Explorer node at the path under the connection's node (labels matched by their start),
	 * expanding to it; null while it is not listed or shows it is loading. Call on the UI thread.
	 */
	public static TreeItem listedNode(TreeViewer viewer, String connection, String... path) {
		// Labels match by prefix, so a node whose label adds text after the name still matches.
		TreeItem n = child(viewer.getTree().getItems(), connection);
		for (String p : path) {
			if (n == null) {
				return null;
			}
			// Expanding one level makes the viewer create the children before they are read. Until
			// they load, the label shows [Loading...], which gives null so that node keeps
			// waiting.
			viewer.expandToLevel(n.getData(), 1);
			n = child(n.getItems(), p);
		}
		return n == null || n.getText().contains("[Loading...]") ? null : n;
	}

	/** Waits for the Explorer node at the path under the connection's node (see listedNode). */
	public static TreeItem node(TreeViewer viewer, String connection, String... path) throws Exception {
		TreeItem[] found = new TreeItem[1];
		InWorkbench.waitFor("the Explorer node " + connection + "/" + String.join("/", path),
				() -> check(() -> (found[0] = InWorkbench.ui(() -> listedNode(viewer, connection, path))) != null));
		return found[0];
	}

	private static TreeItem child(TreeItem[] items, String prefix) {
		return Arrays.stream(items).filter(i -> i.getText().startsWith(prefix)).findFirst().orElse(null);
	}

	/** The Explorer's context menu entry at the path for a node, as a right click on the node builds it; null if absent. */
	public static MenuItem menuItem(TreeViewer viewer, TreeItem node, String... path) {
		Tree tree = viewer.getTree();
		tree.setSelection(node);
		// Setting the viewer's selection to its current value fires its selection listeners, since
		// selecting on the Tree alone does not, so the menu is built for this node.
		viewer.setSelection(viewer.getSelection());
		Rectangle b = node.getBounds();
		Event down = new Event();
		// The right-button MouseDown lands 2 pixels inside the node's left edge at mid-height. A
		// node at y 40 with height 20 gets the event at y 50.
		down.x = b.x + 2;
		down.y = b.y + b.height / 2;
		down.button = 3;
		tree.notifyListeners(SWT.MouseDown, down);
		Menu menu = tree.getMenu();
		MenuItem found = null;
		for (String name : path) {
			menu.notifyListeners(SWT.Show, new Event());
			// Ampersands are removed and names match by prefix, so Org matches a first item
			// labelled Org Limits.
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

	/**
	 * Opens a control's context menu as a right click does (its Show listeners fill it) and clicks
	 * the item at the path later, on the UI thread's queue, so a dialog it opens does not block.
	 */
	public static void clickLater(Control control, String... path) throws Exception {
		InWorkbench.ui(() -> {
			Menu menu = control.getMenu();
			for (int i = 0; i < path.length; i++) {
				// Show is sent before the items are read, because the menus are filled by their
				// Show listeners.
				menu.notifyListeners(SWT.Show, new Event());
				MenuItem found = null;
				for (MenuItem item : menu.getItems()) {
					// The match is exact after ampersands and any text from a tab onwards are
					// removed. For example, "&Refresh All\tF5" becomes Refresh All, and the last
					// match wins.
					if (path[i].equals(item.getText().replace("&", "").replaceAll("\t.*", ""))) {
						found = item;
					}
				}
				if (found == null) {
					throw new AssertionError("No menu item " + path[i] + " in the menu of " + control);
				}
				if (i < path.length - 1) {
					menu = found.getMenu();
				} else {
					MenuItem item = found;
					// Only the final item's selection is queued. The cascade steps run at once,
					// inside this ui call.
					Display.getDefault().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
				}
			}
		});
	}

	/** The first tool item under the parent whose text or tooltip is the given one. */
	public static ToolItem toolItem(Composite parent, String text) {
		// Disposed bars are passed over before their items are read.
		ToolBar bar = InWorkbench.find(parent, ToolBar.class, b -> !b.isDisposed() && itemOf(b, text) != null);
		return bar == null ? null : itemOf(bar, text);
	}

	private static ToolItem itemOf(ToolBar bar, String text) {
		for (ToolItem item : bar.getItems()) {
			if (text.equals(item.getText()) || text.equals(item.getToolTipText())) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Opens a drop-down tool item's menu as a click on its arrow does and clicks the item with the
	 * label later on the UI thread's queue.
	 */
	public static void clickDropDown(ToolItem item, String label) throws Exception {
		Menu[] shown = new Menu[1];
		// A display filter catches the Show event of whatever menu the drop-down raises, since
		// that menu is not reachable from the ToolItem.
		Listener catcher = e -> {
			if (e.widget instanceof Menu) {
				shown[0] = (Menu) e.widget;
			}
		};
		InWorkbench.ui(() -> {
			Display.getDefault().addFilter(SWT.Show, catcher);
			Event arrow = new Event();
			// A Selection event with detail ARROW is how SWT tells a click on a drop-down's arrow
			// from a click on its body.
			arrow.detail = SWT.ARROW;
			item.notifyListeners(SWT.Selection, arrow);
		});
		try {
			InWorkbench.waitFor("the drop-down menu of " + label, () -> shown[0] != null);
		} finally {
			// The filter is removed even when the wait fails, so later Show events are not caught.
			InWorkbench.ui(() -> Display.getDefault().removeFilter(SWT.Show, catcher));
		}
		InWorkbench.ui(() -> {
			Menu menu = shown[0];
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem m : menu.getItems()) {
				if (label.equals(m.getText().replace("&", "").replaceAll("\\t.*", ""))) {
					// The menu is hidden before the queued selection runs, so the item acts as
					// after a real click, with no menu left open.
					menu.setVisible(false);
					Display.getDefault().asyncExec(() -> m.notifyListeners(SWT.Selection, new Event()));
					return;
				}
			}
			throw new AssertionError("No item " + label + " in the drop-down menu");
		});
	}

	/**
	 * In a tree (the object picker's), checks (or, without check boxes, selects) the items whose
	 * text is the name or starts with it and a blank, as a click does.
	 */
	public static void checkItems(Tree tree, String... names) {
		for (TreeItem item : tree.getItems()) {
			for (String name : names) {
				// A name matches the whole text or a text that continues after a blank. Account
				// matches "Account X" but not "AccountX".
				if (item.getText().equals(name) || item.getText().startsWith(name + " ")) {
					Event click = new Event();
					click.item = item;
					// In a check-box tree the item is checked and the event's detail is CHECK, as
					// a click on the box reports. Otherwise the item is simply selected.
					if ((tree.getStyle() & SWT.CHECK) != 0) {
						item.setChecked(true);
						click.detail = SWT.CHECK;
					} else {
						tree.setSelection(item);
					}
					tree.notifyListeners(SWT.Selection, click);
				}
			}
		}
	}

	/** A condition checked on the UI thread, for waitFor. */
	public static boolean check(java.util.concurrent.Callable<Boolean> condition) {
		try {
			// Checked exceptions from the UI thread are wrapped as IllegalStateException, so the
			// condition can sit in a lambda that cannot throw them.
			return InWorkbench.ui(condition);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
