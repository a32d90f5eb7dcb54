/*
 * Builds a one-column toolbar whose buttons and drop-down menus forward to a GridController, and
 * reflects the controller's state back through the ViewCallbacks methods. Which items exist
 * depends on license checks made once in the constructor, so optional button fields stay null when
 * skipped and refreshActionsState checks them. Auto refresh runs a background job that sleeps for
 * the interval and then, unless the grid is loading, calls refreshRecords on the UI thread. The
 * autoRefreshing flag that loop polls is set by start and stop, and dispose cancels the job.
 */
package com.raldefen.realfire.internal.view.datagrid;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ContextMenuPopulator;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolItem;

public class GridToolbar extends Composite implements ViewCallbacks {


	private ToolItem reloadButton;
	private ToolItem nextBatchButton;
	private ToolItem autoRefreshButton;
	private GridController controller;
	private ActionToolBar toolbar;
	/**
	 * Polled by the refresh job after each sleep; clearing it ends the loop at its next wake-up.
	 */
	private boolean autoRefreshing;
	/**
	 * Seconds between refreshes, 30 until startAutoRefresh sets another value; toggleAutoRefresh
	 * reuses the last one.
	 */
	private int refreshIntervalSecs = 30;
	/**
	 * Most recently started refresh job, cancelled before a new one starts and on dispose.
	 */
	private Job refreshJob;
	private ToolItem childRecordsButton;
	private ToolItem secondaryButton;
	private ToolItem tertiaryButton;
	private ToolItem gridViewButton;
	/**
	 * Shown as a "Showing ..." entry atop the dataset menu; a blank value omits both that entry
	 * and its separator.
	 */
	private String limitedRecordsText = "Limited Records";

	/**
	 * soql is handed to runDatasetAction as the dataset name; batchSupported only decides whether
	 * the dataset menu is added.
	 */
	public GridToolbar(Composite parent, String soql, boolean batchSupported, GridController controller) {
		super(parent, SWT.NONE);
		this.controller = controller;
		// Zero margins and spacing so the toolbar fills the composite edge to edge.
		GridLayout gl_composite = new GridLayout(1, false);
		gl_composite.verticalSpacing = 0;
		gl_composite.marginWidth = 0;
		gl_composite.marginHeight = 0;
		gl_composite.horizontalSpacing = 0;
		setLayout(gl_composite);
		
		toolbar = new ActionToolBar(this);
		
		if(batchSupported && LicenseGuard.instance.isPackageXmlAllowed()) {
			this.toolbar.addMenuItem("Select Dataset", (String) null, (Runnable) null, (m) -> {
				// The field is read when this lambda runs, so a later setLimitedRecordsText is
				// seen by menus built afterwards.
				if(Dtils.isNotBlank(this.limitedRecordsText)) {
					m.addNoOpItem("Showing " + this.limitedRecordsText);
					m.addSeparator();
				}
				controller.runDatasetAction(soql, m);
			});
			this.toolbar.addSeparator();
		}
		reloadButton = toolbar.addReloadItem(controller::refreshRecords);
		
		if(LicenseGuard.instance.isPackageXmlAllowed()) {
			// Clicking toggles auto refresh; the drop-down part is filled by ContextMenuPopulator,
			// which receives this toolbar.
			this.autoRefreshButton = this.toolbar.addMenuItem(null, "refresh-clock-start.png", () -> toggleAutoRefresh(), m -> {
				ContextMenuPopulator.addGridToolbarMenu(this, m);
			});
		}
		
		createNextBatchButton(controller);
		
		if(LicenseService.instance.isPaidEdition()) {
			toolbar.addSeparator();
			this.toolbar.addDataSearch(controller::applyFilter);
			this.toolbar.addSpacer();
			this.toolbar.addFieldsSearch(controller::applySearch);
			this.gridViewButton = this.toolbar.addNamedItem("defaults_ps.gif", "Toggles the grid view", controller::toggleGridView);
			// Starts from the saved preference; each toggle both shows or hides child records and
			// stores the new state.
			this.childRecordsButton = UiUtils.addToggleToolItem(this.toolbar, null, 
					"Shows or Hides the child records widget at the bottom of the grid", "field_child.png", 
					Preferences.isSoqlShowChildRecords(),
					(b) -> {
						controller.setChildRecordsVisible(b);
						Preferences.setSoqlShowChildRecords(b);
					});
		}
		toolbar.addSeparator();
		
		if(!LicenseService.instance.isFreeEdition()) {
			toolbar.addSeparator();	
			// Both buttons are enabled by refreshActionsState from isExportEnabled, independent of
			// the actions they run.
			this.secondaryButton = this.toolbar.addDeleteItem(controller::toggleChildRecords);
			this.tertiaryButton = this.toolbar.addSaveItem(this.controller::resetPaging);
		}
		toolbar.addSeparator();
		this.toolbar.addBlankStatusLabel();
	}

