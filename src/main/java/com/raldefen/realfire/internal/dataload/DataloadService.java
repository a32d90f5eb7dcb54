/*
 * Stores dataloads and their runs as JSON files in the workspace and exposes the actions the UI
 * needs on them: create, edit, duplicate, run, cancel, delete, and open or copy their files and
 * folders. All paths come from a few directory builders keyed by dataload id and run id, with a
 * parallel set for DML dataloads. Runs are started through a shared DataloadRunner and watched by
 * one DataloadStatusMonitor, which the constructor also points at runs still in progress from
 * earlier sessions. Changes are announced through EventService so views can refresh.
 */
package com.raldefen.realfire.internal.dataload;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.realfire.internal.common.DeleteConfirmDialog;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.ConnectionWarningException;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.counter.CounterService;
import com.raldefen.realfire.internal.dataload.ui.DataloadEditorDialog;
import com.raldefen.realfire.internal.dataload.ui.mapping.datacopy.DataCopyStatusEditorInput;
import com.raldefen.realfire.internal.dialogs.DataloaderJars;
import com.raldefen.realfire.internal.dialogs.DataloaderUpdater;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that keeps dataloads and their runs as JSON files in the workspace. A dataload lives
 * in "<dataloads dir>/dataload-<id>/raldefen-dataload.json", and each run lives in
 * "run-<runId>/raldefen-dataload-run.json" below it. DML dataloads use the same layout under the
 * DML dataloads directory.
 */
public class DataloadService {
	private static final Logger logger = LoggerFactory.getLogger(DataloadService.class);
	/**
	 * Built eagerly, so the first touch of the class starts the monitor thread and scans the
	 * workspace for in-progress runs.
	 */
	public static final DataloadService instance = new DataloadService();

	/**
	 * Shared by the constructor, startRun, submitDmlJob and shutdown, so every run started here
	 * reports to the same monitor.
	 */
	private DataloadStatusMonitor monitor = new DataloadStatusMonitor();
	private EventService eventService = EventService.instance;
	private WorkspaceManager workspaceManager = WorkspaceManager.instance;
	private DataloadRunner runner = new DataloadRunner();

	private DataloadService() {
		// The monitor is started before any run is registered with it, so runs found below are
		// watched at once.
		UiUtils.start(monitor);

		// A failure while scanning is logged and swallowed, so a bad file on disk cannot stop the
		// singleton from being built.
		try {
			List<DataloadRun> inProgressRuns = getInProgressRuns();

			inProgressRuns.forEach((run) -> {
				String dataload_run_file = run.getDataload_run_file();
				// Runs with no recorded file path cannot be followed, so they are skipped rather
				// than watched.
				if (Dtils.isNotBlank(dataload_run_file)) {
					monitor.watchRun(run.getDataload(), run, dataload_run_file);
				}
			});
		} catch (Exception ex) {
			UiUtils.logError(ex);
		}
	}

	/**
	 * Collects runs in status created or processing across every dataload that getDataloads
	 * returns. When the license allows zero dataloads that list is empty, so none are found.
	 * Statuses are taken after checkRunStatus, so cancelled or stale runs are already excluded.
	 */
	public List<DataloadRun> getInProgressRuns() {
		List<DataloadRun> inProgressRuns = new ArrayList<>();
		List<Dataload> dataloads = getDataloads();
		dataloads.forEach((dataload) -> {
			List<DataloadRun> runs = getSortedRuns(dataload);
			runs.stream()
					.filter((run) -> run.getStatus() == RunStatus.created || run.getStatus() == RunStatus.processing)
					.forEach((run) -> inProgressRuns.add(run));
		});

		logger.info("In progress dataload runs are " + inProgressRuns);

		return inProgressRuns;
	}

	public String create(Dataload dataload) {
		// The id comes from a timestamp, and the dataload directory is named after it, so the id
		// fixes where the file is written.
		dataload.setId(UiUtils.timestamp());
		dataload.setCreated_at(ZonedDateTime.now());
		// The file is written before the event fires, so listeners that reload from disk see the
		// new dataload.
		String dataloadFile = saveDataloadFile(dataload);

		eventService.fire(EventType.Dataload_Added, dataload);

		return dataloadFile;
	}

