/*
 * Starts a dataload as a separate Java process running the dataloader jar, and registers its run
 * file for status polling. startNewRun checks the dataload's source connection, asks for
 * confirmation where needed, and requires at least one active step. It then collects non-file data
 * sources, refreshes their Salesforce sessions and writes them, with proxy settings, to a
 * temporary JSON config. In a background job it saves the run file, launches the process in a
 * second job and registers the run with the DataloadStatusMonitor. A non-zero exit or a launch
 * failure writes an error status into the run file.
 */
package com.raldefen.realfire.internal.dataload;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.UserCanceledException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadNotifications;
import com.raldefen.dataloader.common.model.DataloadOptions;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.StepSourceMode;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SfdcSession;
import com.raldefen.realfire.internal.dialogs.DataloadWarningDialog;
import com.raldefen.realfire.internal.dialogs.DataloaderJars;
import com.raldefen.realfire.internal.dmljobs.model.DmlJob;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.jface.dialogs.Dialog;

public class DataloadRunner {
	private static final Logger2 logger = new Logger2("com.raldefen.realfire.internal.dataload.DataloadRunner");
	
	public DataloadRun startNewRun(DataloadStatusMonitor runStatusMonitor, DmlJob dmlItem, Dataload dataload, boolean dryRun,
			boolean debug, boolean confirmedNoDataSources, Consumer<DataloadRun> onCompleted) {
		AppLogger.instance.trackScreen("DataloadService.startNewRun");

		// Runs before the step checks. A dataload with no matching active step passes here
		// untouched and is rejected below.
		prepareSource(dataload);
		
		// The dialog is shown only for real runs that are not DML jobs and that the caller has not
		// already confirmed. Any answer other than the dialog's first button cancels the run.
		if (!confirmedNoDataSources && !dryRun && dmlItem == null && !confirmRunWithoutDataSources(dataload)) {
			throw new UserCanceledException();
		}
		
		if (dataload.getSteps().isEmpty()) {
			throw new BusinessException("Dataload [" + dataload.getName() + "] doesn't have any steps!");
		}

		// Steps exist but none is active, so nothing would run.
		if (!dataload.getSteps().stream().filter(s -> s.isActive()).findAny().isPresent()) {
			throw new BusinessException("All Steps in the Dataload [" + dataload.getName() + "] are inactivated. Please activate at least one step and try again.");
		}
		
		List<DataSource> dataSources = collectDataSources(dataload);
		// Must run before createRunConfigFile, because it writes session fields into the
		// DataSource objects that the config file serializes.
		refreshSfdcSessions(dataSources);
		
		File dlJarFile = new File(DataloaderJars.getDataloaderJarPath());
		
		if (!dlJarFile.exists()) {
			throw new BusinessException(
					"Dataloader jar file doesn't exist at path " + Dtils.getAbsolutePath(dlJarFile)
							+ ". Please download dataloader and try again.");
		}
		
		DataloadService service = DataloadService.instance;
		
		// DML jobs keep their dataload program in a separate file from ordinary dataloads.
		File dlPgmFile = new File(dmlItem == null ? service.getDataloadFile(dataload.getId()) : service.getDmlDataloadFile(dataload.getId()));
		File dlRunConfigFile = createRunConfigFile(dataSources);
		
		// The run is numbered and timestamped here but not yet saved. It is saved inside the job
		// by resolveRunFile, so the caller receives the run object while saving and launching
		// happen asynchronously.
		DataloadRun run = createRun(dataload, dmlItem, dryRun);
		
		UiUtils.createJob("Starting new run", progress -> {
			File runFile = resolveRunFile(dataload, run, dmlItem);
			
			// The job gets the run id and file before the launch, so Dml_Updated listeners can
			// already follow the run.
			if (dmlItem != null) {
				dmlItem.setDataloadRunId(run.getId());
				dmlItem.setDataloadRunFile(Dtils.normalizeFilePath(runFile.getAbsolutePath()));
				EventService.instance.fire(EventType.Dml_Updated, dmlItem);
			}
			
			launchDataloader(dataload, run, dlPgmFile, dlRunConfigFile, runFile, debug, onCompleted);
			
			runStatusMonitor.watchDmlRun(dmlItem, dataload, run, Dtils.getAbsolutePath(runFile));
			// After registering the run file, this interrupts the monitor thread and cuts short
			// its sleep, which can be up to 30 seconds when nothing else is watched. The new run
			// is then polled soon. The monitor keeps running.
			runStatusMonitor.stop();
			
			if (dmlItem == null) {
				EventService.instance.fire(EventType.DataloadRun_Added, run);
			}
		});
		
		return run;
	}
	
