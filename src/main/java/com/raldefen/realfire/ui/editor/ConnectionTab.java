/*
 * Lists the tabs a connection editor can open on, each with the title of the tab it selects.
 */
package com.raldefen.realfire.ui.editor;

/**
 * The tab a connection editor opens on. Favorites and Objects are the same tab, filtered to the
 * favorite objects or showing all.
 */
public enum ConnectionTab {
	/**
	 * favorites and objects share the title Objects, so a tab name alone cannot tell them apart.
	 */
	overview("Overview"), favorites("Objects"), objects("Objects");

	private final String tabName;

	ConnectionTab(String tabName) {
		this.tabName = tabName;
	}

	/** The title of the tab in the editor's tab folder. */
	public String getTabName() {
		return tabName;
	}
}