	public List<Dataload> getDataloads() {
		// A limit of zero returns an empty list without reading any file; any other limit does not
		// cap the list size here.
		int dataloadLimit = LicenseGuard.instance.getDataloadLimit();
		if (dataloadLimit == 0) {
			return new ArrayList<Dataload>();
		}

		List<Dataload> dataloads = loadDataloads();

		// sort them based on created at in descending order
		dataloads.sort(((Comparator<Dataload>) (first, second) -> TypeUtils.compare(first.getCreated_at(), second.getCreated_at())).reversed());
		return dataloads;
	}

	/**
	 * Reads every matching file under the dataloads directory with no license check and no sort.
	 * Files that readJsonOrNew returns as null are dropped.
	 */
	public List<Dataload> loadDataloads() {
		List<String> dataloadFiles = workspaceManager.listMatchingFiles(workspaceManager.getDataloadsDir(), "raldefen-dataload.json");
		List<Dataload> dataloads = dataloadFiles.stream().map((file) -> workspaceManager.<Dataload>readJsonOrNew(file, Dataload.class)).filter(Objects::nonNull)

				.collect(Collectors.toList());
		return dataloads;
	}

	/**
	 * A null dataload gives an empty list. Otherwise runs are ordered newest start time first,
	 * using the same reversed TypeUtils.compare as getDataloads.
	 */
	public List<DataloadRun> getSortedRuns(Dataload dataload) {
		if (dataload == null) {
			return new ArrayList<DataloadRun>();
		}
		List<DataloadRun> runs = loadRuns(dataload);
		runs.sort(((Comparator<DataloadRun>) (first, second) -> TypeUtils.compare(first.getStarted_at(), second.getStarted_at())).reversed());
		return runs;
	}

	public DataloadRun run(Dataload dataload) {
		return startRun(dataload, false, false, false, null);
	}

	public DataloadRun startRun(Dataload dataload, boolean recountSourceValues, boolean recountTargetValues, boolean routeErrorsToOutput, Consumer<DataloadRun> consumer) {
		// The license check runs first, so a failing check stops the run before the runner writes
		// anything. Passing null as the DML job makes the runner use the regular dataload layout.
		LicenseGuard.instance.requireDataloadCountWithinLimit();
		return runner.startNewRun(monitor, null, dataload, recountSourceValues, recountTargetValues, routeErrorsToOutput, consumer);
	}

	public void notifyDataloadsUpdated() {
		eventService.fire(EventType.Dataloads_Updated);
	}

	public void shutdown() {
		// The monitor is cancelled and then stopped, in that order.
		monitor.cancel();
		monitor.stop();
	}

	public void deleteRuns(List<DataloadRun> runs) {
		// An empty list returns before any dialog is shown.
		if (runs.isEmpty()) {
			return;
		}

		List<String> files = runs.stream().map((run) -> {
			// Each run is read again from its file so the folder shown in the dialog comes from
			// the stored run.
			DataloadRun dbRun = readRun(run.getDataload_run_file());
			return getRunDirectory(dbRun);
		}).collect(Collectors.toList());

		// The dialog message names only the dataload of the first run in the list.
		DeleteConfirmDialog dialog = new DeleteConfirmDialog(UiUtils.getModalShell(), "Delete selected " + files.size() + " Dataload Runs and its files?",
				"Are you sure you want to delete selected " + files.size() + " Dataload Runs belonging to [" + findDataloadById(runs.get(0).getDataload_id()).getName() + "] and its associated files?", files);
		int open = dialog.open();
		// Any result other than zero from the dialog is treated as cancel and nothing is deleted.
		if (!UiUtils.isZero(open)) {
			return;
		}

		UiUtils.runWithProgress("Deleting Dataload Runs...", -1, (pm) -> {
			boolean deleteDirectory = dialog.getDeleteContents();
			runs.forEach((r) -> {
				// The run JSON is always deleted; the run directory is removed only when the user
				// ticked the option to delete contents.
				Dtils.deleteFileQuietly(r.getDataload_run_file());
				if (deleteDirectory) {
					DataloadRun savedRun = readRun(r.getDataload_run_file());
					Dtils.deleteDirQuietly(getRunDirectory(savedRun));
				}


				// now delete it from UI
				UiUtils.runOnUiThread(() -> eventService.fire(EventType.DataloadRun_Deleted, r));
			});
		});
	}

