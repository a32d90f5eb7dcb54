/*
 * A Quartz job that runs the tasks of one ScheduledJob and records the outcome. execute takes the
 * job id from the Quartz key name, which SchedulingService sets to the job id, and loads the job.
 * runJob opens a ScheduledRun through ScheduledJobService, runs tasks sorted by order, and saves
 * the run after each task. runTask dispatches on task type, and the dataload and deployment paths
 * block until their asynchronous completion callback fires. Failures become task run status and
 * details instead of escaping to Quartz. The first errored task stops the loop, and the final run
 * status is derived from the recorded task runs.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.ExecuteApexResponse;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.deployments.DeploymentService;
import com.raldefen.realfire.internal.deployments.model.Deployment;
import com.raldefen.realfire.internal.deployments.model.DeploymentRun;
import com.raldefen.realfire.internal.deployments.model.DeploymentRunOperation;
import com.raldefen.realfire.internal.deployments.model.DeploymentStatus;
import com.raldefen.realfire.internal.scheduledjobs.model.AntDetails;
import com.raldefen.realfire.internal.scheduledjobs.model.ApexDetails;
import com.raldefen.realfire.internal.scheduledjobs.model.DataloadDetails;
import com.raldefen.realfire.internal.scheduledjobs.model.DeploymentDetails;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTask;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTaskRun;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledTaskType;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.upgrade.AntScriptRunner;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.vityuk.ginger.repackaged.guava.base.Throwables;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz will not start this job for the same JobDetail key while a previous execution is still
 * running.
 */
@DisallowConcurrentExecution
public class ScheduledJobExecutor implements Job {

	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.scheduling.ScheduledJobExecutor");

	private ScheduledJobService jobStore = ScheduledJobService.INSTANCE;;

	@Override
	public void execute(JobExecutionContext context) {
		// find job
		String jobId = context.getJobDetail().getKey().getName();
		ScheduledJob job = SchedulingService.INSTANCE.getJob(jobId);

		// A job deleted after it was scheduled is logged and skipped, and no run record is
		// written.
		if (job == null) {
			logger.warn("The Scheduled Job with id [{}] not found", jobId);
			return;
		}

		this.runJob(job);
	}

	private void runJob(ScheduledJob job) {
		// An inactive job leaves no run record. In contrast, an active job whose tasks are all
		// inactive gets a run recorded as skipped.
		if (!job.isActive()) {
			logger.info("Job {} is inactive so not executing", job);
			return;
		}

		// The run is created before any task executes, so the tasks can write files for it through
		// writeRunFile.
		ScheduledRun run = jobStore.startRun(job);

		if (job.getTasks().stream().filter(t -> t.isActive()).findAny().isPresent()) {
			List<ScheduledTask> tasks = Dtils.listOf(job.getTasks());

			// Tasks execute in ascending getOrder.
			Collections.sort(tasks, TypeUtils.compare(t -> t.getOrder()));

			// Inactive tasks inside the loop still get a skipped task run. With orders 1 ok, 2
			// error, 3 pending, task 3 gets no task run because of the break.
			for (ScheduledTask task : tasks) {
				ScheduledTaskRun taskRun = this.runTask(run, task);

				// Saving after every task makes progress visible while later tasks are still
				// running.
				jobStore.updateRun(run);

				// Only errored stops the job. completed_with_errors lets the following tasks run.
				if (taskRun.getStatus().isErrored()) {
					break;
				}
			}

			run.setStatus(computeRunStatus(run));
		} else {
			// all tasks are inactive, skip it
			run.setStatus(RunStatus.skipped);
			run.setDetails("Job has no active Tasks!");
		}

		// Both branches reach this point, so every recorded run gets an end time and a final save.
		run.setEndTime(ZonedDateTime.now());

		jobStore.updateRun(run);
	}

	/**
	 * Error outranks completed_with_errors, and skipped counts as neither. For example, task runs
	 * [completed, completed_with_errors, skipped] give completed_with_errors, and adding one error
	 * gives error.
	 */
	private RunStatus computeRunStatus(ScheduledRun run) {
		boolean hasErrored = false;
		boolean hasCompletedWithErrors = false;

		for (ScheduledTaskRun taskRun : run.getTaskRuns()) {
			if (taskRun.getStatus().isErrored()) {
				hasErrored = true;
			}

			if (taskRun.getStatus().isCompletedWithErrors()) {
				hasCompletedWithErrors = true;
			}
		}

		if (hasErrored) {
			return RunStatus.error;
		} else if (hasCompletedWithErrors) {
			return RunStatus.completed_with_errors;
		}

		return RunStatus.completed;
	}