	/**
	 * Returns true without asking when no active data-copy or import step exists. Otherwise each
	 * step's source name is mapped to a connection, dropping duplicates and names without a
	 * connection, and the user sees them in DataloadWarningDialog. Only a result of 0 counts as
	 * consent.
	 */
	private boolean confirmRunWithoutDataSources(Dataload dataload) {
		List<DataloadStep> targetSteps = dataload.getSteps().stream()
				.filter(s -> (s.getType().isDataCopy() || s.getType().isImportBased()) && s.isActive()).collect(Collectors.toList());
		
		if (targetSteps.isEmpty()) {
			return true;
		}
		
		List<SalesforceConnection> allConnections = targetSteps.stream().map(this::getStepSourceName)
				.distinct()
				.map(ConnectionService.instance::findConnectionByName)
				.filter(c -> c != null)
				.collect(Collectors.toList()
				);

		return UiUtils.isZero(UiUtils.openDialogResult((Dialog) new DataloadWarningDialog(UiUtils.getModalShell(), allConnections, dataload.getName())));
	}

	/**
	 * SQL-based steps name their connection through the input and other steps through the output.
	 * The result is null when a non-SQL step has no output.
	 */
	private String getStepSourceName(DataloadStep s) {
		if (s.getType().isSqlBased()) {
			return s.getInput().getName();
		} else {
			if (s.getOutput() != null) {
				return s.getOutput().getName();
			} else {
				return null;
			}
		}
	}

	/**
	 * Checks only the first active import or data-copy step. The run goes on only if
	 * checkNotReadonly returns normally for the connection found by that step's URL name. Any
	 * exception it throws ends startNewRun before anything is written.
	 */
	private void prepareSource(Dataload dataload) {
		Optional<DataloadStep> dataSourceStep = dataload.getSteps().stream().filter(s -> s.isActive() && (s.getType().isImportBased() || s.getType().isDataCopy())).findFirst();
		
		if (!dataSourceStep.isPresent()) {
			return;
		}

		DataloadStep source = dataSourceStep.get();
		
		String sourceName = null;
		
		if (source.getType().isSqlBased()) {
			sourceName = source.getInput().getUrlObj().getName();
		} else {
			sourceName = source.getOutput().getUrlObj().getName();
		}

		ConnectionService.instance.getConnectionByName(sourceName).checkNotReadonly();
	}

	/**
	 * saveRun writes the run and returns its path. That file's folder later becomes the process
	 * working directory and holds the log and output files.
	 */
	private File resolveRunFile(Dataload dataload, DataloadRun run, DmlJob dmlItem) {
		String runFilePath = DataloadService.instance.saveRun(dataload, run, dmlItem);
		File runFile = new File(runFilePath);
		return runFile;
	}

	/**
	 * The id comes from UiUtils.timestamp. The run number comes from nextRunNumber, which is also
	 * given the DML job. Default email and Slack notifications are copied from preferences.
	 */
	private DataloadRun createRun(Dataload dataload, DmlJob dmlItem, boolean dryRun) {
		DataloadRun run = new DataloadRun().setDataload_id(dataload.getId());
		
		run.setRun_num(DataloadService.instance.nextRunNumber(dataload, dmlItem));
		run.setId(UiUtils.timestamp());
		run.setDry_run(dryRun);
		run.setEnv(SettingsService.INSTANCE.resolveEnvironment());
		
		DataloadNotifications notif = new DataloadNotifications();
		
		notif.setEmails(Preferences.getDataloaderDefaultEmails());
		notif.setSlack_webhook_url(Preferences.getDataloaderDefaultSlackUrl());
		
		run.setDefault_notifications(notif);
		return run;
	}
	