	public void openRunFolder(DataloadRun run) {
		UiUtils.openPathInDesktop(getRunDir(run.getDataload_id(), run.getId()));
	}

	public void deleteDataloads(List<Dataload> dataloads) {
		if (dataloads.isEmpty()) {
			return;
		}

		// A single run in status processing under any selected dataload aborts the whole delete
		// before the dialog. Runs that are only created do not block it.
		for (Dataload dataload : dataloads) {
			List<DataloadRun> runs = getSortedRuns(dataload);
			Optional<DataloadRun> first = runs.stream().filter((r) -> r.getStatus() == RunStatus.processing).findAny();
			if (first.isPresent()) {
				UiUtils.showWarning("Run(s) in Progress", "This Dataload [" + dataload.getName() + "] has one or more runs in progress. Please cancel or delete the In Proggress runs and then try to delete the Dataload.");
				return;
			}
		}

		List<String> dataloadDirectories = dataloads.stream().map((d) -> getDataloadDir(d.getId())).collect(Collectors.toList());

		DeleteConfirmDialog dialog = new DeleteConfirmDialog(UiUtils.getModalShell(), "Delete selected " + dataloads.size() + " Dataloads?",
				"Are you sure you want to delete selected " + dataloads.size() + " Dataloads " + Dtils.mapValues(dataloads, (d) -> d.getName()) + "?", dataloadDirectories);
		int open = dialog.open();
		if (!UiUtils.isZero(open)) {
			return;
		}

		// Read before the progress job starts, so the choice is taken from the dialog once for all
		// dataloads.
		boolean deleteFiles = dialog.getDeleteContents();
		UiUtils.runWithProgress("Deleting Dataloads", -1, (pm) -> {
			dataloads.forEach((d) -> {
				// Without the delete-contents option only the dataload JSON goes; run folders and
				// counters stay on disk.
				Dtils.deleteFileQuietly(new File(getDataloadFile(d.getId())));
				if (deleteFiles) {
					Dtils.deleteDirQuietly(new File(getDataloadDir(d.getId())));
				}

				UiUtils.runOnUiThread(() -> eventService.fire(EventType.Dataload_Deleted, d));
			});
		});
	}

	public void copyDataloadFolder(Dataload dataload) {
		UiUtils.copyToClipboard(Dtils.normalizeFilePath(getDataloadDir(dataload)));
	}

	public void openDataloadFolder(Dataload dataload) {
		UiUtils.openPathInDesktop(getDataloadDir(dataload));
	}

	/**
	 * Changes the run in memory only; nothing is written back. A cancel marker file wins over
	 * every other rule. Otherwise an unfinished run whose updated_at is more than a day old
	 * becomes error: updated at 10:00 and checked at 10:01 the next day, it is marked errored,
	 * while at 09:59 it is left as it is.
	 */
	private DataloadRun checkRunStatus(DataloadRun dataloadRun) {
		File cancelFile = new File(dataloadRun.getDataload_run_file() + ".cancel");
		if (cancelFile.exists()) {
			dataloadRun.setStatus(RunStatus.cancelled);
		} else if (!dataloadRun.getStatus().isFinished() && dataloadRun.getUpdated_at() != null && dataloadRun.getUpdated_at().isBefore(ZonedDateTime.now().minusDays(1))) {
			logger.warn("Dataload Run " + dataloadRun + " has not been updated since a day so we are marking that as errored.");
			dataloadRun.setStatus(RunStatus.error);
			dataloadRun.setMessage("Dataload Run status has not been updated in a day so marking the run as errored out.");
		}
		return dataloadRun;
	}

	public void duplicate(Dataload dataload) {
		// create gives the clone a new id and creation time, so the copy is written to its
		// own directory and does not overwrite the source.
		Dataload clone = (Dataload) JsonMapper.INSTANCE.deepClone(dataload);
		clone.setName("Copy of " + dataload.getName());
		create(clone);
	}

	public void edit(Dataload dataload) {
		// The license check runs before the editor opens. The dialog gets the copy stored on disk,
		// found by id, not the object passed in; when no stored dataload has the id it gets null.
		LicenseGuard.instance.requireDataloadCountWithinLimit();

		DataloadEditorDialog dialog = new DataloadEditorDialog(UiUtils.getModalShell(), findDataloadById(dataload.getId()));
		dialog.open();
	}

