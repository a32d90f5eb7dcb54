/*
 * Eclipse system job that polls a connection's debug logs in an endless loop until its monitor is
 * cancelled. Each round keeps the logs for the current user that started after the last check and
 * were not already seen, then hands them to the streaming editor. The last check time and the list
 * of seen ids carry state from one round to the next. Pausing, waking and switching user are
 * driven from outside through the setters and wakeUpNow.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogStreamingEditor;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogStreamingJob extends Job {

	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.metadata.debuglog.DebugLogStreamingJob");

	private SalesforceConnection connection;

	private DebugLogStreamingEditor editor;

	/**
	 * Starts at creation, so logs older than the job are skipped unless setLastCheckTime moves it
	 * back.
	 */
	private ZonedDateTime lastCheckTime = ZonedDateTime.now();

	private DebugLogService logSource = DebugLogService.instance;

	/**
	 * Ids already passed to the editor; each id is added once and the list is never cleared.
	 */
	private List<String> seenLogIds = new ArrayList<>();

	private UserRecord user;

	private Thread jobThread;

	private boolean paused;

	private boolean resumeRequested;

	public DebugLogStreamingJob(SalesforceConnection connection, UserRecord user, DebugLogStreamingEditor editor) {
		super("Log Streaming Job - " + connection.getName());
		this.connection = connection;
		this.user = user;
		this.editor = editor;
		// System jobs are hidden from the standard progress views.
		this.setSystem(true);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// Recorded so that wakeUpNow can interrupt the thread actually running this loop.
		jobThread = Thread.currentThread();
		logger.info("Starting the debug log streaming job [" + getName() + "] for " + user.getUsername());
		while (true) {
			if (monitor.isCanceled()) {
				logger.info("Debug Log Streaming for job [" + getName() + "] cancelled so exiting");
				return Status.CANCEL_STATUS;
			}
			// While paused, no fetch happens unless wakeUpNow asked for one check.
			if (getPaused() && !resumeRequested) {
				editor.setStatus("Paused...");
			} else {
				resumeRequested = false;
				editor.setStatus("Checking for logs...");
				List<DebugLog> logs = fetchNewLogs(monitor);
				if (logs.isEmpty()) {
					editor.setStatus(getPaused() ? "Paused..." : "Waiting for logs...");
				} else {
					logger.info("Found " + logs.size() + " new debug logs");
					Dtils.runQuietly(() -> editor.setNewLogs(logs));
				}
			}
			// The sleep runs even while paused, so a paused job still polls its flags at the
			// refresh interval from preferences.
			Dtils.sleepMs(Preferences.getDebugLogStreamingRefreshInterval());
		}
	}

	private List<DebugLog> fetchNewLogs(IProgressMonitor monitor) {
		// Taken before the fetch, so a log that starts while the fetch is running is still after
		// the next round's cutoff. For example, if a round starts at 10:00:05, a log starting at
		// 10:00:06 is picked up next time.
		ZonedDateTime startProcessingTime = ZonedDateTime.now();
		List<DebugLog> newLogs = logSource.fetchLogs(connection, true, monitor).stream()
				.filter(l -> l.getStartTime().isAfter(lastCheckTime) && !seenLogIds.contains(l.getId())
						&& l.getUserId().equals(user.getId()))
				.collect(Collectors.toList());
		newLogs.forEach(l -> seenLogIds.add(l.getId()));
		lastCheckTime = startProcessingTime;
		return newLogs;
	}

	/**
	 * Only the user filter changes; the seen ids and the last check time carry over to the new
	 * user.
	 */
	public DebugLogStreamingJob resetUser(UserRecord user) {
		logger.info("Resetting the debug log streaming job [" + getName() + "] for " + user.getUsername());
		this.user = user;
		return this;
	}

	public void wakeUpNow() {
		// Interrupts the thread that runs the loop, which spends most of its time in the sleep
		// between checks.
		jobThread.interrupt();
		// forces one check on the next loop even while paused
		resumeRequested = true;
	}

	public boolean getPaused() {
		return paused;
	}

	public DebugLogStreamingJob setPaused(boolean paused) {
		this.paused = paused;
		return this;
	}

	public DebugLogStreamingJob setLastCheckTime(ZonedDateTime lastCheckTime) {
		this.lastCheckTime = lastCheckTime;
		return this;
	}

}
