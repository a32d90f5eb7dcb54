/*
 * Serves as the Equinox application entry point. start first redirects System.out and System.err
 * into SLF4J and reconfigures logback from the bundled logback.xml, then logs the version, heap
 * limit and workspace. It then creates the SWT display and runs the workbench with
 * ApplicationWorkbenchAdvisor until it closes. stop closes a running workbench on its display
 * thread. The constructor records the instance that getInstance returns.
 */
package com.raldefen.realfire.ui;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.dialogs.UpdateStarter;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.org.lidalia.sysoutslf4j.context.SysOutOverSLF4J;

/**
 * This class controls all aspects of the application's execution
 */
@SuppressWarnings("restriction")
public class Application implements IApplication {
	private static final Logger logger = LoggerFactory.getLogger(Application.class.getName());
	public static boolean MANUAL_UPDATE_TRIGGERED = false;
	public static boolean RESTORE_IN_PROGRESS = false;
	public static boolean starting = true;
	public static final String ID = "com.raldefen.realfire.Application"; //$NON-NLS-1$
	public static boolean UPDATE_INPROGRESS_DO_NOT_PROMPT = false;
	public static Shell mainShell = null;

	private static Application instance = null;

	public Application() {
		// Each construction overwrites the shared reference, so getInstance returns the most
		// recently constructed Application, or null before any exists.
		instance = this;
	}

	@Override
	public Object start(IApplicationContext context) {
		// Logging is configured before anything is logged, so the startup line below already
		// follows the logback.xml rules.
		initLogging();
		// maxMemory is in bytes and dividing by 1048576 gives megabytes, e.g. 2147483648 bytes is
		// logged as 2048 MB.
		logger.info(
				"Starting Realfire " + ProductInfo.versionString
				+ " with maxMememory=" + (Runtime.getRuntime().maxMemory() / 1048576)
				+ " MB, workspace=" + UiUtils.getWorkspacePath());

		Display display = PlatformUI.createDisplay();
		try {
			// This call blocks until the workbench closes. A RETURN_RESTART code becomes
			// EXIT_RESTART so the launcher starts again, and every other code becomes EXIT_OK.
			int returnCode = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			if (returnCode == PlatformUI.RETURN_RESTART) {
				return IApplication.EXIT_RESTART;
			}
			return IApplication.EXIT_OK;
		} finally {
			// The finally block runs on a normal return and on an exception, and any pending
			// update is launched before the display is disposed.
			UpdateStarter.launchPendingUpdate();
			display.dispose();
		}
	}

	private void initLogging() {
		SysOutOverSLF4J.sendSystemOutAndErrToSLF4J();
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		// reset drops whatever configuration the context already held, so only the rules read from
		// logback.xml apply.
		loggerContext.reset();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(loggerContext);
		try {
			configurator.doConfigure(getClass().getResourceAsStream("/logback.xml"));
		} catch (Throwable e) {
			AppLogger.ErrorLogger.logError("Exception while initializing logging", e);
		}

	}

	@Override
	public void stop() {
		// When no workbench is running there is nothing to close, so stop returns at once.
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		// syncExec runs the close on the UI thread and blocks the caller until it finishes. The
		// isDisposed check skips the close once the display is gone.
		display.syncExec(() -> {
			if (!display.isDisposed()) {
				workbench.close();
			}
		});
	}

	public static Application getInstance() {
		return instance;
	}

}
