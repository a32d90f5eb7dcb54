/*
 * Polls the JSON status files of running dataloads in a background system job and turns their
 * contents into events. Runs are registered through watchRun or watchDmlRun, keyed by run file
 * path. Each pass of run reads every registered file, fires an update event on each successful
 * read and a completion event once the status is finished, then removes finished entries. It
 * sleeps 2 seconds between passes while anything is watched and 30 seconds otherwise; stop
 * interrupts that sleep. The loop returns only when the job's progress monitor is canceled.
 */
package com.raldefen.realfire.internal.dataload;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.realfire.internal.connection.ApiUsageService;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.dataload.model.DataloadMonitorItem;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.recent.RecentFiles;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class DataloadStatusMonitor extends Job {
	private static final Logger2 logger = new Logger2("com.raldefen.realfire.internal.dataload.DataloadStatusMonitor");
	
	/**
	 * Written by watchDmlRun from other threads while the polling loop iterates, hence a
	 * concurrent map.
	 */
	private ConcurrentMap<String, DataloadMonitorItem> monitoredItems = new ConcurrentHashMap<>();
	
	private EventService eventBus = EventService.instance;
	
	/**
	 * Set when run starts; stop does nothing before that.
	 */
	private Thread monitorThread;
	
	public DataloadStatusMonitor() {
		super("Dataload Run Status Monitor");
		setPriority(Job.LONG);
		setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitorThread = Thread.currentThread();
		
		logger.info("Starting Dataload Status Monitoring");
		
		while (true) {
			try {
				if (monitor.isCanceled()) {
					logger.info("Exiting the DataloadService Run status monitor");
					return Status.OK_STATUS;
				}
				
				try {
					List<String> completedItems = new ArrayList<>();
					monitoredItems.keySet().forEach(k -> {
						if (isRunFinished(k)) {
							logger.info("Run completed and hence stopping the monitoring of " + k);
							
							completedItems.add(k);
						}
					});
					
					completedItems.forEach(k -> monitoredItems.remove(k));
				} catch (Throwable e) {
					UiUtils.logError(e);
				}
				
				if (monitoredItems.isEmpty()) {
					Dtils.sleepSecs(30);
				} else {
					Dtils.sleepSecs(2);
				}
			} catch (Throwable e) {
				UiUtils.logError(e);
			}
		}
	}

	private boolean isRunFinished(String k) {
		// A run file that is missing, or that isValidFile rejects, ends the monitoring of that
		// run.
		if (!Dtils.isValidFile(k)) {
			logger.info("Dataload Run file not found so concluding it as run completed");
			return true;
		}

		DataloadMonitorItem monItem = monitoredItems.get(k);
		
		DataloadRun dlRun = WorkspaceManager.instance.readJsonIfExists(k, DataloadRun.class);
		// A null read counts as a failed read. After 31 failed reads in a row, the next failed
		// read ends monitoring. At 2-second polling that is roughly a minute. Any successful read
		// resets the count to 0.
		if (dlRun == null) {
			// check for 30 times (for one min) and then exit
			if (monItem.getReadErrors() > 30) {
				logger.info("Dataload Run file could not be read upto configured attempts of 30 tries so concluding the run as finished");
				return true;
			} else {
				// wait for run update to be finished
				monItem.setReadErrors(monItem.getReadErrors() + 1);
				return false;
			}
		} else {
			monItem.setReadErrors(0);
			monItem.setDataloadRun(dlRun);

			// DML runs are reported by firing Dml_Updated with the job itself instead of a run
			// event.
			if (monItem.getDmlExecution() == null) {
				eventBus.fire(EventType.DataloadRun_Updated, monItem.getDataloadRun());
			} else {
				eventBus.fire(EventType.Dml_Updated, monItem.getDmlExecution());
			}
			
			if (dlRun.getStatus().isFinished()) {
				// remember the finished run and record its api usage
				RecentFiles.instance.addFile(DataloadService.instance.toRecentFile(dlRun));
				trackApiUsage(dlRun);
				
				if (monItem.getDmlExecution() == null) {
					eventBus.fire(EventType.DataloadRun_Completed, monItem.getDataloadRun());
				} else {
					eventBus.fire(EventType.Dml_Updated, monItem.getDmlExecution());
				}

				logger.info("Dataload run status shows as finished so concluding it as finished " + dlRun.getStatus());
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * api_usage maps connection name to API name to count. Connections that cannot be found by
	 * name are skipped, and each count is narrowed to int before logging.
	 */
	private void trackApiUsage(DataloadRun dlRun) {

		Map<String, Map<String, Long>> apiUsage = dlRun.getApi_usage();
		if (apiUsage == null) {
			return;
		}
		
		for(String connName : apiUsage.keySet()) {
			SalesforceConnection conn = ConnectionService.instance.findConnectionByName(connName);
			if (conn == null) {
				continue;
			}
			
			for(String api : apiUsage.get(connName).keySet()) {
				ApiUsageService.INSTANCE.logApiUsage(conn, api, apiUsage.get(connName).get(api).intValue());
			}
		}
	}

	public void watchRun(Dataload dataload, DataloadRun dlRun, String runFile) {
		watchDmlRun(null, dataload, dlRun, runFile);
	}

	/**
	 * Registering the same run file again replaces the existing item, including its read-error
	 * count.
	 */
	public void watchDmlRun(DmlJob dmlExecution, Dataload dataload, DataloadRun dlRun, String runFile) {
		DataloadMonitorItem item = new DataloadMonitorItem().setDataload(dataload).setDataloadRun(dlRun).setDmlExecution(dmlExecution);
		monitoredItems.put(runFile, item);
	}
	
	// interrupts the monitor thread so that it wakes up from its sleep
	public void stop() {
		if (monitorThread != null) {
			monitorThread.interrupt();
			Dtils.sleepMs(50);
		}
	}
}
