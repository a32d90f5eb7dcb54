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
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.common.MenuBuilder;

/**
 * The Explorer's context menu as ContextMenuPopulator builds it for a node, and a click on one of
 * its items by path (e.g. "Tools", "Org Limits"). Runs on the UI thread.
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

	/** The first tool item under the parent whose text or tooltip is the given one. */
	public static ToolItem toolItem(Composite parent, String text) {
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
		Listener catcher = e -> {
			if (e.widget instanceof Menu) {
				shown[0] = (Menu) e.widget;
			}
		};
		InWorkbench.ui(() -> {
			Display.getDefault().addFilter(SWT.Show, catcher);
			Event arrow = new Event();
			arrow.detail = SWT.ARROW;
			item.notifyListeners(SWT.Selection, arrow);
		});
		try {
			InWorkbench.waitFor("the drop-down menu of " + label, () -> shown[0] != null);
		} finally {
			InWorkbench.ui(() -> Display.getDefault().removeFilter(SWT.Show, catcher));
		}
		InWorkbench.ui(() -> {
			Menu menu = shown[0];
			menu.notifyListeners(SWT.Show, new Event());
			for (MenuItem m : menu.getItems()) {
				if (label.equals(m.getText().replace("&", "").replaceAll("\\t.*", ""))) {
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
				if (item.getText().equals(name) || item.getText().startsWith(name + " ")) {
					Event click = new Event();
					click.item = item;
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
			return InWorkbench.ui(condition);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
