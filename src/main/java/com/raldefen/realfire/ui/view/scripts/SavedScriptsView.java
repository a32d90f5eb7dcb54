/*
 * Wraps the saved-scripts widget in a view and opens a chosen script in an editor. The widget gets
 * insertHistory as its callback, and insertHistory passes the script's type and text to
 * ScriptExecutor.openInEditor. setFocus focuses the widget and logs the opening; dispose disposes
 * the widget before the part itself.
 */
package com.raldefen.realfire.ui.view.scripts;

import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.model.SavedScript;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SavedScriptsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.scripts.SavedScriptsView";
	/**
	 * Named in full because it shares this class's simple name.
	 */
	private com.raldefen.realfire.internal.view.scripts.SavedScriptsView scriptsWidget;
	
	public SavedScriptsView() {
	}


	@Override
	public void createPartControl(Composite parent) {
		// The method reference is how a chosen script comes back to this view.
		scriptsWidget = new com.raldefen.realfire.internal.view.scripts.SavedScriptsView(parent, null, this::insertHistory);
		// The widget was added after the parent's last layout, so the parent is laid out again to
		// size it.
		parent.layout();
		
		createActions();
		initializeToolBar();
		initializeMenu();
	}
	
	protected void insertHistory(SavedScript his) {
		// A null script opens nothing.
		if(his == null) {
			return;
		}
		
		ScriptExecutor.openInEditor(null, his.getType(), his.getText());
	}

	private void createActions() {
	}

	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
	}

	private void initializeMenu() {
		IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		UiUtils.setFocusQuietly((Control) scriptsWidget);
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
	}

	@Override
	public void dispose() {
		// The widget is released here, before the workbench tears the part down.
		UiUtils.disposeControl((Control) scriptsWidget);
		super.dispose();
	}

}
