/*
 * Runs the workbench in the test OSGi instance. On the UI thread, postStartup repeats the app's
 * startup steps, collects its background jobs in STARTED and releases READY at the end. The
 * launcher's thread blocks in awaitReady on READY, then joins every job in STARTED, so tests start
 * only after that work has ended. The two statics are shared between the workbench thread that
 * fills them and the launcher thread that reads them.
 */
package com.raldefen.realfire.test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.slf4j.LoggerFactory;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.FilesCleanupJob;
import com.raldefen.realfire.internal.crypto.MasterPasswordManager;
import com.raldefen.realfire.internal.deployments.DeploymentService;
import com.raldefen.realfire.internal.scheduledjobs.SchedulingService;
import com.raldefen.realfire.internal.session.AppStartupManager;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.ProjectService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.ApplicationWorkbenchAdvisor;
import com.raldefen.realfire.ui.ApplicationWorkbenchWindowAdvisor;
import com.raldefen.sfsql.utils.SfSqlUtils;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

/**
 * The test application (com.raldefen.realfire.TestApplication, declared by the tests' fragment):
 * opens the workbench window as Application.start does, with the application's advisors and
 * perspective. postStartup arranges the preference pages as the real one does and makes the calls
 * of AppStartupManager.startup, in its order, as after a good licence, except:
 * <ul>
 * <li>those that call the licence server: the network check (and the dialog it shows when the
 * server does not answer), the logger start (it sends the session's start to the server), the
 * licence check, the dataloader update, Realfire's own update check (DataloaderUpdater.scheduleCheck),
 * and the daily backup (it uploads to the server);</li>
 * <li>the master password prompt, replaced by setting the password as a user sets it there;</li>
 * <li>the startup's timing log line; and, after startup, the real postStartup's connection-type
 * prompt when there is no connection (tests add their own connections).</li>
 * </ul>
 * The edition stays what the code computes with no licence (free) unless a test sets another, so
 * the scheduler, which starts only in the Enterprise edition, is started by a test that sets it.
 * awaitReady returns once the jobs the startup began have ended, so that no test races them.
 */
public class TestWorkbench implements IApplication {
	/**
	 * Counted down once, as the last step of postStartup; if postStartup throws earlier,
	 * awaitReady times out.
	 */
	private static final CountDownLatch READY = new CountDownLatch(1);
	/**
	 * Filled only on the UI thread before READY is released; the latch makes those adds visible to
	 * the launcher thread.
	 */
	private static final List<Job> STARTED = new ArrayList<>();

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// Logback is reset and loaded from /logback.xml before the display exists, so everything
		// the workbench logs uses the test configuration; the cast requires Logback to be the
		// SLF4J binding.
		LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
		logging.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(logging);
		configurator.doConfigure(TestWorkbench.class.getResourceAsStream("/logback.xml"));

		Display display = PlatformUI.createDisplay();
		// Runs the event loop and returns only when the workbench closes; its return code is the
		// application's result.
		return PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
			@Override
			public void postStartup() {
				arrangePreferencePages();
				Dtils.setRaldefenTempDir(new File(WorkspaceManager.instance.getCommonTempDir()));
				try {
					for (String check : List.of("checkJavaVersion", "checkInstallationPath")) {
						// Both checks are reached by reflection; call's syncExec runs them at
						// once, since this is already the UI thread. Any result other than
						// Boolean.TRUE, null included, stops the start.
						if (!Boolean.TRUE.equals(InWorkbench.call(AppStartupManager.INSTANCE, check))) {
							throw new IllegalStateException(check + " failed: the start ends here");
						}
					}
				} catch (Exception e) {
					// Rethrown unchecked because postStartup declares no checked exceptions.
					throw new IllegalStateException(e);
				}
				// Every job goes into STARTED so awaitReady can join it; the parsed query's result
				// is discarded.
				STARTED.add(UiUtils.createJob("Initializing Soql Parser...", monitor -> SfSqlUtils.parseSoql("select id from accoun")));
				Job cleanup = new FilesCleanupJob();
				// Scheduled through runJob rather than createJob, then kept for joining like the
				// others.
				UiUtils.runJob(cleanup);
				STARTED.add(cleanup);
				MasterPasswordManager.INSTANCE.setMasterPassword("test-master-password");
				Dtils.runQuietly(() -> Platform.getLogFileLocation().toFile().delete());
				Application.starting = false;
				ApplicationWorkbenchWindowAdvisor.setWindowTitle();
				STARTED.add(UiUtils.createJob("Initializing projects...", ProjectService.instance::syncProjects));
				STARTED.add(UiUtils.createJob("Initializing Scheduling Service...", monitor -> SchedulingService.INSTANCE.start()));
				STARTED.add(UiUtils.createJob("Initializing Deployment Service...", monitor -> DeploymentService.INSTANCE.monitorRunningDeployments()));
				// Comes after every add to STARTED, so awaitReady never sees a partial list.
				READY.countDown();
			}
		});
	}

	@Override
	public void stop() {
	}

	/** Starts the Salesforce stand-in for a try by hand, then waits until the user closes the window. */
	public static void awaitClosed() throws Exception {
		System.out.println("Salesforce stand-in: " + InWorkbench.standIn().baseUrl());
		// Polled every 500 ms from the launcher's thread until the workbench has shut down.
		while (PlatformUI.isWorkbenchRunning()) {
			Thread.sleep(500);
		}
	}

	/** Called by the launcher once the application is started on its thread. */
	public static void awaitReady() throws InterruptedException {
		// Up to 180 s for postStartup; join then has no limit, so a job that never ends blocks the
		// launcher.
		if (!READY.await(180, TimeUnit.SECONDS)) {
			throw new IllegalStateException("The workbench window did not open");
		}
		for (Job job : STARTED) {
			job.join();
		}
	}
}
