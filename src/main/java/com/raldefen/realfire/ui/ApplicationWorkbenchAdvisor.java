/*
 * Drives the workbench lifecycle. initialize turns on save and restore, forces non-traditional tab
 * style, registers IDE adapters and swaps the project icons. preStartup repeats migration and the
 * license fetch until one pass succeeds or the user exits. postStartup rearranges the preference
 * pages, runs AppStartupManager.startup and acts on its license result, then asks for a connection
 * type when none exist. preShutdown calls AppStartupManager.shutdown before the superclass
 * decides. The advisor also supplies the window advisor, initial perspective, error handler and
 * default page input.
 */
package com.raldefen.realfire.ui;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.widgets.DialogButton;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.ConnectionTypeDialog;
import com.raldefen.realfire.internal.license.LicenseCheckResult;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.logging.WorkbenchStatusHandler;
import com.raldefen.realfire.internal.session.AppStartupManager;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.upgrade.MigrationService;

import java.io.File;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.ui.IWorkbenchPreferenceConstants;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.statushandlers.AbstractStatusHandler;

/**
 * This workbench advisor creates the window advisor, and specifies the
 * perspective id for the initial window.
 */
public class ApplicationWorkbenchAdvisor extends WorkbenchAdvisor {

	/**
	 * In this class it is used only when the user chooses to exit from the preStartup error
	 * dialog.
	 */
	private static final Logger2 logger = new Logger2(ApplicationWorkbenchAdvisor.class.getName());

	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new ApplicationWorkbenchWindowAdvisor(configurer);
	}

	public String getInitialWindowPerspectiveId() {
		return "com.raldefen.realfire.ui.RealfirePerspective";
	}

	public void initialize(IWorkbenchConfigurer configurer) {
		super.initialize(configurer);
		// With save and restore on, window layout and open parts are saved on exit and restored on
		// the next start.
		configurer.setSaveAndRestore(true);
		IPreferenceStore store = PlatformUI.getPreferenceStore();
		// This value is written on every start, so it overrides any stored user choice.
		store.setValue(IWorkbenchPreferenceConstants.SHOW_TRADITIONAL_STYLE_TABS, false);

		// This registers the IDE's adapters for workspace resources, such as the workspace root
		// returned by getDefaultPageInput.
		IDE.registerAdapters();

		// Project images are redeclared under the IDE symbolic names, so views showing projects
		// use these icons.
		declareWorkbenchImage(configurer, IDE.SharedImages.IMG_OBJ_PROJECT, "metadata_folder.png");
		declareWorkbenchImage(configurer, IDE.SharedImages.IMG_OBJ_PROJECT_CLOSED, "metadata_folder_closed.png");
	}

	private void declareWorkbenchImage(IWorkbenchConfigurer configurer, String symbolicName, String image) {
		configurer.declareImage(symbolicName, UIResources.getImageDescriptor(image), true);
	}

	@Override
	public void preStartup() {
		boolean success = false;
		Throwable error = null;
		// Each retry reruns migration from the start. Try Again returns true so the dialog closes
		// and the loop repeats, while Exit App logs and ends the JVM with -1.
		while (!success) {
			try {
				MigrationService.INSTANCE.migrate();
				Dtils.runQuietly(() -> {
					// The fetch runs only when no license file exists, e.g. at
					// <workspace>/rfcommon/settings/license.json.
					if (!new File(UiUtils.getWorkspacePath() + "/" + "rfcommon" + "/settings/license.json").exists()) {
						// Fetch the license if not present in the common directory
						LicenseService.instance.fetchLicense();
					}
				});
				success = true;
			} catch (Throwable t) {
				error = t;
				List<DialogButton> buttons = Dtils.<DialogButton>listOf(
						new DialogButton("Try Again", ac -> true),
						new DialogButton("Exit App", ac -> {
							logger.error("Error in preStartup and user chose to exit", t); //$NON-NLS-1$
							System.exit(-1);
							return false;
						}, true));
				// The last failure supplies both the dialog message and the throwable it shows.
				UiUtils.showErrorDialogWithButtons("Error Starting the Application", error.getMessage(), error, buttons);
			}
		}
	}

	/**
	 * @see org.eclipse.ui.application.WorkbenchAdvisor#postStartup()
	 */
	@Override
	public void postStartup() {
		arrangePreferencePages();

		LicenseCheckResult licenseCheckResult = AppStartupManager.INSTANCE.startup();
		// An exit result ends the JVM with -1. A restart result restarts the workbench and returns
		// before the connection check, and any other result continues.
		if (licenseCheckResult == LicenseCheckResult.exit) {
			System.exit(-1);
		} else if (licenseCheckResult == LicenseCheckResult.restart) {
			UiUtils.restartWorkbench();
			return;
		}
		// With no saved connections, a modal connection-type dialog is opened so a first
		// connection can be set up.
		if (ConnectionService.instance.getConnections().isEmpty()) {
			ConnectionTypeDialog dlg = new ConnectionTypeDialog(UiUtils.getModalShell(), true);
			dlg.open();
		}
	}

	/** Hides stock preference pages and puts the console page under the Realfire node. */
	protected void arrangePreferencePages() {
		PreferenceManager pm = PlatformUI.getWorkbench().getPreferenceManager();
		// Node paths are slash-separated ids, parent/child, so only these subpages of Workbench
		// are removed.
		pm.remove("org.eclipse.ui.preferencePages.Workbench/org.eclipse.equinox.security.ui.category");
		pm.remove("org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Perspectives");
		pm.remove("org.eclipse.ui.preferencePages.Workbench/org.eclipse.ui.preferencePages.Workspace");
		// The console node is looked up before its Debug parent is removed, because removing the
		// parent also drops its children; it is then reattached under the Realfire node.
		IPreferenceNode consolePrefs = pm.find("org.eclipse.debug.ui.DebugPreferencePage/org.eclipse.debug.ui.ConsolePreferencePage");
		pm.remove("org.eclipse.debug.ui.DebugPreferencePage");

		pm.addTo("com.raldefen.ui.preferences.Realfire", consolePrefs);
	}

	@Override
	public synchronized AbstractStatusHandler getWorkbenchErrorHandler() {
		// A new WorkbenchStatusHandler is created on each call.
		return new WorkbenchStatusHandler();
	}

	public boolean preShutdown() {
		// App shutdown work runs before super.preShutdown, whose result decides whether the
		// workbench goes on to close.
		AppStartupManager.INSTANCE.shutdown();
		return super.preShutdown();
	}

	@Override
	public IAdaptable getDefaultPageInput() {
		// The workspace root is the input for new workbench pages.
		return ResourcesPlugin.getWorkspace().getRoot();
	}

}