	/**
	 * Clicking loads one batch; the drop-down offers larger counts in tiers, each gated by a
	 * license check with early returns. Example: a license that allows package XML and is
	 * professional but not enterprise sees 1, 2, 3, 4, 5 and 10.
	 */
	private void createNextBatchButton(GridController controller) {
		nextBatchButton = toolbar.addMenuItem(null, "next.png", 
				() -> { controller.loadBatch(1); }, 
				m -> {
					// With no next batch the drop-down stays empty.
					if(controller.hasNextBatch()) {
						
						m.addAction(UiUtils.createAction("1 Batch", () -> { controller.loadBatch(1); }));
						
						if(!LicenseGuard.instance.isPackageXmlAllowed()){
							return;
						}
						
						m.addAction(UiUtils.createAction("2 Batches", () -> { controller.loadBatch(2); }));
						m.addAction(UiUtils.createAction("3 Batches", () -> { controller.loadBatch(3); }));
						m.addAction(UiUtils.createAction("4 Batches", () -> { controller.loadBatch(4); }));
						
						if(LicenseGuard.instance.isProfessionalOrAbove()) {
							m.addAction(UiUtils.createAction("5 Batches", () -> { controller.loadBatch(5); }));
							m.addAction(UiUtils.createAction("10 Batches", () -> { controller.loadBatch(10); }));
						} else {
							return;
						}
						
						if(LicenseGuard.instance.isEnterpriseEdition()) {
							m.addAction(UiUtils.createAction("15 Batches", () -> { controller.loadBatch(15); }));
							m.addAction(UiUtils.createAction("25 Batches", () -> { controller.loadBatch(25); }));
							m.addAction(UiUtils.createAction("50 Batches", () -> { controller.loadBatch(50); }));
							m.addAction(UiUtils.createAction("100 Batches", () -> { controller.loadBatch(100); }));
							m.addAction(UiUtils.createAction("500 Batches", () -> { controller.loadBatch(500); }));
							m.addAction(UiUtils.createAction("1000 Batches", () -> { controller.loadBatch(1000); }));
							m.addContribution(new Separator());
							// Passes Integer.MAX_VALUE as the batch count for the all-batches
							// choice.
							m.addAction(UiUtils.createAction("All Batches", () -> { controller.loadBatch(Integer.MAX_VALUE); }));
						}
					}
				});
	}
	
	/**
	 * A previous job is cancelled first; its loop sees the cancelled monitor after its current
	 * sleep and exits.
	 */
	public void startAutoRefresh(int intervalSecs) {
		this.refreshIntervalSecs = intervalSecs;
		this.autoRefreshing = true;
		this.autoRefreshButton.setImage(UIResources.getImage("refresh-clock-stop.png"));
		if(this.refreshJob != null) {
			this.refreshJob.cancel();
		}
		// Reloads the records every interval until auto refresh is stopped or the job is cancelled
		this.refreshJob = UiUtils.createJob("Soql Datagrid Auto Refresher...", true, (m) -> {
			while(true) {
				// Sleeps before the first check, so the first refresh comes one full interval
				// after starting.
				Dtils.sleepSecs(this.refreshIntervalSecs);
				
				// Checked right after waking, so a stop takes effect with no further refresh.
				if(!this.autoRefreshing || m.isCanceled()) {
					break;
				}
				
				// A tick is skipped while a load is running; the refresh call is posted to the UI
				// thread because this loop runs on the job's thread.
				if(!this.controller.isLoading()) {
					UiUtils.runOnUiThread(() -> controller.refreshRecords());	
				}
			}
		});
	}
	
	private void toggleAutoRefresh() {
		if(this.autoRefreshing) {
			stopAutoRefresh();
		} else {
			startAutoRefresh(this.refreshIntervalSecs);
		}
	}

	/**
	 * Only clears the flag; the job exits on its next wake-up rather than being cancelled here.
	 */
	public void stopAutoRefresh() {
		this.autoRefreshButton.setImage(UIResources.getImage("refresh-clock-start.png"));
		this.autoRefreshing = false;
	}
	
	/**
	 * Actions created in the constructor stay bound to the controller passed there; only
	 * refreshActionsState and the auto-refresh job read this field.
	 */
	public GridToolbar withController(GridController controller) {
		this.controller = controller;
		return this;
	}

	@Override
	public void setDatagridTooltip(String message) {		
	}

	@Override
	public void setStatusError(String message) {
		this.toolbar.showError(message);
	}

	@Override
	public void setStatus(String status) {
		// Ignores status updates that arrive after the toolbar was disposed.
		if(UiUtils.isDisposedOrNull((Object) this.toolbar)){
			return;
		}
		toolbar.setStatusMessage(status);
	}

	@Override
	public void refreshActionsState() {
		// Next batch needs an idle query and more batches; reload and auto refresh need loaded
		// records.
		this.nextBatchButton.setEnabled(!controller.isQueryRunning() && controller.hasNextBatch());
		this.reloadButton.setEnabled(controller.hasRecords());
		
		// Optional buttons are null when their license check skipped them in the constructor.
		if(this.autoRefreshButton != null) {
			this.autoRefreshButton.setEnabled(controller.hasRecords());
		}
		
		if(this.childRecordsButton != null) {
			this.childRecordsButton.setEnabled(this.controller.isChildRecordsVisible());
		}
		
		if(this.secondaryButton != null){
			this.secondaryButton.setEnabled(this.controller.isExportEnabled());
		}
		
		if(this.tertiaryButton != null){
			this.tertiaryButton.setEnabled(this.controller.isExportEnabled());
		}
		
		if(this.gridViewButton != null){
			this.gridViewButton.setEnabled(this.controller.isGridViewShown());
		}
	}

	@Override
	public void setDirty(boolean dirty) {		
	}

	@Override
	public void dispose() {
		// Cancelling stops the loop from posting refreshes after the toolbar is gone.
		if(this.refreshJob != null) {
			this.refreshJob.cancel();
		}
		super.dispose();
	}

	public boolean isAutoRefreshing() {
		return this.autoRefreshing;
	}

	public int getRefreshIntervalSecs() {
		return this.refreshIntervalSecs;
	}

	public void setLimitedRecordsText(String text) {
		this.limitedRecordsText = text;
	}

}