	public void update(Dataload dataload) {
		// Overwrites the file at the path built from the id, so the id must stay as created.
		saveDataloadFile(dataload);
		eventService.fire(EventType.Dataload_Updated, dataload);
	}

	public void openRunLog(DataloadRun run) {
		File logFile = getRunLogFile(run);
		if (!logFile.exists()) {
			UiUtils.showStatusError2("Log file " + logFile + " doesn't exist!");
		} else {
			UiUtils.openFileInEditor2(logFile.toString());
		}
	}

	/**
	 * With confirm false the run is cancelled without asking.
	 */
	public void cancelRun(DataloadRun run, boolean confirm) {
		if (confirm) {
			boolean answer = UiUtils.askQuestion("Cancel the run?", "Are you sure you want to cancel the run started at [" + UiUtils.formatDatetime(run.getStarted_at()) + "]?");
			if (!answer) {
				return;
			}
		}

		// write a cancel marker file next to the run file
		File runFile = new File(run.getDataload_run_file());
		File cancelFile = new File(runFile.getAbsolutePath() + ".cancel");
		// The marker holds only a cancelled_at time; checkRunStatus reacts to the file existing,
		// not to what it holds.
		Dtils.writeFile(cancelFile, JsonMapper.INSTANCE.toJsonUnchecked(Dtils.mapOf("cancelled_at", ZonedDateTime.now())));

		// The in-memory status is set as well, so the event below carries a cancelled run even
		// before anything is read back.
		run.setStatus(RunStatus.cancelled);

		eventService.fire(EventType.DataloadRun_Updated, run);
	}

	private String saveDataloadFile(Dataload dataload) {
		String dataloadFile = getDataloadFile(dataload.getId());
		workspaceManager.writeJson(dataloadFile, dataload);
		return dataloadFile;
	}

	private String saveDmlDataloadFile(Dataload dataload) {
		String dataloadFile = getDmlDataloadFile(dataload.getId());
		workspaceManager.writeJson(dataloadFile, dataload);
		return dataloadFile;
	}

	/**
	 * A DML job switches both the file and the key: DML runs count under the shared key
	 * "dmlcounter" in the DML counters file, others under the dataload id in the regular counters
	 * file.
	 */
	public int nextRunNumber(Dataload dataload, DmlJob dmlJob) {
		String counterFile = dmlJob != null ? getDmlCountersFile(dataload.getId()) : getCountersFile(dataload.getId());
		return CounterService.instance.increment(counterFile, dmlJob != null ? "dmlcounter" : dataload.getId());
	}

	public List<DataloadRun> loadRuns(Dataload dataload) {
		// Only the regular dataloads directory is searched, so DML runs are not listed here.
		List<String> runFiles = workspaceManager.listMatchingFiles(getDataloadDir(dataload.getId()), "raldefen-dataload-run.json");
		// readRun already runs checkRunStatus, and the map applies it again to each run.
		List<DataloadRun> runs = runFiles.stream().map(this::readRun).filter(Objects::nonNull).map(this::checkRunStatus).collect(Collectors.toList());
		return runs;
	}

	public DataloadRun readRun(String runFile) {
		if (runFile == null) {
			return null;
		}
		// A null result from the reader means the run cannot be used and gives null, which
		// loadRuns filters out.
		DataloadRun run = workspaceManager.readJsonOrNew(runFile.toString(), DataloadRun.class);
		if (run == null) {
			return null;
		}
		// The path the run was read from replaces any path stored inside the JSON, so later cancel
		// markers and deletes act on the real file.
		run.setDataload_run_file(runFile);
		checkRunStatus(run);
		return run;
	}

	public String saveRun(Dataload dataload, DataloadRun dataloadRun, DmlJob dmlJob) {
		String runDir = dmlJob != null ? getDmlRunDir(dataload.getId(), dataloadRun.getId()) : getRunDir(dataload.getId(), dataloadRun.getId());
		// The path is set before writing, so the stored JSON records its own location, which
		// readRun and getRunDirectory rely on.
		dataloadRun.setDataload_run_file(runDir + "/" + "raldefen-dataload-run.json");

		workspaceManager.writeJson(dataloadRun.getDataload_run_file(), dataloadRun);
		return dataloadRun.getDataload_run_file();
	}

