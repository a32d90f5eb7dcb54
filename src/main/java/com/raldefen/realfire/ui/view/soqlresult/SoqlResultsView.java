/*
 * Shows SOQL query results in an editable data grid inside a connection panel, and acts as a
 * saveable part so unsaved grid edits are handled on close. Each of the three input methods
 * (query, single-record filter, new records) sets the panel's connection, starts the grid and
 * names the part. isReusable uses the pin state, whether a query is running, and editorId to
 * decide if a caller may reuse this instance. The grid reports status and tooltips back through
 * ViewCallbacks, isDirty reads the grid, and doSave calls the grid's saveChanges.
 */
package com.raldefen.realfire.ui.view.soqlresult;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionPanel;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.datagrid.SoqlDataGrid;
import com.raldefen.realfire.internal.view.datagrid.StatusContribution;
import com.raldefen.realfire.internal.view.datagrid.ViewCallbacks;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.view.console.RfeViewPart;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.ISaveablePart2;

public class SoqlResultsView extends RfeViewPart implements ViewCallbacks, ISaveablePart2 {

	public static final String ID = "com.raldefen.realfire.ui.view.soqlresult.SoqlResultsView";
	private static AtomicInteger secondaryId = new AtomicInteger();
	/**
	 * Tags the source of the results; isReusable compares it ignoring case. New-records mode sets
	 * a random UUID, so those views will not match editor ids passed in.
	 */
	private String editorId;
	private Action actionPinView;
	private boolean pinned;
	private Composite container;
	private StatusContribution statusLineContributionItem;
	private SoqlDataGrid soqlDatagrid;
	private IToolBarManager toolbarManager;
	private ConnectionPanel connContainer;

	public SoqlResultsView() {
	}

