/*
 * Dynamic menu contribution that rebuilds its parent menu from the recent files list each time the
 * menu opens. fill hooks a listener onto the parent menu manager, and that listener adds a Clear
 * History action, a separator, then one action per recent file that opens that file.
 */
package com.raldefen.realfire.ui.recent;

import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.recent.RecentFiles;

import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Menu;

public class RecentFilesMenu extends ContributionItem {
	
	public RecentFilesMenu() {
		super("com.raldefen.realfire.ui.menu.RecentFilesMenu");
	}

	private IMenuListener menuListener = new IMenuListener() {

		@Override
		public void menuAboutToShow(IMenuManager manager) {
			manager.add(UiUtils.createAction("Clear History", (Runnable) () -> clearRecentFilesHistory()));
			manager.add(new Separator());
			RecentFiles.instance.getFiles().forEach(n -> addRecentFile(manager, n));
		}
		
		private void addRecentFile(IMenuManager manager, String name) {
			manager.add(UiUtils.createAction(name, (Runnable)()-> RecentFiles.instance.open(name)));
		}
		
	};
	
	@Override
	public void fill(Menu menu, int index) {
		IContributionManager mgr = getParent();
		if(mgr instanceof IMenuManager) {
			IMenuManager menuManager = ((IMenuManager) mgr);
			// Makes the manager empty the menu before every showing, so the listener builds a
			// fresh list instead of appending duplicates.
			menuManager.setRemoveAllWhenShown(true);
			menuManager.addMenuListener(menuListener);
		}
	}

	final void clearRecentFilesHistory() {
		// Short-circuits on an empty history, so no question is asked when there is nothing to
		// clear.
		boolean yes = !RecentFiles.instance.getItems().isEmpty() && 
			UiUtils.askQuestion("Clear Recent Files?", "Clear the recent files history?");
		if(yes) {
			RecentFiles.instance.clear();
		}
	}
}
