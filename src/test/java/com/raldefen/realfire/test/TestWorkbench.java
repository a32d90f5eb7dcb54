package com.raldefen.realfire.test;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.slf4j.LoggerFactory;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.crypto.MasterPasswordManager;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.ApplicationWorkbenchAdvisor;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

/**
 * The test application (com.raldefen.realfire.TestApplication, declared by the tests' fragment):
 * opens the workbench window as Application.start does, with the application's advisors and
 * perspective. postStartup arranges the preference pages as the real one does and skips only the
 * licence step of the startup (AppStartupManager.startup:
 * the licence check, and what runs only after a good licence: dataloader update, backups,
 * schedulers; the master password is set as a user sets it at the first-run prompt). The edition
 * stays what the code computes with no licence (free) unless a test sets another.
 */
public class TestWorkbench implements IApplication {
	private static final CountDownLatch READY = new CountDownLatch(1);

	@Override
	public Object start(IApplicationContext context) throws Exception {
		LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
		logging.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(logging);
		configurator.doConfigure(TestWorkbench.class.getResourceAsStream("/logback.xml"));

		Display display = PlatformUI.createDisplay();
		return PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor() {
			@Override
			public void postStartup() {
				arrangePreferencePages();
				Dtils.setRaldefenTempDir(new File(WorkspaceManager.instance.getCommonTempDir()));
				MasterPasswordManager.INSTANCE.setMasterPassword("test-master-password");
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
		while (PlatformUI.isWorkbenchRunning()) {
			Thread.sleep(500);
		}
	}

	/** Called by the launcher once the application is started on its thread. */
	public static void awaitReady() throws InterruptedException {
		if (!READY.await(180, TimeUnit.SECONDS)) {
			throw new IllegalStateException("The workbench window did not open");
		}
	}
}
