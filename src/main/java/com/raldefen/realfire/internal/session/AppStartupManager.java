/*
 * Runs the application's startup and shutdown sequences from one shared instance. startup sets the
 * common temp directory, then stops on failed Java-version or install-path checks, then offers the
 * network dialog when the Internet is unreachable, then checks the license. Only an ok license
 * leads to the master-password unlock and the background jobs for backup, projects, scheduling and
 * deployments. The returned LicenseCheckResult tells the caller whether to go on, and exit means a
 * check failed or the unlock did not succeed. shutdown stops services in sequence while a
 * workspace-save job runs alongside, and waits a bounded time for that save before disposing UI
 * resources.
 */
package com.raldefen.realfire.internal.session;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.FilesCleanupJob;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SfdcRestConnection;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.deployments.DeploymentService;
import com.raldefen.realfire.internal.diffviewer.DiffViewerService;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.crypto.MasterPasswordManager;
import com.raldefen.realfire.internal.dialogs.DataloaderUpdater;
import com.raldefen.realfire.internal.license.LicenseCheckResult;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.metadata.search.MetadataSearchService;
import com.raldefen.realfire.internal.metadatadb.LocalDatabase;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.scheduledjobs.SchedulingService;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.sync.BackupService;
import com.raldefen.realfire.internal.ui.AppInfo;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.ExecutionHistoryService;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.ApplicationWorkbenchWindowAdvisor;
import com.raldefen.realfire.ui.UIResources;
import com.raldefen.sfsql.utils.SfSqlUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;

public class AppStartupManager {
	
	private static final Logger2 log = new Logger2("com.raldefen.realfire.internal.startup.StartupShutdownService");
	
	/**
	 * The only instance; the private constructor keeps other code from creating more.
	 */
	public static final AppStartupManager INSTANCE = new AppStartupManager();
	private AppStartupManager() {
	}
	
	public LicenseCheckResult startup() {
		long ts = System.currentTimeMillis();
		
		// The temp directory is registered first, before any check can return early.
		File tempDir = new File(WorkspaceManager.instance.getCommonTempDir());
		Dtils.setRaldefenTempDir(tempDir);
		
		LicenseCheckResult checkResult;
		// Each failed precondition returns exit at once, before error logging, the license check
		// or any job is set up.
		if(!checkJavaVersion()) {
			return LicenseCheckResult.exit;
		}
		if(!checkInstallationPath()) {
			return LicenseCheckResult.exit;
		}
		// The dialog's result is not examined, so startup goes on to the license check whether or
		// not the connection came back, unless the user picks Exit App, which ends the process.
		if(!NetworkConnectionErrorDialog.isInternetAvailable()) {
			new NetworkConnectionErrorDialog(UiUtils.getModalShell()).open();
		}
		// Error logging is initialized ahead of the license check and every background job below.
		AppLogger.ErrorLogger.initialize();
		checkResult = LicenseService.instance.checkLicense();
		// Parses a fixed sample string in a background job and discards the result, so only the
		// side effect of running the parser once matters.
		UiUtils.createJob("Initializing Soql Parser...", (IProgressMonitor monitor) -> {
			SfSqlUtils.parseSoql("select id from accoun");
		});

		// Everything below runs only for an ok license; any other result is returned unchanged
		// with no further jobs started.
		if (checkResult == LicenseCheckResult.ok) {
			DataloaderUpdater.INSTANCE.updateDataloader(false);
			
			UiUtils.runJob(new FilesCleanupJob());
			
			// The time is measured before the password unlock, so the figure does not include that
			// step.
			log.info("Startup process took " + (System.currentTimeMillis() - ts) + "ms");
			
			// An unlock that returns false turns an ok license into exit, and none of the later
			// jobs are created.
			if(!MasterPasswordManager.INSTANCE.unlock()) {
				return LicenseCheckResult.exit;
			}

			DataloaderUpdater.INSTANCE.scheduleCheck();
			// Errors from deleting the platform log file are swallowed, so they cannot interrupt
			// startup.
			Dtils.runQuietly(() -> {Platform.getLogFileLocation().toFile().delete();});
			
			// The flag is cleared before setWindowTitle is called, so the title is computed with
			// starting already false.
			Application.starting = false;
			ApplicationWorkbenchWindowAdvisor.setWindowTitle();
			
			// Scheduled with a 60000 delay argument instead of being started at once, unlike the
			// three jobs below.
			UiUtils.scheduleJob("Creating daily backup...", true, 60000, (IProgressMonitor monitor) -> {
				BackupService.instance.runAutoBackup(monitor);
			});
			
			// The three jobs are created independently, so the order in which they finish is not
			// fixed.
			UiUtils.createJob("Initializing projects...", (IProgressMonitor monitor) -> {
				ProjectService.instance.syncProjects(monitor);
			});
			
			UiUtils.createJob("Initializing Scheduling Service...", (IProgressMonitor monitor) -> {
				SchedulingService.INSTANCE.start();
			});

			UiUtils.createJob("Initializing Deployment Service...", (IProgressMonitor monitor) -> {
				DeploymentService.INSTANCE.monitorRunningDeployments();
			});
		}
		return checkResult;
	}
	