	/**
	 * Groups sources by type string, then by name. A later source with the same type and name
	 * replaces an earlier one. For example, one connection used as input of step 1 and output of
	 * step 2 yields a single entry. The JSON shape is {"dataSources": {type: {name: source}},
	 * "network": proxy}.
	 */
	private File createRunConfigFile(List<DataSource> dataSources) {
		Map<String, Map<String, DataSource>> sources = new HashMap<>();
		dataSources.forEach(ds -> {
			Map<String, DataSource> dsByType = sources.get(ds.getType().toString());
			if (dsByType == null) {
				dsByType = new HashMap<>();
				sources.put(ds.getType().toString(), dsByType);
			}
			dsByType.put(ds.getName(), ds);
		});
		
		// With no proxy configured, an empty NetworkConfig is written, but the ignore-certificate
		// flag is still set from preferences.
		NetworkConfig proxyInfo = Dtils.firstNotNull(ProxyProvider.INSTANCE.getProxyInfo(), new NetworkConfig());
		proxyInfo.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());

		File dlPgmFile = Dtils.createTempFile("realfire-dataloader", ".json");

		// create temp connections file
		JsonMapper.INSTANCE.writeFile(dlPgmFile, 
				JsonMapper.INSTANCE.toJsonUnchecked(Dtils.mapOf("dataSources", sources, "network", proxyInfo))
				);
		