	private String getDataloadDir(Dataload dataload) {
		return getDataloadDir(dataload.getId());
	}

	private String getDataloadDir(String dataloadId) {
		return workspaceManager.getDataloadsDir() + "/" + "dataload-" + dataloadId;
	}

	private String getDmlDataloadDir(String dataloadId) {
		return workspaceManager.getDmlDataloadsDir() + "/" + "dataload-" + dataloadId;
	}

	public String getDataloadFile(String dataloadId) {
		return getDataloadDir(dataloadId) + "/" + "raldefen-dataload.json";
	}

	public String getCountersFile(String dataloadId) {
		return getDataloadDir(dataloadId) + "/" + "raldefen-dataload-counters.json";
	}

	public String getDmlCountersFile(String dataloadId) {
		return getDmlDataloadDir(dataloadId) + "/" + "raldefen-dataload-counters.json";
	}

	public String getDmlDataloadFile(String dataloadId) {
		return getDmlDataloadDir(dataloadId) + "/" + "raldefen-dataload.json";
	}

	/**
	 * Despite the general name, this builds the path under the DML dataloads directory.
	 */
	public String getRunFile(String dataloadId, String runId) {
		return getDmlRunDir(dataloadId, runId) + "/" + "raldefen-dataload-run.json";
	}

	private String getRunDir(String dataloadId, String runId) {
		return getDataloadDir(dataloadId) + "/run-" + runId;
	}

	private String getDmlRunDir(String dataloadId, String runId) {
		return getDmlDataloadDir(dataloadId) + "/run-" + runId;
	}

	public String getRunDirectory(DataloadRun dataloadRun) {
		// The recorded file's parent is right for both DML and regular runs; the built path is a
		// fallback that always uses the regular layout.
		if (Dtils.isNotBlank(dataloadRun.getDataload_run_file())) {
			return new File(dataloadRun.getDataload_run_file()).getParent();
		}

		return getRunDir(dataloadRun.getDataload_id(), dataloadRun.getId());
	}

	public Dataload readDataload(String dataloadId) {
		String filePath = getDataloadFile(dataloadId);
		Dataload dataload = workspaceManager.<Dataload>readJsonOrNew(filePath, Dataload.class);
		// A dataload that cannot be read is reported as a ConnectionWarningException naming the id
		// and path, never returned as null.
		if (dataload == null) {
			throw new ConnectionWarningException("Dataload info file not found for id " + dataloadId + " at " + filePath);
		}
		return dataload;
	}

	public void openDataloadFile(Dataload dataload) {
		UiUtils.openFileInEditor2(getDataloadFile(dataload.getId()));
	}

	public void copyDataloadFile(Dataload dataload) {
		UiUtils.copyToClipboard(Dtils.normalizeFilePath(getDataloadFile(dataload.getId())));
	}

	public void openRunFile(DataloadRun run) {
		UiUtils.openFileInEditor2(run.getDataload_run_file());
	}

	public void showDataloaderVersion() {
		UiUtils.showInfoDialog("Dataloader Version", "Installed dataloader version is " + DataloaderJars.getCurrentVersion());
	}

	public void updateDataloader() {
		DataloaderUpdater.INSTANCE.updateDataloader(true);
	}

	public void openStatusFiles(DataloadRun run) {
		List<String> urls = getStatusFiles(run);
		urls.forEach((url) -> UiUtils.openFileInEditor2(url));
	}

	public void openStatusFolders(DataloadRun run) {
		List<String> urls = getStatusFiles(run);
		UiUtils.openPaths(urls);
	}

	public void copyStatusFiles(DataloadRun run) {
		List<String> urls = getStatusFiles(run);
		UiUtils.copyToClipboard(urls.stream().collect(Collectors.joining("\n")));
	}

	public List<String> getOutputs(DataloadRun run) {
		return collectUrls(run, (step) -> step.getOutput_urls());
	}

	public List<String> getStatusFiles(DataloadRun run) {
		return collectUrls(run, (step) -> step.getStatus_urls());
	}

	public List<String> getInputs(DataloadRun run) {
		return collectUrls(run, (step) -> step.getInput_urls());
	}

