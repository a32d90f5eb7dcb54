/*
 * Shows SOQL explain results in a view that can take new queries unless pinned. createPartControl
 * builds the explain widget and a Pin View toolbar toggle. setNewInput passes a connection and
 * query to the widget's explain call. isReusable lets a caller pick this instance only when it is
 * unpinned and not loading. getSecondaryId hands out increasing ids for opening further instances.
 */
package com.raldefen.realfire.ui.view.soqlexplainresult;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.soqlexplain.SoqlExplainView2;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.ResourceManager;

public class SoqlExplainView extends RfeViewPart {

	public static final String ID = "com.raldefen.ui.view.soqlexplain.SoqlExplainView";
	/**
	 * Shared by all instances, so ids never repeat within a run.
	 */
	private static AtomicInteger secondaryId = new AtomicInteger();
	private SoqlExplainView2 widget;
	private Action actionPinView;
	/**
	 * Starts false and is flipped only by the pin action.
	 */
	boolean pinned;

	public SoqlExplainView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		widget = new SoqlExplainView2(parent);

		createActions();
		initializeToolBar();
		initializeMenu();

	}

	private void createActions() {
		actionPinView = new Action("Pin View",
				ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/pin_view.gif")) {
			@Override
			public void run() {
				// Each run flips the flag, so it follows the presses starting from unpinned.
				pinned = !pinned;
			}
		};

		// The checked state starts in line with pinned, which is false here.
		actionPinView.setChecked(pinned);
	}

	private void initializeToolBar() {
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		toolbarManager.add(actionPinView);
	}

	private void initializeMenu() {
		IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
	}

	@Override
	public boolean isReusable() {
		// An unpinned, idle view is reused; a pinned view or a running explain makes the caller
		// open another instance. widget must exist, so createPartControl must have run.
		if (pinned == false && widget.isLoading() == false) {
			return true;
		}

		return false;

	}

	public void setNewInput(SalesforceConnection conn, String soql) {
		widget.explain(conn, soql);
	}

	public static String getSecondaryId() {
		return String.valueOf(secondaryId.incrementAndGet());
	}

}
