/*
 * Shows the results of a SOSL search in a datagrid placed inside a connection panel, with a
 * toolbar for refresh, stop, error details, copying the query, pinning and syntax help.
 * createPartControl must run first, because it builds the panel, the datagrid and the actions that
 * later methods use. setNewInput then passes a connection and query to the datagrid. The datagrid
 * gets this view as its ViewCallbacks and reports back through it to update the status item, the
 * title tooltip and which actions are enabled. isReusable and getSecondaryId let a caller decide
 * whether to reuse this view or open a new numbered instance.
 */
package com.raldefen.realfire.ui.view.soslresult;

import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.sosl.SoslDatagrid;
import com.raldefen.realfire.internal.view.datagrid.StatusContribution;
import com.raldefen.realfire.internal.view.datagrid.ViewCallbacks;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.wb.swt.ResourceManager;

public class SoslResultsView extends RfeViewPart implements ViewCallbacks {

	public static final String ID = "com.raldefen.realfire.ui.view.soslresult.SoslResultsView";
	/**
	 * Static, so the counter is shared by every instance of the view. The AtomicInteger gives
	 * concurrent callers distinct values.
	 */
	private static AtomicInteger secondaryId = new AtomicInteger();
	private String editorId;

	private Action actionRefresh;
	private Action actionStop;
	private Action actionViewQuery;
	private Action actionPinView;
	private Action actionHelp;
	private Action actionError;

	/**
	 * Toggled by the Pin View action. While true, isReusable always answers false, so the current
	 * results are kept.
	 */
	boolean pinned;

	private Composite container;
	private StatusContribution statusLineContributionItem;

	/**
	 * Created in createPartControl. isReusable, setNewInput, refreshActionsState and dispose all
	 * dereference it, so none of them may run before the controls exist.
	 */
	SoslDatagrid soslDatagrid;
	private ConnectionPanel connContainer;

	public SoslResultsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		GridLayout gl_parent = new GridLayout(1, false);
		gl_parent.marginWidth = 0;
		gl_parent.marginHeight = 0;
		gl_parent.verticalSpacing = 0;
		parent.setLayout(gl_parent);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// The results composite is a child of the connection panel, so the connection display
		// wraps the grid.
		connContainer = new ConnectionPanel(parent, null);

		container = new Composite(connContainer, SWT.NONE);
		GridLayout gl_container = new GridLayout();
		gl_container.verticalSpacing = 0;
		gl_container.marginWidth = 0;
		gl_container.marginHeight = 0;
		gl_container.horizontalSpacing = 0;
		container.setLayout(gl_container);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		soslDatagrid = new SoslDatagrid(container, this);
		soslDatagrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private void createActions() {
		statusLineContributionItem = new StatusContribution();

		actionRefresh = new Action("Refresh", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/refresh.png")) {
			@Override
			public void run() {
				soslDatagrid.refresh();
			}
		};

		actionHelp = new Action("Sosl Syntax Help",
				ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/linkto_help.gif")) {
			@Override
			public void run() {
				UiUtils.openUrl("https://developer.salesforce.com/docs/atlas.en-us.soql_sosl.meta/soql_sosl/sforce_api_calls_sosl_syntax.htm#sforce_api_calls_sosl_syntax");
			}
		};

		actionStop = new Action("Stop", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/launch_stop.gif")) {
			@Override
			public void run() {
				soslDatagrid.stop();
			}
		};

		actionViewQuery = new Action("View Soql", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/task_obj.gif")) {
			@Override
			public void run() {
				soslDatagrid.copySosl();
			}
		};

		actionPinView = new Action("Pin View", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/pin_view.gif")) {
			@Override
			public void run() {
				pinned = !pinned;
			}
		};

		// Setting a checked state makes this action show as a toggle button, and it starts in step
		// with the current pinned value.
		actionPinView.setChecked(pinned);

		actionError = new Action("Error", ResourceManager.getPluginImageDescriptor("com.raldefen.realfire.core", "icons/error.gif")) {
			@Override
			public void run() {
				soslDatagrid.showExecutionError();
			}
		};
	}

	private void initializeToolBar() {
		// The status item goes in first, so it sits at the start of the view toolbar, ahead of the
		// buttons.
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		toolbarManager.add(statusLineContributionItem);
		toolbarManager.add(actionRefresh);
		toolbarManager.add(actionStop);
		toolbarManager.add(actionError);
		toolbarManager.add(actionViewQuery);
		toolbarManager.add(actionPinView);
		toolbarManager.add(actionHelp);
	}

	private void initializeMenu() {
		getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		// Focus is only logged here; no widget is given focus.
		AppLogger.ErrorLogger.logFocus(getClass());
	}

	public boolean isReusable(String editorId) {
		// The view is reusable only when it is unpinned, idle and was opened by the same editor.
		// Appending "" turns a null argument into the text "null", and the comparison ignores
		// case. Example: a stored "Ed1" with an argument "ed1" returns true. If no editor id was
		// ever stored, equalsIgnoreCase(null) returns false.
		if (!pinned && soslDatagrid.isExecuting() == false)
			if ((editorId + "").equalsIgnoreCase(this.editorId))
				return true;
		return false;
	}

	public void setNewInput(SalesforceConnection checkedItem, String soql, String editorId) {
		// Stored for isReusable, so the next search of the same editor reuses this view.
		this.editorId = editorId;

		// checkedItem must be non-null, because its name is read further down for the part title.
		// The connection display is updated before the datagrid receives the new query.
		connContainer.setConnection(checkedItem);
		soslDatagrid.setInput(checkedItem, soql);
		container.layout();
		setPartName("Sosl Result - " + checkedItem.getName());
	}

	public static String getSecondaryId() {
		// Each call returns the next counter value as text: the first call gives "1" and the next
		// gives "2". This gives each opened instance its own secondary id.
		return "" + secondaryId.incrementAndGet();
	}

	@Override
	public void refreshActionsState() {
		// Stop is enabled only while a query exists and is still running. Refresh needs only a
		// query.
		actionError.setEnabled(soslDatagrid.hasError());
		actionRefresh.setEnabled(soslDatagrid.hasQuery());
		actionStop.setEnabled(soslDatagrid.isExecuting() && soslDatagrid.hasQuery());
		actionRefresh.setEnabled(soslDatagrid.hasQuery());
	}

	@Override
	public void setDirty(boolean dirty) {
	}

	@Override
	public void setDatagridTooltip(String message) {
		setTitleToolTip(message);
	}

	@Override
	public void setStatusError(String message) {
		statusLineContributionItem.showMessage(message);
	}

	@Override
	public void setStatus(String message) {
		statusLineContributionItem.setMessageText(message);
	}

	@Override
	public void dispose() {
		// The datagrid is released before the part itself is disposed.
		soslDatagrid.dispose();
		super.dispose();
	}
}
