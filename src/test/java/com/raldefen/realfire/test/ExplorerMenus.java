package com.raldefen.realfire.test;

import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.MenuBuilder;

/**
 * The Explorer's context menu as ContextMenuPopulator builds it for a node, and a click on one of
 * its items by path (e.g. "Tools", "Org Limits"). Runs on the UI thread.
 */
public final class ExplorerMenus {

	private ExplorerMenus() {
	}

	/** Builds the menu for the element and runs the item at the path; fails when it is not offered. */
	public static void click(Object element, String... path) throws Exception {
		IAction action = item(element, path);
		if (action == null) {
			throw new AssertionError("No menu item " + String.join(" > ", path) + " for " + element);
		}
		InWorkbench.ui(() -> action.run());
	}

	/** The action at the path in the menu built for the element, null when the menu does not offer it. */
	public static IAction item(Object element, String... path) throws Exception {
		return InWorkbench.ui(() -> {
			MenuManager root = new MenuManager();
			ContextMenuPopulator.populate(null, new MenuBuilder(root), element, List.of(element));
			IContributionItem found = root;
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
			return found instanceof ActionContributionItem ? ((ActionContributionItem) found).getAction() : null;
		});
	}

	/**
	 * Opens a control's context menu as a right click does (its Show listeners fill it) and clicks
	 * the item at the path later, on the UI thread's queue, so a dialog it opens does not block.
	 */
	public static void clickLater(Control control, String... path) throws Exception {
		InWorkbench.ui(() -> {
			Menu menu = control.getMenu();
			for (int i = 0; i < path.length; i++) {
				menu.notifyListeners(SWT.Show, new Event());
				MenuItem found = null;
				for (MenuItem item : menu.getItems()) {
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
					Display.getDefault().asyncExec(() -> item.notifyListeners(SWT.Selection, new Event()));
				}
			}
		});
	}

	/** The workbench window's content, where editors show their widgets. */
	public static Composite window() throws Exception {
		return InWorkbench.ui(() -> PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
	}
}