	/**
	 * Same as collectRawUrls, with each path passed through normalizeFilePath.
	 */
	private List<String> collectUrls(DataloadRun run, Function<DataloadStep, List<String>> collectFunc) {
		List<String> urls = collectRawUrls(run, collectFunc);
		return urls.stream().map((file) -> Dtils.normalizeFilePath(file)).collect(Collectors.toList());
	}

	/**
	 * Step order is kept; steps whose list is null or empty add nothing, and null entries inside a
	 * list are dropped. A run with no dataload or no steps gives an empty list.
	 */
	private List<String> collectRawUrls(DataloadRun run, Function<DataloadStep, List<String>> collectFunc) {
		List<String> urls = new ArrayList<>();
		if (run.getDataload() != null && run.getDataload().getSteps() != null) {
			List<DataloadStep> steps = run.getDataload().getSteps();
			for (DataloadStep step : steps) {
				List<String> collected = collectFunc.apply(step);
				if (collected == null || collected.isEmpty()) {
					continue;
				}

				List<String> notNullUrls = collected.stream().filter(Objects::nonNull).collect(Collectors.toList());
				urls.addAll(notNullUrls);
			}
		}
		return urls;
	}

	public void openInputFiles(DataloadRun run) {
		List<String> inputUrls = getInputs(run);
		inputUrls.forEach((f) -> UiUtils.openFileInEditor2(f));
	}

	public void openOutputFiles(DataloadRun run) {
		List<String> inputFiles = getOutputs(run);
		inputFiles.forEach((f) -> UiUtils.openFileInEditor2(f));
	}

	public void copyOutputFiles(DataloadRun run) {
		List<String> outputUrls = getOutputs(run);
		UiUtils.copyToClipboard(outputUrls.stream().collect(Collectors.joining("\n")));
	}

	public void copyInputFiles(DataloadRun run) {
		List<String> inputUrls = getInputs(run);
		UiUtils.copyToClipboard(inputUrls.stream().collect(Collectors.joining("\n")));
	}

	public void openOutputFolders(DataloadRun run) {
		List<String> outputUrls = getOutputs(run);
		UiUtils.openPaths(outputUrls);
	}

	public void openInputFolders(DataloadRun run) {
		List<String> urls = getInputs(run);
		UiUtils.openPaths(urls);
	}

	public void copyRunFile(DataloadRun run) {
		UiUtils.copyToClipboard(Dtils.normalizeFilePath(run.getDataload_run_file()));
	}

	public void newDataload() {
		LicenseGuard.instance.requireDataloadsWithinLimit();

		if (ConnectionService.instance.getConnections().isEmpty()) {
			throw new BusinessException("There are no Salesforce connections. Please create a salesforce connection and try again.");
		}

		DataloadEditorDialog dialog = new DataloadEditorDialog(UiUtils.getModalShell(), null);
		dialog.open();
	}

	public void copyRunLog(DataloadRun run) {
		File logFile = getRunLogFile(run);
		UiUtils.copyToClipboard(Dtils.getAbsolutePath(logFile));
	}

	private File getRunLogFile(DataloadRun run) {
		// Always built from the regular run directory, not from the recorded run file.
		return new File(getRunDir(run.getDataload_id(), run.getId()) + "/" + "raldefen-dataload-run.log");
	}

	public void copyRunFolder(DataloadRun run) {
		UiUtils.copyToClipboard(Dtils.normalizeFilePath(getRunDir(run.getDataload_id(), run.getId())));
	}

	public void refreshRun(DataloadRun run) {
		eventService.fire(EventType.DataloadRun_Updated, run);
	}

	public void copyInputFolders(DataloadRun run) {
		List<String> inputUrls = getInputs(run);
		// Each entry becomes its parent directory, so two files in one folder give that folder
		// twice.
		UiUtils.copyToClipboard(inputUrls.stream().map((u) -> new File(u).getParent()).collect(Collectors.joining("\n")));
	}

	public void copyOutputFolders(DataloadRun run) {
		List<String> outputUrls = getOutputs(run);
		UiUtils.copyToClipboard(outputUrls.stream().map((u) -> new File(u).getParent()).collect(Collectors.joining("\n")));
	}

	public void copyStatusFolders(DataloadRun run) {
		List<String> statusUrls = getStatusFiles(run);
		UiUtils.copyToClipboard(statusUrls.stream().map((u) -> new File(u).getParent()).collect(Collectors.joining("\n")));
	}

