/*
 * A singleton around a Quartz scheduler that keeps stored ScheduledJobs and their triggers in
 * step. start works only in the enterprise edition, replaces any previous scheduler and schedules
 * every stored job. Save, update and delete change the store through ScheduledJobService and then
 * reschedule or unschedule. Each job becomes a JobDetail keyed by its id and running
 * ScheduledJobExecutor, which reloads the job through getJob. Scheduling calls do nothing while
 * the scheduler is not running, but store changes still apply. It also turns cron expressions into
 * English and passes run and file queries to the store.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.cronutils.descriptor.CronDescriptor;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinition;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;
import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.license.LicenseManager;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduleType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledRun;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerMetaData;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SchedulingService {
	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.scheduling.SchedulingService");

	public static final SchedulingService INSTANCE = new SchedulingService();

	private Scheduler scheduler;

	/**
	 * Quartz-flavoured cron, the same syntax CronScheduleBuilder accepts, so describeCron and
	 * scheduling read expressions the same way.
	 */
	private CronDefinition cronDefinition = CronDefinitionBuilder
			.instanceDefinitionFor(CronType.QUARTZ);

	private ScheduledJobService jobStore = ScheduledJobService.INSTANCE;

	private SchedulingService() {
		//
	}

	public void start() {
		// Outside the enterprise edition the scheduler stays null, so isRunning is false and every
		// schedule and unschedule call returns early.
		if (!LicenseManager.instance.isEnterpriseEdition()) {
			return;
		}
		
		logger.info("Starting the Scheduling Service...");
		
		try {
			// Shutting down first means calling start again does not leave an earlier scheduler
			// running.
			shutdown();
			scheduler = StdSchedulerFactory.getDefaultScheduler();
			scheduler.start();

			scheduleAllJobs();
			
			logger.info("Completing initializing scheduling service and scheduled {} current jobs", jobStore.getJobs().size());
		} catch (SchedulerException e) {
			throw new BusinessException(
					"Error starting the scheduling service " + e.toString(), e);
		}
	}
	
	void scheduleAllJobs() {
		for(ScheduledJob job : jobStore.getJobs()) {
			scheduleJob(job);
		}
	}

	private void scheduleJob(ScheduledJob job) {
		// Unscheduling first makes this a replace, and it removes the entry for jobs that are now
		// inactive or past due.
		unscheduleJob(job);
		
		if(!isRunning()) {
			return;
		}
		
		if(!job.isActive()) {
			logger.info("Job {} is inactive so not scheduling", job);
			return;
		}
		
		// A one-time job whose time has passed stays unscheduled, for example after a restart
		// later than its run time.
		if(job.getScheduleType().isOneTime() && job.getOneTimeAt().isBefore(ZonedDateTime.now())) {
			logger.info("Job {} is one time job and its run at time is in the past so not scheduling", job);
			return;
		}
		
		logger.info("Scheduling job {} with next run at {}", job, job.getNextRunAt());
		
		Object triggerCondition = null;
		Trigger trigger;
		String description = null;
		// A one-time trigger fires once at startAt. A cron trigger fires per the expression, and
		// CronScheduleBuilder throws a RuntimeException for an unparsable one.
		if(job.getScheduleType() == ScheduleType.one_time) {
			trigger = TriggerBuilder.newTrigger()
					.startAt(TypeUtils.toUtilDate(job.getOneTimeAt())).build();
			// The description is what getSchedulerInfo lists for each scheduled job.
			description = job.getName() + " at " +job.getOneTimeAt();
		} else {
			description = job.getName() + " with frequency " +job.getCron();
			trigger = TriggerBuilder.newTrigger()
					.withSchedule(CronScheduleBuilder.cronSchedule(job.getCron()))
					.build();
		}
		
		try {
			// The key name is the job id, which ScheduledJobExecutor.execute reads back to find
			// the job.
			JobKey jobKey = new JobKey(job.getId());
			
			JobDetail jobDetail = JobBuilder
					.newJob(ScheduledJobExecutor.class).withIdentity(jobKey)
					.withDescription(description)
					.build();
			
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (SchedulerException e) {
			throw new BusinessException("Error scheduling job " + job, e);
		} 
	}

	private void unscheduleJob(ScheduledJob job) {
		if(!isRunning()) {
			return;
		}
		
		JobKey jobKey = new JobKey(job.getId());

		try {
			// Deleting the JobDetail also removes its triggers in Quartz.
			if(scheduler.checkExists(jobKey)) {
				scheduler.deleteJob(jobKey);
			}
		} catch (SchedulerException e) {
			throw new BusinessException("Error unscheduling job " + job, e);
		} 
	}

	public void shutdown() {
		logger.info("Shutting down the Scheduling Service...");
		
		if (scheduler != null) {
			Dtils.runQuietly(() -> scheduler.shutdown());
		}
	}

	/**
	 * An invalid expression makes parse or validate throw. A valid one is described in US English.
	 */
	public String describeCron(String cronExpression) {
		// Retrieve a parser from the CronDefinition
		CronParser parser = new CronParser(cronDefinition);
		Cron cron = parser.parse(cronExpression);
		cron.validate();

		CronDescriptor descriptor = CronDescriptor.instance(Locale.US);
		return descriptor.describe(cron);
	}

	public ScheduledJob getJob(String id) {
		return jobStore.findJob(id);
	}

	/**
	 * The store is written before scheduling, so a scheduling error leaves the job stored but not
	 * scheduled.
	 */
	public void saveJob(ScheduledJob job) {
		jobStore.addJob(job);
		scheduleJob(job);
	}

	public void updateJob(ScheduledJob job) {
		jobStore.updateJob(job);
		scheduleJob(job);
	}

	public void deleteJob(ScheduledJob job) {
		// Unscheduling comes first so no trigger fires for a job already removed from the store.
		unscheduleJob(job);
		jobStore.deleteJob(job);
	}

	public List<ScheduledJob> getJobs() {
		return ScheduledJobService.INSTANCE.getJobs();
	}

	public void deleteJobs(List<ScheduledJob> jobs) {
		jobs.forEach(j -> deleteJob(j));
	}
	
	public void saveInactiveCopies(List<ScheduledJob> jobs) {
		for(ScheduledJob job : jobs) {
			ScheduledJob newJob = job.deepClone();
			// The copies are inactive, so saveJob stores them and scheduleJob skips them.
			newJob.setActive(false);
			
			SchedulingService.INSTANCE.saveJob(newJob);
		}
	}

	public void deleteRuns(List<ScheduledRun> runs) {
		jobStore.deleteRuns(runs);
	}

	public String getSchedulerInfo() {
		if (scheduler == null) {
			return "Scheduler is not Initialized!";
		}

		if(!isRunning()) {
			return "Scheduler is not Running!";
		}
		
		try {
			StringBuilder buffer = new StringBuilder();

			SchedulerMetaData metaData = scheduler.getMetaData();
			buffer.append("Metadata\n------------\n").append(metaData.getSummary());

			buffer.append("\n\nScheduled\n------------\n");
			// Lists the description of every registered job, then the currently executing ones
			// with their fire times.
			for(JobKey key : scheduler.getJobKeys(null)) {
				buffer.append(scheduler.getJobDetail(key).getDescription()).append("\n");
			}

			buffer.append("\n\nExecuting\n------------\n");
			for(JobExecutionContext ctx : scheduler.getCurrentlyExecutingJobs()) {
				buffer.append(ctx.getJobDetail().getDescription()).append(" previously started at")
				.append(ctx.getPreviousFireTime()).append(", next run at ").append(ctx.getNextFireTime()).append("\n");
			}

			return buffer.toString();
		} catch (Exception e) {
			return "Exception geting the SchedulerInfo " + e.getMessage();
		}
	}

	/**
	 * Both checks are needed: a scheduler can have been started and later shut down.
	 */
	public boolean isRunning() {
		return isStarted() && !isShutdown();
	}
	
	private boolean isShutdown() {
		try {
			return scheduler.isShutdown();
		} catch (SchedulerException e) {
			return false;
		}
	}

	public boolean isStarted() {
		try {
			return scheduler != null && scheduler.isStarted();
		} catch (SchedulerException e) {
			return false;
		}
	}

	public void deactivateJobs(List<ScheduledJob> jobs) {
		for(ScheduledJob job : jobs) {
			// Each job is stored and then rescheduled one at a time. Deactivating unschedules the
			// job, and activating schedules it again.
			job.setActive(false);
			SchedulingService.INSTANCE.updateJob(job);
		}
	}

	public void activateJobs(List<ScheduledJob> jobs) {
		for(ScheduledJob job : jobs) {
			job.setActive(true);
			SchedulingService.INSTANCE.updateJob(job);
		}
	}

	public List<ScheduledRun> getRuns(ScheduledJob job) {
		return jobStore.getRuns(job);
	}
	
	public List<File> getRunLogFiles(ScheduledRun run) {
		return jobStore.listRunFiles(run);
	}

	public File getRunLogFile(ScheduledRun run) {
		return jobStore.getRunDir(run);
	}

	public File getJobFile(ScheduledJob job) {
		return jobStore.getJobFile(job);
	}
}
