/*
 * Shows the DML job history in a table with a context menu for inspecting, cancelling, deleting,
 * refreshing and re-running jobs. The table reads its rows from DmlJobManager, and the panel keeps
 * them current by subscribing to Dml_Added, Dml_Updated and Dml_Removed events, doing table work
 * on the UI thread. Without the enterprise edition only a notice is shown.
 */
package com.raldefen.realfire.internal.dmljobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.MenuBuilder;
import com.raldefen.realfire.internal.common.TitledPanel;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.ImageProvider;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class DmlJobsPanel extends MarginDisposableComposite {
	private DatatableViewer<DmlJob> table;
	private EventSubscriptions eventBus = new EventSubscriptions();
	
	public DmlJobsPanel(Composite parent) {
		super(parent, SWT.NONE);
		// Returning here leaves table null and subscribes to no events, so none of the handlers
		// below run for this panel.
		if (!LicenseGuard.instance.isEnterpriseEdition()) {
			new TitledPanel(this, "DML Jobs feature is available in Enterprise edition");
			return;
		}
		
		createTable(this);
		
		eventBus.subscribe(EventType.Dml_Added, this::onJobAdded);
		eventBus.subscribe(EventType.Dml_Updated, this::onJobUpdated);
		eventBus.subscribe(EventType.Dml_Removed, this::onJobRemoved);
	}

	@Override
	public void dispose() {
		// Subscriptions are dropped first so events no longer reach a disposed table.
		eventBus.unsubscribe();
		super.dispose();  
	}
	
	/**
	 * Resets the table from the manager's list, which no longer holds the deleted jobs.
	 */
	private void onJobRemoved(Event2 event) {
		UiUtils.runOnUiThread(() -> table.setItems(DmlJobManager.instance.getJobs()));
	}

	/**
	 * DmlJobManager fires this from cancelJob and renameConnection; the job's status is re-read
	 * from its run and saved before only that row is redrawn.
	 */
	private void onJobUpdated(Event2 event) {
		DmlJobManager.instance.refreshStatus((DmlJob) event.getData());
		UiUtils.runOnUiThread(() -> table.refreshItem(event.getData()));
	}
	
	private void onJobAdded(Event2 event) {
		// Jobs without a run id return at once from refreshStatus. The table shows a filtered copy
		// of the list, so it is given the list again.
		DmlJobManager.instance.refreshStatus((DmlJob) event.getData());
		UiUtils.runOnUiThread(() -> table.setItems(DmlJobManager.instance.getJobs()));
	}
	
	private void createTable(Composite parent) {
		DatatableConfig<DmlJob> config = new DatatableConfig<DmlJob>();
		config.setName(this.getClass().getCanonicalName());
		config.setActionHandler(this::fillContextMenu);
		
		config.addNumberColumn("DML Job#",75, j -> j.getDmlNum());
		config.addTextColumn("Connection",200, j -> j.getConnection()).setBackgroundProvider(i -> ConnectionService.instance.getConnectionColor(i.getConnection()));
		config.addTextColumn("Type",75, j -> j.getType().getLabel());
		// The text comes from getStatusLabel and can differ from the run status label, while the
		// icon follows the raw run status.
		config.addTextColumnWithImage("Status", 100, j -> getStatusLabel(j), j -> ImageProvider.imageForRunStatus(j.getStatus()));
		config.addNumberColumn("Total", 100, j -> j.getTotal());
		config.addNumberColumn("Processed", 100, j -> j.getProcessed());
		config.addNumberColumn("Success", 100, j -> j.getSuccess());
		config.addNumberColumn("Errors", 100, j -> j.getErrors());
		config.addTextColumn("Message",150, j -> j.getMessage());
		config.addTextColumn("Statement", 600, j -> j.getSql());
		config.addDatetimeColumn("Submitted At", 180, j -> j.getSubmittedAt());
		config.addDatetimeColumn("Started At", 180, j -> j.getStartedAt());
		config.addDatetimeColumn("Completed At", 180, j -> j.getCompletedAt());
	
		this.table = new DatatableViewer<DmlJob>(parent, config);
		// Rows come from the manager at creation, and afterwards the event handlers keep them in
		// step.
		this.table.setItems(DmlJobManager.instance.getJobs());
		this.table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
	}

	/**
	 * Finished runs are split by error count: for completed or success, errors of null or 0 give
	 * "Completed", while errors of 3 give "Completed with Errors". Every other status uses its own
	 * label.
	 */
	private String getStatusLabel(DmlJob j) {
		String statusLabel = null;
		
		switch(j.getStatus()) {
		case completed:
		case success:
			Integer errors = j.getErrors();
			statusLabel = (errors == null || errors == 0 ? "Completed" : "Completed with Errors");
			break;
		default:
			statusLabel = j.getStatus().getLabel();			
		}

		return statusLabel;
	}

	/**
	 * Built from the selection at the time the menu opens. Message, SQL, Cancel, Re-execute and
	 * Open entries need exactly one selected job, Cancel only while that job is unfinished and
	 * Open only when it has status files; Delete needs at least one selected job, and Refresh is
	 * always offered.
	 */
	private void fillContextMenu(MenuBuilder menu) {
		List<DmlJob> selectedValues = this.table.getSelectedItems();
		
		if (selectedValues.size() == 1) {
			DmlJob job = selectedValues.get(0);
			
			if (Dtils.isNotBlank(job.getMessage()))
				menu.addAction(UiUtils.createAction("View Message", () -> UiUtils.showError("Dml Error", job.getMessage())));
			
			menu.addAction(UiUtils.createAction("View Sql", () -> UiUtils.showInfoDialog("Dml Sql Statement", job.getSql())));
			menu.addAction(UiUtils.createAction("Copy Sql", () -> UiUtils.copyToClipboard(job.getSql())));	
			
			menu.addContribution(new Separator());

			if (!job.getStatus().isFinished())
				menu.addAction(UiUtils.createAction("Cancel", () -> DmlJobManager.instance.cancelJob(job)));
		}
		
		if (!selectedValues.isEmpty())
			menu.addAction(UiUtils.createAction("Delete", () -> DmlJobManager.instance.deleteJobs(selectedValues)));
		
		menu.addContribution(new Separator());
		
		// Reloads the job file from disk, which also refreshes every job from its run, then resets
		// the table.
		menu.addAction(UiUtils.createAction("Refresh", () -> {
			DmlJobManager.instance.load();
			this.table.setItems(DmlJobManager.instance.getJobs());
		}));
		
		if (selectedValues.size() == 1) {
			DmlJob job = selectedValues.get(0);
			
			menu.addContribution(new Separator());
			menu.addAction(UiUtils.createAction("Re-execute", () -> DmlJobManager.instance.reExecute(job)));
		}
		
		if (selectedValues.size() == 1) {
			DmlJob job = selectedValues.get(0);
			if (!job.getStatusFiles().isEmpty()) {
				MenuManager openMenu = new MenuManager("Open");
				openMenu.add(UiUtils.createAction("Status Files", () -> DmlJobManager.instance.openStatusFiles(job)));
				menu.addContribution(new Separator());
				menu.addContribution(openMenu);
			}
		}
	}

	@Override
	protected void checkSubclass() {
		// Disable the check that prevents subclassing of SWT components
	}	

}