	/**
	 * Matching ignores case. The lookup goes through getDataloads, so it reads every dataload file
	 * each call and finds nothing when the license limit is zero.
	 */
	public Dataload findDataloadById(String dataloadId) {
		return getDataloads().stream().filter((d) -> d.getId().equalsIgnoreCase(dataloadId)).findFirst().orElse(null);
	}

	public List<String> getBulkJobs(DataloadRun run) {
		// For each step both the input and output bulk job ids are gathered; collectRawUrls drops
		// any null entries the list holds.
		return collectRawUrls(run, (step) -> {
			String input = getBulkJobId(step.getInput());
			String output = getBulkJobId(step.getOutput());
			return UiUtils.toStringList(new String[]{input, output});
		});
	}

	private String getBulkJobId(StepSource stepSource) {
		if (stepSource == null) {
			return null;
		}

		return stepSource.getString("bulk_job_id");
	}

	public void openBulkJobs(DataloadRun run) {
		if (run.getDataload() == null || run.getDataload().getSteps() == null) {
			return;
		}

		for (DataloadStep step : run.getDataload().getSteps()) {
			StepSource input = step.getInput();
			// Only Salesforce sources with a non-blank bulk job id are opened, on the connection
			// named by the source URL; a missing connection skips that source silently.
			if (input.isSfdc() && Dtils.isNotBlank(getBulkJobId(input))) {
				SalesforceConnection connection = ConnectionService.instance.findConnectionByName(input.getUrlObj().getName());
				if (connection != null) {
					connection.openUrl("/" + getBulkJobId(input));
				}
			}

			StepSource output = step.getOutput();
			// The output may be null and is checked; the input is used without a null check.
			if (output != null && output.isSfdc() && Dtils.isNotBlank(getBulkJobId(output))) {
				SalesforceConnection connection = ConnectionService.instance.findConnectionByName(output.getUrlObj().getName());
				if (connection != null) {
					connection.openUrl("/" + output.getString("bulk_job_id"));
				}
			}
		}
	}

	public List<String> getInputFiles(Dataload load) {
		List<String> filePaths = new ArrayList<String>();
		for (DataloadStep step : load.getSteps()) {
			// Only inputs of a file type with a URL object are considered, and a path is kept only
			// if isValidFile accepts it.
			if (step.getInput() == null || step.getInput().getUrlObj() == null || !step.getInput().getType().isFile()) {
				continue;
			}

			String path = step.getInput().getUrlObj().getPath();
			if (Dtils.isValidFile(path)) {
				filePaths.add(path);
			}
		}
		return filePaths;
	}

	public void openInputFiles(Dataload load) {
		List<String> filePaths = getInputFiles(load);
		filePaths.forEach((path) -> UiUtils.openFileInEditor2(path));
	}

	public void copyInputFiles(Dataload load) {
		List<String> inputFilePaths = getInputFiles(load);
		UiUtils.copyToClipboard(inputFilePaths.stream().collect(Collectors.joining("\n")));
	}

	/**
	 * Creates a dataload for the given DML job, saves it under the DML dataloads directory and starts a run for it.
	 */
	public void submitDmlJob(DmlJob dmlJob) {
		// The script type is detected first; toDataloadType throws for types it does not support,
		// so that case fails before any file is saved.
		ScriptType scriptType = ScriptExecutor.detectScriptType(dmlJob.getSql());

		Dataload dataload = new Dataload();
		dataload.setId(UiUtils.timestamp());
		dataload.setCreated_at(ZonedDateTime.now());
		dataload.setName("Dml dataload - " + dmlJob.getConnection() + " - " + scriptType);

		DataloadStep step = new DataloadStep();
		step.setName("Dml dataload step - " + scriptType);
		step.setType(toDataloadType(scriptType));
		step.setActive(true);
		StepSource source = new StepSource();
		// The casts are needed because the chained setters return a more general type than
		// StepSource.
		source = (StepSource) ((StepSource) source.setUrl("sfdc:" + dmlJob.getConnection())
				.setString("sql", dmlJob.getSql()))
				.setInt("write_batch_size", Preferences.getQueryResultsWriteBatchSize());
		step.setInput(source);
		dataload.getSteps().add(step);

		// save the dml dataload file; it is removed again by deleteDmlJobData
		saveDmlDataloadFile(dataload);

		// The id is stored on the job so deleteDmlJobData can locate this directory later.
		dmlJob.setDataloadId(dataload.getId());
		runner.startNewRun(monitor, dmlJob, dataload, false, false, false, null);
	}

