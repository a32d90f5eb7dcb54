/*
 * Menu creator that builds a new context menu on each request for a control and lets the supplied
 * contributor fill it through a MenuBuilder. Only the control form is supported; the menu-parent
 * form returns null.
 */
package com.raldefen.realfire.internal.common;

import java.util.function.Consumer;

import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class ContextMenuCreator implements IMenuCreator {

	private Consumer<MenuBuilder> menuContributor;
	/**
	 * Most recent menu built; dispose releases only this one.
	 */
	private Menu menu;

	public ContextMenuCreator(Consumer<MenuBuilder> menuContributor) {
		this.menuContributor = menuContributor;
	}

	@Override
	public void dispose() {
		if (menu != null) {
			menu.dispose();
		}
	}

	@Override
	public Menu getMenu(Control parent) {

		MenuManager menuManager = new MenuManager ();
		// A new manager and menu are made on each call, so the entries reflect the contributor's
		// state at that moment.
		menu = menuManager.createContextMenu(parent);
		
		menuContributor.accept(new MenuBuilder(menuManager, menu));
		
		return menu;
	}

	@Override
	public Menu getMenu(Menu parent) {
		return null;
	}

}
