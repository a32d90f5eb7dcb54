/*
 * Keeps the history of DML jobs in one JSON workspace file and drives each job's life cycle
 * through one shared instance. Construction loads the file and refreshes every job from its
 * dataload run; executeSql records and submits new jobs, and the other methods refresh, cancel,
 * delete or rename stored jobs. Each change to the in-memory DmlJobs is followed by save, and
 * changes are announced as Dml_Added, Dml_Updated or Dml_Removed events.
 */
package com.raldefen.realfire.internal.dmljobs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.counter.CounterService;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.dmljobs.model.DmlJobs;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class DmlJobManager {

	public static DmlJobManager instance = new DmlJobManager(); 
	
	private DmlJobs jobs;

	private WorkspaceManager workspace = WorkspaceManager.instance;
	
	private DmlJobManager() {
		load();
	}

	public void load() {
		this.jobs = Dtils.firstNotNull(workspace.readJsonIfExists(workspace.getDmlExecutionsFile(), DmlJobs.class), new DmlJobs());
		// Each job takes the latest data from its dataload run before the list is written back.
		jobs.getItems().forEach(j -> updateFromRun(j));
		
		this.save();
	}

	private void save() {
		workspace.writeJson(workspace.getDmlExecutionsFile(), jobs);
	}

	/**
	 * The license and read-only checks run before anything is recorded. The job is saved and
	 * announced before submission, so it exists even if submitDmlJob throws, and it is saved again
	 * afterwards to keep whatever submission set on it.
	 */
	public synchronized void executeSql(SalesforceConnection connection, String sql) {
		LicenseGuard.instance.requireDmlUpdateDelete();
		connection.checkNotReadonly();
		
		DmlJob job = new DmlJob();
		
		// Numbers come from a counter kept in a separate file, so deleting jobs does not free
		// their numbers for reuse.
		int num = CounterService.instance.increment(workspace.getDmlExecutionsCountersFile(), "dmlexecutions");
		
		job.setDmlNum(num);
		job.setType(ScriptExecutor.detectScriptType(sql));
		job.setConnection(connection.getName());
		job.setSql(sql);
		job.setSubmittedAt(ZonedDateTime.now());
		job.setStatus(RunStatus.created);
		
		jobs.add(job);
		sortBySubmittedAt();
		save();
		
		EventService.instance.fire(EventType.Dml_Added, job);
		
		DataloadService.instance.submitDmlJob(job);
		
		this.save();
	}

	public List<DmlJob> getJobs() {
		return jobs.getItems();
	}

	/**
	 * Arguments are swapped (o2, o1), so with an ascending compare the newest submission comes
	 * first.
	 */
	private void sortBySubmittedAt() {
		jobs.getItems().sort((o1, o2) -> TypeUtils.compare(o2.getSubmittedAt(), o1.getSubmittedAt()));
	}
	
	/**
	 * Jobs without a run id are left as they are, and nothing is saved.
	 */
	public void refreshStatus(DmlJob job) {
		if (job.getDataloadRunId() == null)
			return;

		updateFromRun(job);

		save();
	}

	/**
	 * A missing run leaves the job unchanged. Only the first step's stats are read, and negative
	 * counts become null: a total of -1 is stored as null, while 0 stays 0.
	 */
	private void updateFromRun(DmlJob job) {
		DataloadRun dataloadRun = findRun(job);
		if (dataloadRun == null)
			return;
		
		job.setStatus(dataloadRun.getStatus());
		job.setMessage(dataloadRun.getMessage());
		job.setStartedAt(dataloadRun.getStarted_at());
		job.setCompletedAt(dataloadRun.getCompleted_at());

		Dtils.runQuietly(() -> {
			if (dataloadRun.getDataload() != null) {
				DataloadStep step = dataloadRun.getDataload().getSteps().get(0);

				ProcessingStats stats = step.getStats();
				if (stats != null) {
					job.setTotal(stats.getTotal() < 0 ? null : stats.getTotal());
					job.setProcessed(stats.getDone() < 0 ? null : stats.getDone());
					job.setErrors(stats.getErrors() < 0 ? null : stats.getErrors());
					job.setSuccess(stats.getSuccess() < 0 ? null : stats.getSuccess());
				}
				
				job.setStatusFiles(step.getStatus_urls());
			}
		});
	}

	public DataloadRun findRun(DmlJob job) {
		return DataloadService.instance.readRun(DataloadService.instance.getRunFile(job.getDataloadId(), job.getDataloadRunId()));
	}
	
	/**
	 * If the run file cannot be read, the job is marked cancelled locally; otherwise cancelRun
	 * handles it. Dml_Updated fires either way, which makes the panel re-read the job's status.
	 */
	public void cancelJob(DmlJob job) {
		boolean answer = UiUtils.askQuestion("Cancel Execution?", "Are you sure you want to cancel the execution of DML Job#" + job.getDmlNum() + " with sql ["+job.getSql()+"]?");
		if (!answer)
			return;

		String runPath = job.getDataloadRunFile();
		
		DataloadRun dataloadRun = DataloadService.instance.readRun(runPath);		
		if (dataloadRun == null) {
			job.setStatus(RunStatus.cancelled);
			save();
		} else {
			DataloadService.instance.cancelRun(dataloadRun, false);
		}

		EventService.instance.fire(EventType.Dml_Updated, job);
	}


	/**
	 * Runs the stored SQL as a new job with a new number, and the original job stays in the list.
	 */
	public void reExecute(DmlJob job) {

		SalesforceConnection connection = ConnectionService.instance.findConnectionByName(job.getConnection());
		if (connection == null) {
			UiUtils.showError("Connection not found", "Invalid connection name ["+job.getConnection()+"]");
			return;
		}
		
		executeSql(connection, job.getSql());
	}

	/**
	 * The parameter shadows the field, hence this.jobs below. Deletion is refused if any selected
	 * job is unfinished; the map serves only as a set of ids to drop from the stored list.
	 */
	public void deleteJobs(List<DmlJob> jobs) {
		if (jobs.isEmpty())
			return;
		
		Optional<DmlJob> anyNonFinished = jobs.stream().filter(j -> !j.getStatus().isFinished()).findFirst();
		if (anyNonFinished.isPresent()) {
			UiUtils.showError("Delete Error", "There are non-finished DML Jobs in the selected list. Please cancel the jobs and then try to delete.");
			return;
		}
		
		boolean answer = UiUtils.askQuestion("Delete Executions", "Delete selected ["+jobs.size()+"] DML Jobs?");
		if (!answer)
			return;
		
		Map<String, String> removeIds = new HashMap<>();
		jobs.forEach(j -> {
			DataloadService.instance.deleteDmlJobData(j);
			removeIds.put(j.getId(), "");
		});
		
		this.jobs.setItems(this.jobs.getItems().stream().filter(j -> !removeIds.containsKey(j.getId())).collect(Collectors.toList()));
		save();
		
		jobs.forEach(j -> EventService.instance.fire(EventType.Dml_Removed, j));
	}

	public void openStatusFiles(DmlJob job) {
		for (String path : job.getStatusFiles()) {
			UiUtils.openFileInEditor2(path);
		}
	}


	/**
	 * Matches names ignoring case and saves once for each matching job.
	 */
	public void renameConnection(String oldName, String newName) {
		for (DmlJob job : jobs.getItems()) {
			if (job.getConnection().equalsIgnoreCase(oldName)) {
				job.setConnection(newName);
				save();
				EventService.instance.fire(EventType.Dml_Updated, job);
			}
		}
	}
 
}