	@Override
	public void createPartControl(Composite parent) {
		// Zero margins and spacing let the connection panel and grid fill the part edge to edge.
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.verticalSpacing = 0;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		connContainer = new ConnectionPanel(parent, null);
		
		container = new Composite(connContainer, SWT.NONE);
		GridLayout containerLayout = new GridLayout();
		containerLayout.verticalSpacing = 0;
		containerLayout.marginWidth = 0;
		containerLayout.marginHeight = 0;
		containerLayout.horizontalSpacing = 0;
		container.setLayout(containerLayout);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		// Passing this as ViewCallbacks routes the grid's status, error and tooltip calls to the
		// methods below.
		soqlDatagrid = new SoqlDataGrid(container, this, true);
		soqlDatagrid.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));

		createActions();
		initializeToolBar();
		initializeMenu();
	}

	private void createActions() {
		// The status item is created here because initializeToolBar adds it next, so this order
		// must hold.
		statusLineContributionItem = new StatusContribution();
		// The flag is read by isReusable, so pinning keeps this view's results from being
		// replaced.
		actionPinView = UiUtils.createAction("Pin View", "pin_view.gif", () -> {
			pinned = !pinned;
		});
		actionPinView.setChecked(pinned);
	}

	private void initializeToolBar() {
		toolbarManager = getViewSite().getActionBars().getToolBarManager();
		toolbarManager.add(statusLineContributionItem);
		toolbarManager.add(actionPinView);
	}

	private void initializeMenu() {
		IMenuManager menuManager = getViewSite().getActionBars().getMenuManager();
	}

	@Override
	public void setFocus() {
		AppLogger.ErrorLogger.logViewOpened(this.getClass());
	}

	public boolean isReusable(String editorId) {
		try {
			// The "" + prefix turns a null argument into "null", so the call has a receiver; e.g.
			// "ABC" matches a stored "abc", while a null argument against a null stored id gives
			// false.
			if (pinned == false && soqlDatagrid != null && soqlDatagrid.isQueryRunning() == false
					&& ("" + editorId).equalsIgnoreCase(this.editorId)) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// A grid that throws while being checked is treated as not reusable.
			return false;
		}

	}

	public void setNewInputNewRecordsMode(SalesforceConnection conn, String sobject, List<SfdcRecord> recs) {
		// A fresh random id keeps editors from reusing a view that holds unsaved new records.
		this.editorId = UiUtils.randomUuid();
		connContainer.setConnection(conn);
		soqlDatagrid.startNewRecords(conn, sobject, recs);

		setPartName(sobject + " - New Records - " + conn.getName());
		// This fires a dirty-property change so the workbench reads isDirty again, which asks the
		// grid.
		setDirty(true);
	}
	
	public void setNewInput(String name, SalesforceConnection conn, String soql, int maxBatchSize,
			SoqlQueryOptions options, String editorId) {
		// Name "Accounts" on connection "Prod" gives "Soql Result - Accounts - Prod"; a blank name
		// gives "Soql Result  - Prod" with two spaces.
		setPartName("Soql Result " + (Dtils.isBlank(name) ? "" : ("- " + name)) + " - " + conn.getName());
		soqlDatagrid.runSoqlWithOptions(conn, soql, maxBatchSize, options);
		connContainer.setConnection(conn);

		// Stored so later isReusable calls from the same editor can match this view.
		this.editorId = editorId;
	}

	public void setNewInput(SalesforceConnection conn, String sobject, String recId) {
		if (sobject == null) {
			// With no object name given, the connection resolves it from the record id.
			sobject = conn.getObjectNameForId(recId);
		}
		soqlDatagrid.runSoqlWithFilter(conn, sobject, recId);
		connContainer.setConnection(conn);

		setPartName(sobject + " " + recId + " - " + conn.getName());
	}

	public static String getNewSecondaryId() {
		return String.valueOf(secondaryId.incrementAndGet());
	}

	@Override
	public void refreshActionsState() {
		try {
			int actionState = soqlDatagrid.isQueryRunning() == false && soqlDatagrid.hasNextBatch() ? 1 : 0;
		} catch (Exception e) {
			AppLogger.ErrorLogger.logWithException("Exception while refreshing action states", e);
		}
	}

	
	@Override
	public void setDatagridTooltip(String toolTip) {
		// The grid's tooltip becomes the part's title tooltip.
		setTitleToolTip(toolTip);
	}

	@Override
	public void setStatusError(String message) {
		// Errors go through showMessage, while plain status only replaces the text.
		statusLineContributionItem.showMessage(message);
	}

	@Override
	public void setStatus(String message) {
		statusLineContributionItem.setMessageText(message);
	}

	@Override
	public void dispose() {
		// Nulling the grid lets isDirty and isReusable return false through their null checks
		// after disposal.
		soqlDatagrid.dispose();
		soqlDatagrid = null;
		super.dispose();
	}

	public String getEditorId() {
		return editorId;
	}

	public SoqlResultsView setEditorId(String editorId) {
		this.editorId = editorId;
		return this;
	}

	@Override
	public void setDirty(boolean dirty) {
		// The change is posted to the UI thread, so grid code on other threads can call this.
		UiUtils.runOnUiThread(() -> {
			firePropertyChange(ISaveablePart.PROP_DIRTY);
		});
	}
	
	@Override
	public void doSave(IProgressMonitor monitor) {
		try {
			// Any save error is passed to handleError instead of escaping to the workbench.
			soqlDatagrid.saveChanges(monitor, true);
		} catch (Exception e) {
			UiUtils.handleError(e);
		}
		// A save that failed or was declined leaves the grid dirty; cancelling keeps the view open.
		if (monitor != null && isDirty()) {
			monitor.setCanceled(true);
		}
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		// While this global flag is set, every view reports clean, so the workbench asks nothing.
		if(Application.UPDATE_INPROGRESS_DO_NOT_PROMPT) {
			return false;
		}
		
		if (soqlDatagrid != null && soqlDatagrid.isDirty()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		// Only plain save is offered.
		return false;
	}

	@Override
	public boolean isSaveOnCloseNeeded() {
		// Tells the workbench to handle saving on close whenever the view is dirty.
		return true;
	}

	@Override
	public int promptToSaveOnClose() {
		// DEFAULT asks the workbench to show its standard save prompt.
		return ISaveablePart2.DEFAULT;
	}

}
