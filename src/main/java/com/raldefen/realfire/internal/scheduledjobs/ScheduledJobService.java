/*
 * Keeps scheduled jobs and their runs in memory and on disk under the workspace's scheduled jobs
 * directory, as a single INSTANCE that loads jobs when created. Each job lives in a directory
 * named by its id with <id>.json inside. Each run lives in a subdirectory of its job's directory,
 * holding <runId>.json plus any files from writeRunFile. Runs are cached per job id in runsByJob
 * and read from disk by loadRuns. Each change is saved to or deleted from disk before its
 * EventService event fires, so listeners see the stored state.
 */
package com.raldefen.realfire.internal.scheduledjobs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledJob;
import com.raldefen.realfire.internal.scheduledjobs.model.ScheduledRun;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduledJobService {
	private final static Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.scheduledjobs.ScheduledJobContentService");
	
	public static ScheduledJobService INSTANCE=new ScheduledJobService();
	
	/**
	 * Jobs in load or add order. findJob and deleteJob search this list through
	 * ScheduledJob.equals.
	 */
	private List<ScheduledJob> jobs =new ArrayList<>();
	private WorkspaceManager workspace=WorkspaceManager.instance;
	private EventService editorHelper=EventService.instance;
	/**
	 * Runs per job id. A key present here stops loadRuns from reading the disk again.
	 */
	private MultiMap<String, ScheduledRun> runsByJob=new MultiMap<>();

	private ScheduledJobService() {
		loadJobs();
	}

	
	private void loadJobs() {
		// Only directories whose names start with 'scheduled-job-' are read, and each must hold a
		// JSON file named after the directory. A job saved by saveJobFile under its id therefore
		// reloads only when its id has that prefix.
		List<File> jobDirs = Dtils.listDirs(workspace.getScheduledJobsDir(),false).stream().filter(c->c.getName().startsWith("scheduled-job-")).collect(Collectors.toList());
		for(File jobDir : jobDirs) {
			ScheduledJob job=null;
			
			File jobFile=new File(jobDir,jobDir.getName()+".json");
			if(jobFile.exists()) {
				// A missing file, or a null read result, leaves job null and the directory is
				// skipped with a warning.
				job=workspace.readJsonOrFallback(jobFile.getAbsolutePath(), ScheduledJob.class, false);
			}
			
			if(job==null) {
				log.warn("The Scheduled Job dir "+jobDir+" doesn't contain valid Scheduled Job file so ignoring it.");
				continue;
			}
			
			// A job still marked as running was interrupted by an application restart
			if(job.getLastRunStatus()!=null && !job.getLastRunStatus().isFinished())
				job.setLastRunStatus(RunStatus.error);
			
			// The error status set above is kept in memory only; the job file is not rewritten
			// here.
			jobs.add(job);
			loadRuns(job, true);
		}
		
		// Runs after every job is loaded and sets each task's reference to its owning job.
		jobs.forEach(j->j.getTasks().forEach(t->t.setJob(j)));
	}


	public List<ScheduledJob> getJobs() {
		return jobs;
	}
	
	public void updateRun(ScheduledRun run) {
		// Copies the run's status onto its job in memory. Only the run file is written, not the
		// job file.
		run.getJob().setLastRunStatus(run.getStatus());
		saveRunFile(run);
		editorHelper.fire(EventType.ScheduledRun_Updated, run);
	}

	public void addJob(ScheduledJob job) {
		// The file is written before the job joins the list, so a write that throws leaves the
		// list unchanged. Duplicates are not checked.
		saveJobFile(job);
		jobs.add(job);
		editorHelper.fire(EventType.ScheduledJob_Added, job);
	}
	
	private void saveJobFile(ScheduledJob job) {
		File jobDir= getJobDir(job);
		if(!jobDir.exists())
			jobDir.mkdirs();
		
		File jobFile= new File(jobDir,job.getId()+".json");
		workspace.writeJson(jobFile, job);
	}

	private void saveRunFile(ScheduledRun run) {
		File runDir= getRunDir(run);
		if(!runDir.exists())
			runDir.mkdirs();
				
		File jobFile= new File(runDir,run.getId()+".json");
		workspace.writeJson(jobFile, run);
	}

	
	private File getJobDir(ScheduledJob job) {
		return new File(workspace.getScheduledJobsDir(),job.getId());
	}
	
	
	/**
	 * Package-private. Run directories sit inside their job directory, as in <jobs
	 * dir>/<jobId>/<runId>.
	 */
	File getRunDir(ScheduledRun run) {
		return new File(getJobDir(run.getJob()),run.getId());
	}

	public void updateJob(ScheduledJob job) {
		saveJobFile(job);
		editorHelper.fire(EventType.ScheduledJob_Updated, job);
	}

	public void deleteJob(ScheduledJob job) {
		// A job not in the list is ignored, and no event fires.
		if(jobs.indexOf(job)<0) return;
		jobs.remove(job);
		Dtils.deleteDirQuietly(getJobDir(job));
		
		editorHelper.fire(EventType.ScheduledJob_Deleted, job);
	}


	public ScheduledJob findJob(String id) {
		// Looks up by a probe job that carries only the id, so it relies on ScheduledJob.equals
		// matching on id. Returns null when no job matches.
		int index= getJobs().indexOf(new ScheduledJob().setId(id));
		if(index<0) return null;
		return getJobs().get(index);
	}


	/**
	 * Marks the run processing with the current time and mirrors both onto the job in memory. It
	 * then writes the run file, which also creates the run directory that writeRunFile uses, and
	 * caches the run before firing ScheduledRun_Added.
	 */
	public ScheduledRun startRun(ScheduledJob job) {
		ScheduledRun run=new ScheduledRun();
		run.setStartTime(ZonedDateTime.now());
		run.setStatus(RunStatus.processing);
		run.setJob(job);
		
		job.setLastRunTime(run.getStartTime());
		job.setLastRunStatus(run.getStatus());
		
		saveRunFile(run);
		runsByJob.put(job.getId(), run);
		
		editorHelper.fire(EventType.ScheduledRun_Added, run);
		return run;
	}


	public void deleteRuns(List<ScheduledRun> runs) {
		// Runs still in progress are dropped silently. For example, given one finished and one
		// processing run, only the finished one is deleted and listed in the event.
		List<ScheduledRun> removableRuns= runs.stream().filter(c->c.getStatus().isFinished()).collect(Collectors.toList());
		
		// Grouped by job so each job's cache entry is rebuilt once.
		MultiMap<ScheduledJob, ScheduledRun> runsJobWise=new MultiMap<>();
		for(ScheduledRun r : removableRuns)
			runsJobWise.put(r.getJob(),r);
			
		for(ScheduledJob job : runsJobWise.keySet()) {
			for(ScheduledRun run : runsJobWise.get(job))
				Dtils.deleteDirQuietly(getRunDir(run));
			// Only the deleted runs leave the cache; the remaining cached runs are kept as they are.
			List<ScheduledRun> cachedRuns=new ArrayList<>(UiUtils.nullToEmptyList(runsByJob.get(job.getId())));
			// The copy above was taken before this remove so the surviving runs can be put back.
			runsByJob.remove(job.getId());
			for(ScheduledRun cached : cachedRuns)
				if(!removableRuns.contains(cached))
					runsByJob.put(job.getId(), cached);
		}
		
		// Fires even when no run qualified, with an empty list.
		editorHelper.fire(EventType.ScheduledRuns_Deleted, removableRuns);
	}


	public List<ScheduledRun> getRuns(ScheduledJob job) {
		return loadRuns(job, false);
	}
	
	private List<ScheduledRun> loadRuns(ScheduledJob job,boolean refresh) {
		// Reads the disk only when runsByJob has no entry for this job id; otherwise the cached
		// list is returned as is.
		if(!runsByJob.cotainsKey(job.getId())) {
			List<File> runDirs = Dtils.listDirs(getJobDir(job),false).stream().filter(c->c.getName().startsWith("scheduled-run-")).collect(Collectors.toList());
			for(File runDir : runDirs) {
				ScheduledRun run=null;
				
				File runFile=new File(runDir,runDir.getName()+".json");
				if(runFile.exists()) {
					run=workspace.readJsonOrFallback(runFile.getAbsolutePath(), ScheduledRun.class, false);
				}
				
				if(run==null) {
					log.warn("The Scheduled Run dir "+runDir+" doesn't contain valid Scheduled Run file so ignoring it.");
					continue;
				}
				
				// Runs left unfinished by a previous session become error with an explanatory
				// detail, in memory only.
				if(!run.getStatus().isFinished()) {
					run.setStatus(RunStatus.error);
					run.setDetails("Run status set to Error due to application restart");
				}
				
				run.setJob(job);
				runsByJob.put(job.getId(), run);
			}
		}
		
		// Returns an empty list in place of null when the job has no cached runs.
		return UiUtils.nullToEmptyList(runsByJob.get(job.getId()));
	}


	public void writeRunFile(ScheduledRun run, String file, String content) {
		File runDir= getRunDir(run);	
		// The file goes into the run's own directory, which startRun creates through saveRunFile.
		Dtils.writeFile(new File(runDir,file), content);
	}


	public List<File> listRunFiles(ScheduledRun run) {
		// Sorted by File's natural order, that is, by path name.
		return Dtils.listFiles(getRunDir(run), null, true).
						stream().sorted().collect(Collectors.toList());
	}


	public File getJobFile(ScheduledJob job) {
		// The same path that saveJobFile writes to.
		return new File(getJobDir(job),job.getId()+".json");
	}
}
