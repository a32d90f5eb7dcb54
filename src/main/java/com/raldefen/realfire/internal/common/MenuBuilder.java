/*
 * Thin builder over a JFace menu manager that turns text, image names and runnables into actions,
 * submenus and check items. Each submenu is a new MenuManager wrapped in its own MenuBuilder, so
 * nested menus are built with the same calls. Separators passed through addContribution are
 * collapsed, so two in a row with no item between them give one.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;

public class MenuBuilder {

	private IMenuManager manager;
	/**
	 * Tracks whether the last entry added through addContribution was a separator; starting false
	 * lets a leading separator through.
	 */
	private boolean lastWasSeparator = false;
	private Menu menu;

	public MenuBuilder(String text, String imageName) {
		this(new MenuManager(text, UIResources.getImageDescriptor(imageName), null));
	}

	public MenuBuilder(IMenuManager manager) {
		this(manager, null);
	}

	public MenuBuilder(IMenuManager manager, Menu menu) {
		this.manager = manager;
		this.menu = menu;
	}

	public void addNoOpItem(String text) {
		addAction(UiUtils.createAction(text, () -> {}));
	}
	
	public void addItem(String text, Runnable handler) {
		addAction(UiUtils.createAction(text, handler));
	}

	public void addItemWithImage(String text, String image, Runnable handler) {
		addAction(UiUtils.createAction(text, image, handler));
	}

	public void addSeparator() {
		// Skips the duplicate check and leaves the flag unchanged.
		manager.add(new Separator());
	}

	public void addAction(IAction action) {
		manager.add(action);
		// Any action ends a run of separators.
		lastWasSeparator = false;
	}

	public void addContribution(IContributionItem contribution) {
		if (contribution instanceof Separator) {
			if (!lastWasSeparator) {
				lastWasSeparator = true;
				manager.add(contribution);
			}
		} else {
			lastWasSeparator = false;
			manager.add(contribution);
		}
	}

	public IMenuManager getManager() {
		return manager;
	}

	public void addSubmenu(MenuBuilder menu) {
		addContribution(menu.getManager());
	}

	public void addContribution(MenuBuilder menu) {
		addSubmenu(menu);
	}

	public MenuBuilder addSubmenu(String text) {
		return addSubmenu(text, null);
	}

	public MenuBuilder addSubmenu(String text, String image) {
		// The submenu is attached to this manager at once, so items added later to the returned
		// builder appear under it.
		MenuBuilder subMenu = new MenuBuilder(new MenuManager(text, UIResources.getImageDescriptor(image), null));
		addContribution(subMenu.getManager());
		return subMenu;
	}

	public MenuBuilder addSubmenu(String text, String image, Consumer<MenuBuilder> contributor) {
		MenuBuilder subMenu = addSubmenu(text, image);
		if (contributor != null) {
			contributor.accept(subMenu);
		}
		return subMenu;
	}

	public void addCheckItem(String text, boolean selected, Consumer<Boolean> handler) {
		// The action must exist before the handler can read its checked state, so the runnable
		// reaches the handler through this reference, which is filled in after the action is
		// added.
		AtomicReference<Runnable> ref = new AtomicReference<>();
		Action action = UiUtils.createAction(text, IAction.AS_CHECK_BOX, () -> {
			ref.get().run();
		});
		action.setChecked(selected);
		addAction(action);

		// The handler receives the checked state as it stands when the action runs.
		ref.set(() -> handler.accept(action.isChecked()));
	}

}