	/**
	 * Checks are made in a fixed order: delete, update, purge, undelete. Any other script type
	 * throws UnsupportedOperationException.
	 */
	private DataloadType toDataloadType(ScriptType scriptType) {
		if (scriptType.isDelete()) {
			return DataloadType.sql_delete;
		} else if (scriptType.isUpdate()) {
			return DataloadType.sql_update;
		} else if (scriptType.isPurge()) {
			return DataloadType.sql_purge;
		} else if (scriptType.isUndelete()) {
			return DataloadType.sql_undelete;
		} else {
			throw new UnsupportedOperationException("Script type " + scriptType + " is not supported");
		}
	}

	public void deleteDmlJobData(DmlJob dmlJob) {
		// Uses the id stored on the job by submitDmlJob, so it only finds the directory after that
		// job was submitted.
		Dtils.deleteDir(new File(getDmlDataloadDir(dmlJob.getDataloadId())));
	}

	public void resetDataloaderJars() {
		// The jars are deleted before the update starts, so the update installs a fresh copy.
		DataloaderJars.deleteDataloaderJars();
		updateDataloader();
	}

	public void viewDataCopyStatus(DataloadRun run) {
		UiUtils.executeCommandWithData("com.raldefen.realfire.ui.editor.widgeted.WidgetedEditor", new DataCopyStatusEditorInput(run));
	}

	/**
	 * Works on every regular dataload file, ignoring the license limit, and rewrites each file
	 * even when no URL changed. DML dataloads are not touched.
	 */
	public void renameConnection(String oldName, String newName) {
		List<Dataload> dataloads = loadDataloads();
		for (Dataload dataload : dataloads) {
			for (DataloadStep step : dataload.getSteps()) {
				replaceSfdcUrl(oldName, newName, step);
			}

			saveDataloadFile(dataload);
		}
	}

	private void replaceSfdcUrl(String oldName, String newName, DataloadStep step) {
		// The input is used without a null check. The match ignores case: with oldName "prod",
		// "sfdc:Prod" becomes "sfdc:" followed by newName, while "sfdc:Production" is left alone.
		String inputUrl = step.getInput().getUrl();
		if (Dtils.isNotBlank(inputUrl) && inputUrl.startsWith("sfdc:") && StringUtils.substringAfter(inputUrl, "sfdc:").equalsIgnoreCase(oldName)) {
			step.getInput().setUrl("sfdc:" + newName);
		}

		if (step.getOutput() != null) {
			String outputUrl = step.getOutput().getUrl();
			if (Dtils.isNotBlank(outputUrl) && outputUrl.startsWith("sfdc:") && StringUtils.substringAfter(outputUrl, "sfdc:").equalsIgnoreCase(oldName)) {
				step.getOutput().setUrl("sfdc:" + newName);
			}
		}
	}

	/**
	 * The directory of a finished run, for the recent files list.
	 */
	public File toRecentFile(DataloadRun run) {
		return new File(getRunDirectory(run));
	}

	/**
	 * The message the run ended with, as a list that is empty when there is none.
	 */
	public List<String> getRunMessages(DataloadRun run) {
		// Holds at most one entry, since a run stores a single message.
		List<String> messages = new ArrayList<>();
		if (Dtils.isNotBlank(run.getMessage())) {
			messages.add(run.getMessage());
		}
		return messages;
	}

	/**
	 * The status and output files the run wrote.
	 */
	public List<String> getRunFiles(DataloadRun run) {
		// Status files come first, then outputs, each in step order.
		List<String> files = new ArrayList<>(getStatusFiles(run));
		files.addAll(getOutputs(run));
		return files;
	}

	public void showRunMessages(DataloadRun run) {
		// Shows nothing when the run message is blank; otherwise the message is shown together
		// with the stack trace text.
		if (!getRunMessages(run).isEmpty()) {
			UiUtils.showErrorMessage("Dataload Run Message", run.getMessage(), run.getStacktraceString());
		}
	}

	public void showRunFiles(DataloadRun run) {
		getRunFiles(run).forEach((f) -> UiUtils.openFileInEditor2(f));
	}
}
