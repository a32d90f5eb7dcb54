/*
 * Hosts the recent-objects widget in an Eclipse view. createPartControl wraps the parent in a
 * DisposableComposite, builds the widget on it, then runs action, toolbar and menu setup in that
 * order. setFocus logs that the view was opened and passes focus to the widget.
 */
package com.raldefen.realfire.ui.view.recentobjects;

import com.raldefen.realfire.internal.common.widgets.DisposableComposite;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class RecentObjectsView extends RfeViewPart {

	public static final String ID = "com.raldefen.realfire.ui.view.recentobjects.RecentObjectsView";
	/**
	 * Named in full because it shares this class's simple name; stays null until createPartControl
	 * runs.
	 */
	private com.raldefen.realfire.internal.view.recentobjects.RecentObjectsView widget;
	
	public RecentObjectsView() {
	}


	@Override
	public void createPartControl(Composite parent) {
		DisposableComposite composite = new DisposableComposite(parent, SWT.NONE);
		widget = new com.raldefen.realfire.internal.view.recentobjects.RecentObjectsView(composite);
		
		createActions();
		initializeToolBar();
		initializeMenu();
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
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
		// The cast requires the widget to be an SWT Control at runtime; the workbench focuses a
		// part after creating its control, so widget is set by then.
		UiUtils.setFocusQuietly((Control) widget);
	}

}