		return dlPgmFile;
	}

	/**
	 * For each Salesforce source, makes sure the connection has a recent session. It copies the
	 * session id, partner URL and org type onto the source for the dataloader process to use.
	 */
	private List<DataSource> refreshSfdcSessions(List<DataSource> dataSources) {
		ConnectionService connSvc = ConnectionService.instance;
		
		dataSources.stream()
			.filter(ds -> ds.getType().isSfdc())
			.forEach(ds -> {
				SalesforceConnection conn = connSvc.findConnectionByName(ds.getName());
				SfdcSession session = ensureSfdcSession(ds.getName(), conn);
				
				ds.setString("session_id", session.getSessionId());
				ds.setString("server_url", session.getPartnerUrl());
				ds.setString("org_type", session.getOrgType().toString());
			});
		
		return dataSources;
	}

	/**
	 * Reconnects when the connection is not connected or its session was created an hour ago or
	 * earlier. A session created 59 minutes ago is reused; one created 61 minutes ago is renewed.
	 * A missing connection aborts with a BusinessException.
	 */
	private SfdcSession ensureSfdcSession(String name, SalesforceConnection conn) {
		if (conn == null) {
			throw new BusinessException("Salesforce connection [" + name
					+ "] doesn't exist but is referred in the Dataload configuration");
		}
		
		if (!conn.isConnected() || !conn.getSession().getCreatedAt().isAfter(ZonedDateTime.now().minusHours(1))) {
			ConnectionService.instance.connect(conn, true);
		}
		
		return conn.getSession();
	}

	private List<DataSource> collectDataSources(Dataload dataload) {
		ArrayList<DataSource> dataSources = new ArrayList<>();
		
		// Covers every step, active or not, adding the input then the output. Duplicates are kept
		// here and merged later in createRunConfigFile.
		dataload.getSteps().stream().forEach(s -> {
			DataSource inputSource = toDataSource(s.getInput(), StepSourceMode.input);
			if (inputSource != null) {
				dataSources.add(inputSource);
			}
			
			DataSource outputSource = toDataSource(s.getOutput(), StepSourceMode.output);
			if (outputSource != null) {
				dataSources.add(outputSource);
			}
		});
		
		return dataSources;
	}
	
	private DataSource toDataSource(StepSource input, StepSourceMode mode) {
		// Absent sources, sources without a URL and file URLs give null, so file-based steps add
		// nothing to the data source list.
		if (input == null || input.getUrl() == null || input.getUrlObj().isFile()) {
			return null;
		}
		
		DataSource source = new DataSource();
		
		source.setType(input.getType());
		source.setName(input.getUrlObj().getName());
		source.setMode(mode);
		return source;
	}

	private void launchDataloader(Dataload dataload, DataloadRun dlRun, File dlPgmFile, File dlConnFile,
			File runStatusFile,
			boolean debug, Consumer<DataloadRun> onCompleted) {
		// The log file is built with a "/" separator next to the run file.
		String runLogFile = runStatusFile.getParent() + "/" + "raldefen-dataload-run.log";
		
		String jarPath = DataloaderJars.getDataloaderJarPath();

		// Uses the java binary of the running JVM. The program file and the connection config are
		// passed together, comma-separated, as dataloadUrls. The run file is where the dataloader
		// reports status.
		List<String> args = Dtils.listOf(
				System.getProperty("java.home") + "/bin/java",
				"-jar",
				jarPath,
				"--dataloader.dataloadUrls=" + Dtils.getAbsolutePath(dlPgmFile) + "," + Dtils.getAbsolutePath(dlConnFile),
				"--dataloader.dataloadRunUrl=" + Dtils.getAbsolutePath(runStatusFile),
				"--logging.file=" + runLogFile,
				"--dataloader.optionsUrl=" + writeOptionsFile(debug)
		);
		
		ProcessBuilder pbuilder = new ProcessBuilder(args);
		
		pbuilder.directory(runStatusFile.getParentFile());
		// stderr is merged into stdout and both go to the .out file. The error messages below
		// quote that file.
		pbuilder.redirectErrorStream(true);
		
		File outputFile = new File(runStatusFile.getParentFile(), "raldefen-dataload-run.out");
		
		pbuilder.redirectOutput(ProcessBuilder.Redirect.to(outputFile));		

		String argString = args.stream().collect(Collectors.joining(" "));
		
		logger.info("Starting the Dataload [" + dataload.getName() + "] with command " + argString);

		// Waiting happens in its own job, so the outer job returns right after scheduling and does
		// not block on the process.
		UiUtils.createJob("Running the Dataload [" + dataload.getName() + "]", monitor -> {
			try {
				Process process = pbuilder.start();
				
				process.waitFor();
				
				int exitCode = process.exitValue();

				// A non-zero exit is recorded in the run file with the exit code, the full command
				// and the captured output. onCompleted is still called afterwards.
				if (exitCode != 0) {
					markRunError(runStatusFile, "Dataloader process is terminated with non-successful exit code "
							+ exitCode + ".\n\nCommand: " + argString + ".\n\nOutput: " + Dtils.readFile(outputFile));
				}

				if (onCompleted != null) {
					onCompleted.accept(dlRun);
				}
			} catch (Throwable e) {
				String err = "Error while starting the dataloader " + e.toString() + ".\n\nCommand: " + argString
						+ ".\n\nOutput: " + Dtils.readFile(outputFile);
				AppLogger.instance.logError(err, e);

				markRunError(runStatusFile, err);
			}
		});
	}
	
	/**
	 * Reads the run JSON, or starts an empty map if the file is missing. An existing error status
	 * keeps its message, so the first recorded error wins. For example, an error the dataloader
	 * wrote itself is not overwritten by the exit-code message. The map is then written back.
	 */
	private void markRunError(File runStatusFile, String message) {
		Map<String, Object> runMap = null;
		
		if (runStatusFile.exists()) {
			runMap = JsonMapper.INSTANCE.toObject(Dtils.readFile(runStatusFile));
		} else {
			runMap = new HashMap<>();
		}
		
		if (!TypeUtils.toString(runMap.get("status")).equalsIgnoreCase("error")) {
			runMap.put("status", "error");
			runMap.put("message", message);
		}
		
		JsonMapper.INSTANCE.toJson(runStatusFile, runMap);
	}

	/**
	 * Writes environment name, installation id, edition, product version, license key and debug
	 * flag to a new temporary JSON. It returns the normalized path, which becomes
	 * --dataloader.optionsUrl.
	 */
	private String writeOptionsFile(boolean debug) {
		DataloadOptions do1 = new DataloadOptions()
				.setEnv(SettingsService.INSTANCE.resolveEnvironment().name())
				.setEnvId(LicenseService.instance.getInstallationId())
				.setRealfireEdition(LicenseService.instance.getEdition().name())
				.setRealfireVersion(ProductInfo.versionString)
				.setLicenseKey(LicenseService.instance.getLicenseKey())
				.setDebug(debug);
		
		File tempOptionsFile = Dtils.createTempFile("realfire-dataloader-options", ".json");
		
		JsonMapper.INSTANCE.writeFile(tempOptionsFile.getAbsolutePath(), do1);
		
		return Dtils.normalizeFilePath(tempOptionsFile.getAbsolutePath());
	}
}