	/**
	 * Warns, opens the setup docs and returns false when the path holds "apptranslocation" on
	 * macOS or "program files" on Windows, compared case-insensitively; a null path or any other
	 * OS passes.
	 */
	private boolean checkInstallationPath() {
		String path = AppInfo.instance.getAppPath();
		if(RuntimeInfo.INSTANCE.isMac() && path != null && path.toLowerCase().contains("apptranslocation")) { 
			UiUtils.showWarning("Invalid Installation Path",
					"In Mac OS, Realfire.app once extracted from archive, must be copied to another folder manually and started.\n\n" + 
					"Please read installation instructions at " + RealfireUrls.instance.setupDocsUrl());
			UiUtils.openUrl(RealfireUrls.instance.setupDocsUrl());
			return false;
		} else if(RuntimeInfo.INSTANCE.isWindows() && path != null && path.toLowerCase().contains("program files")) {
			UiUtils.showWarning("Invalid Installation Path",
					"Realfire should be installed into a folder under your user directory.\n\n" + 
					"Please read installation instructions at " + RealfireUrls.instance.setupDocsUrl());
			UiUtils.openUrl(RealfireUrls.instance.setupDocsUrl());
			return false;
		}
		return true;
	}

	/**
	 * Only an update number of 101 or lower is rejected; a blank version, one starting with 1.9,
	 * or any exception during the check lets startup continue.
	 */
	private boolean checkJavaVersion() {
		try {
			String version = System.getProperty("java.runtime.version");
			if(StringUtils.isBlank(version)) {
				return true;
			}
			if(version.startsWith("1.9")) {
				return true;
			}
			// For 1.8.0_92-b14 the text after the underscore is 92-b14 and the text before its
			// dash is 92, which fails; 1.8.0_144-b01 gives 144 and passes.
			String update = StringUtils.substringBefore(StringUtils.substringAfter(version, "_"), "-");
			// 144 is the fallback passed to Dtils.parseInt and is above 101, so a version that
			// yields no number through it is accepted.
			int updateVersion = Dtils.parseInt(update, 144);
			if(updateVersion > 101) {
				return true;
			}
			UiUtils.showInfoDialog("Invalid Java Version",
					"The Java Software version ["+version+"] installed in your system is old.\n\n" 
							+ "Realfire works with Java version [1.8 Update 101 or newer].\n\n"
							+ "Please install latest version and try again.");
			return false;
		} catch(Exception ex) {
			AppLogger.ErrorLogger.error("Error while checking java update version", ex);
			return true;
		}
	}

	public void shutdown() {
		// Created with zero delay so the workspace save runs alongside the service shutdowns
		// below; the handle is kept for the bounded join at the end.
		Job flushWorkspaceJob = UiUtils.createDelayedJob("Saving application workspace...", 0, (IProgressMonitor monitor) -> {
			log.info("Saving application workspace...");
			Dtils.runQuietly(() -> {ResourcesPlugin.getWorkspace().save(true, monitor);});
		});
		SchedulingService.INSTANCE.shutdown();
		AppLogger.ErrorLogger.shutdown();
		DataloadService.instance.shutdown();
		
		// During a restore these three steps are skipped, so execution history, connections and
		// settings are not flushed, disconnected or persisted.
		if(!Application.RESTORE_IN_PROGRESS) {
			ExecutionHistoryService.instance.flush();
			ConnectionService.instance.disconnectAll();
			SettingsService.INSTANCE.persist();
		}
		
		LocalDatabase.instance.shutdown();
		MetadataSearchService.instance.cleanupWorkingSets();
		EventService.instance.shutdown();
		SfdcRestConnection.shutdown();
		DiffViewerService.INSTANCE.stopServer();
		ProductInfo.wakeScheduler();
		
		// Waits at most 5000 ms for the save; a timeout or error is swallowed and shutdown goes
		// on.
		Dtils.runQuietly(() -> {flushWorkspaceJob.join(5000, new NullProgressMonitor());});
		// Disposed last, after every service has stopped and the save wait has ended.
		UIResources.dispose();
	}
}
