/*
 * Shows the per-object record counts of one data copy run, read from the run file. The constructor
 * builds the toolbar and the table, loads the run once and creates a background job whose
 * pollStatus loop reloads it on the UI thread. The toolbar's reload button calls the same reload,
 * and dispose cancels the job.
 */
package com.raldefen.realfire.internal.dataload.ui.mapping.datacopy;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.common.datatable.ColumnType;
import com.raldefen.realfire.internal.common.datatable.DatatableConfig;
import com.raldefen.realfire.internal.common.datatable.DatatableViewer;
import com.raldefen.realfire.internal.common.widgets.ActionToolBar;
import com.raldefen.realfire.internal.common.widgets.MarginDisposableComposite;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.ui.UIResources;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Composite;

public class DataCopyStatusPanel extends MarginDisposableComposite {

	private ActionToolBar toolbar;
	private DatatableViewer<DataCopyObject> table;
	/**
	 * Replaced by each reload with the freshly read run; pollStatus checks its status.
	 */
	private DataloadRun run;
	/**
	 * Kept so that every reload reads the same file.
	 */
	private String runFile;
	private Job refreshJob;
	
	public DataCopyStatusPanel(Composite parent, DataloadRun run) {
		super(parent);
		
		this.run = run;
		this.runFile = run.getDataload_run_file();
		
		createToolbar(this);
		createTable(this);
		
		// Comes after createTable because reloadRun fills the table.
		reloadRun();
		
		refreshJob = UiUtils.createJob("DataCopyStatus", this::pollStatus);
	}

	// Reloads the run every 5 seconds until it is finished or the job is cancelled.
	private void pollStatus(IProgressMonitor monitor) {
		while(!monitor.isCanceled()) {
			// The status is read from the latest reloaded run, so a finished run is noticed only
			// after a reload has read that state.
			if(run.getStatus().isFinished()) {
				return;
			}
			// reloadRun touches the table, so it is queued on the UI thread.
			UiUtils.runOnUiThread(() -> reloadRun());
			
			Dtils.sleepMs(5000);
		}
	}	
	
	@Override
	public void dispose() {
		// Cancelling first lets the polling loop stop at its next check of monitor.isCanceled.
		refreshJob.cancel();
		super.dispose();
	}

	private void createTable(Composite container) {
		DatatableConfig<DataCopyObject> config = new DatatableConfig();
		config.setResizable(false);
		config.setName(this.getClass().getCanonicalName());
		
		config.addColumn("Source Object",  ColumnType.text, 200, __ -> __.getSource_sobject());
		config.addColumn("Target Object", ColumnType.text, 200, __ -> __.getTarget_sobject());
		config.addColumn("Total Records",ColumnType.integer, 200, __ -> __.getTotal_records_count());
		config.addColumn("Copy Marked Records",ColumnType.integer, 200, __ -> __.getCopy_marked_records_count());
		config.addColumn("Success Records",ColumnType.integer, 200, __ -> __.getSuccess_records_count());
		config.addColumn("Error Records",ColumnType.integer, 200, __ -> __.getError_records_count());
		
		
		// Rows whose parsed error count is above zero, such as 3, get the error colour; 0 or
		// unreadable text gives null and the default background.
		config.setBackgroundColor(__->Dtils.parseInt(__.getError_records_count(), 0) > 0 ? UIResources.getColorError() : null);

		table = new DatatableViewer<>(container, config);
	}
	
	private void createToolbar(Composite container) {
		toolbar = new ActionToolBar(container);

		toolbar.addReloadItem(this::reloadRun);
		toolbar.addSeparator();
		// Typed search text filters the table rows.
		toolbar.addDataSearch(__-> table.setSearchText(__));
		toolbar.addSeparator();
		toolbar.addBlankStatusLabel();
	}	
	
	private void reloadRun() {
		this.run = DataloadService.instance.readRun(runFile);
		
		// Only the objects of the first step's data copy config are listed.
		table.setItems(run.getDataload().getSteps().get(0).getDatacopy_config().getObjects());
	}
}
