package com.raldefen.realfire.ui.view.executionhistory;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.executionhistory.ExecutionHistoryView2;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import org.eclipse.swt.widgets.Composite;

/***
 * Shows the execution history; a chosen item is opened in an editor with its
 * connection.
 */
@SuppressWarnings("restriction")
public class ExecutionHistoryView extends RfeViewPart {

	/**
	 * The ID of the view as specified by the extension.
	 */
	public static final String ID = "com.raldefen.realfire.ui.view.executionhistory.ExecutionHistoryView";

	/**
	 * Holds the most recently constructed view so the static filter setter can reach it.
	 */
	private static ExecutionHistoryView viewInstance;

	private ExecutionHistoryView2 historyWidget;

	/**
	 * The constructor.
	 */
	public ExecutionHistoryView() {
		viewInstance = this;
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// insertHistory is passed as the callback that opens a history item.
		historyWidget = new ExecutionHistoryView2(parent, null, this::insertHistory);
		
		parent.layout();

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	protected void insertHistory(ExecutionHistoryItem item) {
		// A null item is ignored.
		if(item == null) return;
		
		// If the connection lookup throws, the script is still opened, with a null connection.
		SalesforceConnection conn = Dtils.tryOf(() -> ConnectionService.instance
				.findConnectionByName(item.getConnection())).orElse(null);
		
		ScriptExecutor.openInEditor(conn, item.getType(), item.getText());
	}

	private void createActions() {

	}

	/**
	 * Initialize the toolbar.
	 */
	private void initializeToolBar() {
		getViewSite().getActionBars().getToolBarManager();
	}

	/**
	 * Initialize the menu. (no menu)
	 */
	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	/**
	 * Setting the focus to the viewer.
	 */
	@Override
	public void setFocus() {
		UiUtils.setFocusQuietly(historyWidget);

		AppLogger.ErrorLogger.logFocus(this.getClass());
	}

	/**
	 * Has no effect until createPartControl has built the widget.
	 */
	public void setFilter(String text) {
		if (historyWidget != null) {
			historyWidget.setFilter(text);
		}
	}

	/**
	 * Has no effect when no view has been constructed.
	 */
	public static void setExecutionHistoryFilter(String text) {
		if (viewInstance != null) {
			viewInstance.setFilter(text);
		}
	}

	@Override
	public void dispose() {
		UiUtils.disposeControl(historyWidget);
		historyWidget = null;
		if (viewInstance == this) {
			viewInstance = null;
		}

		super.dispose();
	}
}