	private ScheduledTaskRun runTask(ScheduledRun run, ScheduledTask task) {
		ScheduledTaskRun taskRun = new ScheduledTaskRun();

		// The task run is attached before execution, so computeRunStatus sees it whatever the
		// outcome.
		run.add(taskRun);
		taskRun.setTaskId(task.getId());
		taskRun.setStartTime(ZonedDateTime.now());

		if (task.isActive()) {
			logger.info("Executing task {}", task);

			try {
				// Apex and deployment are matched by type predicates, so several enum values can
				// reach each runner.
				if (task.getType() == ScheduledTaskType.dataload) {
					runDataloadTask(run, task);
				} else if (task.getType() == ScheduledTaskType.ant) {
					runAntTask(run, task);
				} else if (task.getType().isApex()) {
					runApexTask(run, task);
				} else if (task.getType().isDeployment()) {
					runDeploymentTask(run, task);
				} else {
					throw new UnsupportedOperationException("Unsupported task type " + task.getType());
				}

				// Reached only when the runner returned without throwing.
				taskRun.setStatus(RunStatus.completed);
			} catch (DataloadRunException e) {
				DataloadRun dataloadRun = e.getRun();
				taskRun.setStatus(dataloadRun.getStatus());
				taskRun.setDetails(dataloadRun.getMessage());
			} catch (DeploymentRunException e) {
				DeploymentRun deploymentRun = e.getRun();
				taskRun.setStatus(toRunStatus(deploymentRun.getStatus()));
				taskRun.setDetails(deploymentRun.getMessage());
			} catch (BusinessException e) {
				taskRun.setStatus(RunStatus.error);
				taskRun.setDetails(e.getMessage());
			} catch (Throwable e) {
				logger.error("Error executing the task " + task, e);
				taskRun.setStatus(RunStatus.error);
				taskRun.setDetails(Throwables.getStackTraceAsString(e));
			}
		} else {
			// task is inactive
			logger.info("Task {} is inactive so not executing", task);
			taskRun.setStatus(RunStatus.skipped);
		}

		taskRun.setEndTime(ZonedDateTime.now());

		return taskRun;
	}

	/**
	 * pending and in_progress both map to processing, and canceling and canceled both map to
	 * cancelled. Any other value yields null.
	 */
	private RunStatus toRunStatus(DeploymentStatus status) {
		switch (status) {
		case created:
			return RunStatus.created;
		case pending:
			return RunStatus.processing;
		case in_progress:
			return RunStatus.processing;
		case error:
			return RunStatus.error;
		case canceled:
			return RunStatus.cancelled;
		case canceling:
			return RunStatus.cancelled;
		case completed:
			return RunStatus.completed;
		case completed_with_errors:
			return RunStatus.completed_with_errors;
		default:
			return null;
		}
	}

