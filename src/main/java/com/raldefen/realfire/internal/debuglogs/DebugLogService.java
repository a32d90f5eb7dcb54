/*
 * Manages Apex debug logs for each connection. It fetches the ApexLog list with an incremental
 * start-time filter and keeps it in the connection's record cache. It downloads log bodies into a
 * cache directory and keeps a saved-log JSON index with copied log files in the connection's
 * workspace directory. It also opens logs in an editor. The constructor subscribes two event
 * handlers that act on the connection and log last passed to cacheLog, so they do nothing until
 * cacheLog has run. Each index write fires DebugLogsLocal_Updated.
 */
package com.raldefen.realfire.internal.debuglogs;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.debuglogs.model.DebugLog;
import com.raldefen.realfire.internal.debuglogs.model.DebugLogsContent;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorInput;
import com.raldefen.realfire.ui.editor.debuglogeditor.OpenDebugLogsOptions;
import com.google.common.collect.Lists;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugLogService {
	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.metadata.debuglog.DebugLogService");

	/**
	 * Shared instance. The constructor is public, and each new instance subscribes its own
	 * handlers.
	 */
	public static DebugLogService instance = new DebugLogService();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private DebugLogParser parser = new DebugLogParser();

	private EventSubscriptions eventHub = new EventSubscriptions();
	/**
	 * connection and currentLog are set only by cacheLog and read by the two event handlers.
	 */
	private SalesforceConnection connection;
	private DebugLog currentLog;

	/**
	 * Does nothing in the free edition. Otherwise it reuses addLogs with a null description, which
	 * indexes the log and copies its cached body.
	 */
	private void saveCurrentLog() {
		if (connection == null || currentLog == null) {
			return;
		}

		if (LicenseService.instance.isFreeEdition()) {
			return;
		}

		addLogs(connection, Dtils.listOf(currentLog), null);
	}

	/**
	 * In the free edition the cached file is opened as a plain file or editor. Otherwise it goes
	 * through the debug log editor input.
	 */
	private void openCurrentLog() {
		if (connection == null || currentLog == null) {
			return;
		}

		if (LicenseService.instance.isFreeEdition()) {
			UiUtils.openFileOrEditor(currentLog.getFile().getAbsolutePath());
		} else {
			openFile(currentLog.getFile());
		}
	}


	public DebugLogService() {
		eventHub.subscribe(EventType.DebugLog_OpenExecuteApexLog, e -> openCurrentLog() );
		eventHub.subscribe(EventType.DebugLog_SaveExecuteApexLog, e -> saveCurrentLog());
	}

	public DebugLogsContent loadContent(SalesforceConnection connection) {
		// Returns a new, empty index when the JSON file is missing.
		return workspace.readJsonOrNew(contentFile(connection), DebugLogsContent.class);
	}

	public void saveContent(SalesforceConnection connection, DebugLogsContent content) {
		workspace.writeJson(contentFile(connection), content);
		EventService.instance.fire(EventType.DebugLogsLocal_Updated, connection);
	}

	private File contentFile(SalesforceConnection connection) {
		return new File(workspace.getConnectionDir(connection), "/debug-logs/debug-logs.json");
	}

	/**
	 * The index is written at once, but the bodies are copied later in a background job, so a
	 * listed log's saved file may not exist yet. Copy errors are swallowed, and getOrFetchLogFile
	 * downloads only the bodies not already cached.
	 */
	public void addLogs(SalesforceConnection connection, List<DebugLog> logs, String description) {
		saveContent(connection, loadContent(connection).add(logs, description));

		// now fetch and save the log file in background
		UiUtils.createJob("Retrieve debug log content...", monitor -> {
			for (DebugLog log : logs) {
				File file = getOrFetchLogFile(connection, log.getId());
				Dtils.runQuietly(() -> FileUtils.copyFile(file, logFile(connection, log)));
			}
		});

	}

	public File logFile(SalesforceConnection connection, DebugLog log) {
		// Saved copies live under the connection directory. cachedLogFile uses the cache
		// directory, at the same path that cachedLogPath builds.
		return new File(workspace.getConnectionDir(connection), "/debug-logs/files/apex-" + log.getId() + ".log");
	}

	public File cachedLogFile(SalesforceConnection connection, DebugLog log) {
		return new File(workspace.getConnectionCacheDir(connection), "/debug-logs/apex-" + log.getId() + ".log");
	}

	/**
	 * Deletes the saved copies only; cached bodies stay in place.
	 */
	public void deleteLogs(SalesforceConnection connection, List<DebugLog> logs) {
		DebugLogsContent content = loadContent(connection);
		logs.forEach(log -> {
			content.remove(log);
			Dtils.deleteFileQuietly(logFile(connection, log));
		});

		saveContent(connection, content);
	}

	/**
	 * All the given logs get the same description.
	 */
	public void updateDescriptions(SalesforceConnection connection, List<DebugLog> logs, String description) {
		DebugLogsContent content = loadContent(connection);
		logs.forEach(log -> {
			content.setDescription(log, description);
		});

		saveContent(connection, content);
	}

	public void openFile(File file) {
		openFileWithOptions(file, new OpenDebugLogsOptions());
	}

	public void openFileWithOptions(File file, OpenDebugLogsOptions options) {
		openInput(new DebugLogEditorInput(file, options));
	}

	public void openInput(DebugLogEditorInput input) {
		// When debug logs are enabled, the whole input opens in the multi-page debug log editor.
		// Otherwise each file is opened separately by its path.
		boolean isFilePopup = LicenseGuard.instance.isDebugLogsEnabled();

		if (isFilePopup) {
			UiUtils.openEditor2("com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogEditorMultiPage", input);
		} else {
			input.getFiles().forEach(f -> UiUtils.openFileOrEditor(f.getAbsolutePath()));
		}
	}

	public void openLog(SalesforceConnection connection, DebugLog log) {
		File logFile = logFile(connection, log);
		openFile(logFile);
	}


	/**
	 * Records the connection and log for the event handlers, writes the text to the cache path
	 * that getOrFetchLogFile checks, and stores that file on the log.
	 */
	public File cacheLog(SalesforceConnection connection, DebugLog log, String logText) {
		this.connection = connection;
		this.currentLog = log;

		File logFile = cachedLogFile(connection, log);
		return log.setFile(Dtils.writeFile(logFile, logText)).getFile();
	}

	public void pruneLogs(SalesforceConnection connection, List<String> logIds, IProgressMonitor monitor) {
		// Progress total is the number of ids, and each finished batch adds its size.
		monitor.beginTask("", logIds.size());

		// Deletes are sent in batches of 200 ids. Cancelling skips the remaining batches.
		Lists.partition(logIds, 200).forEach(list -> {
			if (monitor.isCanceled()) {
				return;
			}

			connection.deleteRecords(new SfdcRecordSet(connection.getCachedObjectDetails("ApexLog"),
					list.stream().map(s -> new SfdcRecord().setId(s)).collect(Collectors.toList())), monitor);
			monitor.worked(list.size());

		});

		// The cached list drops every requested id, including ids whose batch was skipped by
		// cancellation.
		List<DebugLog> logs = getCachedLogs(connection).stream().filter(l -> !logIds.contains(l.getId()))
				.collect(Collectors.toList());
		setCachedLogs(connection, logs);
	}

	public List<DebugLog> fetchLogs(SalesforceConnection connection, boolean forceRefresh, IProgressMonitor monitor) {
		// An unchecked cast of the shared cache entry. The cached list is returned as is unless a
		// refresh is forced.
		List<DebugLog> logs = (List<DebugLog>) connection.getRecordCache().get("debugLogs");
		if (logs != null && !forceRefresh) {
			return logs;
		}

		String soql = "select Application, DurationMilliseconds, Id, Location, LogLength, LogUser.Name, LogUserId, Operation, Request, StartTime, Status "
				+ "from ApexLog";
		// After the first fetch, only logs with a start time at or after the last refresh time are
		// queried.
		if (getLastRefreshTime(connection) != null) {
			soql += " where starttime >= " + TypeUtils.toString(getLastRefreshTime(connection));
		}
		// The time is stamped before the query runs, so logs that start while it runs fall within
		// the next refresh's range.
		setLastRefreshTime(connection, ZonedDateTime.now());

		logs = getCachedLogs(connection);
		if (logs == null) {
			logs = new ArrayList<>();
		}
		// New records are appended to the cached list rather than replacing it.
		logs.addAll(connection.queryAllSoqlState(new SoqlQueryState(connection, soql), monitor).getRecords().stream()
				.map(this::toDebugLog).collect(Collectors.toList()));

		setCachedLogs(connection, logs);
		return logs;
	}

	public File getOrFetchLogFile(SalesforceConnection connection, String id) {
		// A cache hit returns at once; otherwise the trace is downloaded and written to the cache
		// path first.
		File file = new File(cachedLogPath(connection, id));
		if (file.exists()) {
			return file;
		}

		Dtils.writeFile(file, connection.downloadTrace(id));
		System.out.println(
				new StringBuilder().append("Returning debug file ").append(file).toString());
		return file;
	}

	private String cachedLogPath(SalesforceConnection connection, String id) {
		return new StringBuilder().append(WorkspaceManager.instance.getConnectionCacheDir(connection))
				.append("/debug-logs/apex-").append(id).append(".log").toString();
	}

	private DebugLog toDebugLog(SfdcRecord o) {
		DebugLog log = new DebugLog();
		log.setApplication(o.getString("Application"));
		log.setDuration(o.getInteger("DurationMilliseconds"));
		log.setId(o.getString("Id"));
		log.setLocation(o.getString("Location"));
		// LogLength is read as an integer and widened to long.
		log.setLogLength(o.getInteger("LogLength").longValue());
		log.setOperation(o.getString("Operation"));
		log.setRequest(o.getString("Request"));
		log.setStartTime(o.getDatetime("StartTime"));
		log.setStatus(o.getString("Status"));
		log.setUserId(o.getString("LogUserId"));
		log.setUserName(o.getParentValue("LogUser.Name").getValueAsString());
		return log;
	}

	/**
	 * Removes only the cached body; the saved copy and the index are untouched.
	 */
	public void clearCachedLog(SalesforceConnection connection, String id) {
		File file = new File(cachedLogPath(connection, id));
		if (file.exists()) {
			logger.warn("Clearing debug log cache file " + file.getAbsolutePath());
			UiUtils.deleteFile(file);
		}
	}

	public void openStreamingEditor(SalesforceConnection connection) {
		UiUtils.openEditor2("com.raldefen.realfire.ui.editor.debuglogeditor.DebugLogStreamingEditor",
				new DebugLogStreamingItem(connection));
	}

	private List<DebugLog> getCachedLogs(SalesforceConnection connection) {
		return (List<DebugLog>) connection.getRecordCache().get("debugLogs");
	}

	private void setCachedLogs(SalesforceConnection connection, List<DebugLog> logs) {
		connection.getRecordCache().put("debugLogs", logs);
	}

	private ZonedDateTime getLastRefreshTime(SalesforceConnection connection) {
		return (ZonedDateTime) connection.getRecordCache().get("debugLogsLastRefreshTime");
	}

	private void setLastRefreshTime(SalesforceConnection connection, ZonedDateTime time) {
		connection.getRecordCache().put("debugLogsLastRefreshTime", time);
	}

}
