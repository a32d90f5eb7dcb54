/*
 * Subclass of ActionToolBar that only renames methods: each one forwards its arguments to the
 * matching ActionToolBar method and returns its result. No state is added here.
 */
package com.raldefen.realfire.internal.common.widgets;

import com.raldefen.realfire.internal.common.MenuBuilder;

import java.util.function.Consumer;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The action tool bar under its older name, with the older names of its items. Everything is done
 * by ActionToolBar.
 */
public class ActionToolbar extends ActionToolBar {

	public ActionToolbar(Composite parent) {
		super(parent);
	}

	public ToolItem addRefreshButton(Runnable action) {
		return addReloadItem(action);
	}

	public ToolItem addSaveButton(Runnable action) {
		return addSaveItem(action);
	}

	public ToolItem addImageButton(String icon, String tip, Runnable action) {
		return addNamedItem(icon, tip, action);
	}

	public ToolItem addRevertButton(String name, String tip, Runnable action) {
		return addUndoItem(name, tip, action);
	}

	public ToolItem addMenu(String name, String icon, Consumer<MenuBuilder> menuItems) {
		return addMenuItem(name, icon, menuItems);
	}

	/**
	 * The tag names the field, and getSearchText reads it back with the same tag.
	 */
	public void addSearchField(String tag, String message, String tip, Consumer<String> action) {
		addTextField(tag, message, tip, action);
	}

	public String getSearchText(String tag) {
		return getText(tag);
	}

	/**
	 * Goes to showError, so a warning is shown the same way as an error.
	 */
	public void showWarning(String message) {
		showError(message);
	}

	/**
	 * Returns whatever build returns, typed as ActionToolBar.
	 */
	public ActionToolBar finish() {
		return build();
	}
}