	private void runDeploymentTask(ScheduledRun run, ScheduledTask task) {
		if (Dtils.isBlank(task.getDetails())) {
			throw new BusinessException("Deployment Job details are empty!");
		}

		DeploymentDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), DeploymentDetails.class);
		Deployment deployment = DeploymentService.INSTANCE.findDeployment(details.getDeploymentId());
		if (deployment == null) {
			throw new BusinessException("Deployment [" + details.getDeploymentId() + "] not found!");
		}

		// A monitor plus a done flag lets the wait below loop until completion, and it still
		// returns if the callback fired before the wait began.
		Object result = new Object();
		AtomicReference<DeploymentRun> resultRef = new AtomicReference<>();
		AtomicBoolean done = new AtomicBoolean();
		Consumer<DeploymentRun> completedCallback = returnedRun -> {
			// The result is stored before done is set under the lock, so the woken thread can read
			// it.
			resultRef.set(returnedRun);
			synchronized (result) {
				done.set(true);
				result.notifyAll();
			}
		};

		DeploymentService.INSTANCE.executeOperation(deployment, null,
				DeploymentRunOperation.valueOf(details.getOperation()), completedCallback);

		// block until the callback signals that the deployment finished
		synchronized (result) {
			try {
				while (!done.get()) {
					result.wait();
				}
			} catch (InterruptedException e) {
				// ignore
			}
		}

		// Only a returned run whose status is not completed becomes a DeploymentRunException,
		// which runTask converts into the task run's status and message.
		if (resultRef.get() != null && !resultRef.get().getStatus().isCompleted()) {
			throw new DeploymentRunException(resultRef.get());
		}
	}

	private void runAntTask(ScheduledRun run, ScheduledTask task) {
		if (Dtils.isBlank(task.getDetails())) {
			throw new BusinessException("Ant Job details are empty!");
		}

		AntDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), AntDetails.class);
		if (Dtils.isBlank(details.getAntScript())) {
			throw new BusinessException("Ant Script is empty!");
		}

		String log = new AntScriptRunner().runScript("task", details.getAntScript(), true, false, null);
		// The script output is saved as a run file only when it is not blank.
		if (Dtils.isNotBlank(log)) {
			jobStore.writeRunFile(run, "ant-output.log", log);
		}
	}

	private void runDataloadTask(ScheduledRun run, ScheduledTask task) {
		if (Dtils.isBlank(task.getDetails())) {
			throw new BusinessException("Dataload Job details are empty!");
		}

		DataloadDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), DataloadDetails.class);
		Dataload dataload = DataloadService.instance.findDataloadById(details.getDataloadId());
		if (dataload == null) {
			throw new BusinessException("Dataload [" + details.getDataloadId() + "] not found!");
		}

		Object result = new Object();
		AtomicBoolean done = new AtomicBoolean();
		Consumer<DataloadRun> completedCallback = returnedRun -> {
			synchronized (result) {
				done.set(true);
				result.notifyAll();
			}
		};

		// The callback's argument is not used. The status checked below is read from the run
		// object returned here.
		DataloadRun dataloadRun = DataloadService.instance.startRun(dataload, false, true, true, completedCallback);

		// block until the callback signals that the dataload finished
		synchronized (result) {
			try {
				while (!done.get()) {
					result.wait();
				}
			} catch (InterruptedException e) {
				// ignore
			}
		}

		// A non-completed dataload is wrapped in a DataloadRunException, and runTask copies its
		// status and message.
		if (!dataloadRun.getStatus().isCompleted()) {
			throw new DataloadRunException(dataloadRun);
		}
	}

	private void runApexTask(ScheduledRun run, ScheduledTask task) {
		if (Dtils.isBlank(task.getDetails())) {
			throw new BusinessException("Apex Job details are empty!");
		}

		ApexDetails details = JsonMapper.INSTANCE.toObject(task.getDetails(), ApexDetails.class);
		if (Dtils.isBlank(details.getApexScript())) {
			throw new BusinessException("Apex Script is empty!");
		}

		SalesforceConnection connection = ConnectionService.instance
				.findConnectionByName(details.getConnectionName());

		if (connection == null) {
			throw new BusinessException("Connection [" + details.getConnectionName() + "] not found!");
		}

		try {
			// The connection is established on the UI thread. A user cancellation there becomes a
			// BusinessException that fails the task.
			UiUtils.runOnUiThread(() -> connection.ensureConnected());
		} catch (UserCanceledException e) {
			throw new BusinessException("Could not establish the connection to Salesforce");
		}

		// The cast picks the executeApex overload that takes DebugLogLevels.
		ExecuteApexResponse response = connection.executeApex(details.getApexScript(),
				(DebugLogLevels) null, false);

		// The debug log is written before the compile and success checks, so it is kept for failed
		// runs as well.
		if (Dtils.isNotBlank(response.getLogText()) && details.isSaveDebugLog()) {
			jobStore.writeRunFile(run, "apex-debug.log", response.getLogText());
		}

		// Compilation is checked before execution success, so a compile failure reports the
		// compile problem.
		if (!response.isCompiled()) {
			throw new BusinessException("Apex Compilation Errored. " + response.getCompileProblem());
		}

		if (!response.isSuccess()) {
			throw new BusinessException("Apex execution Errored. " + response.getExceptionMessage());
		}
	}
}
