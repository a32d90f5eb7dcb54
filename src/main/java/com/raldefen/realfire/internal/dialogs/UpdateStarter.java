/*
 * Installs a staged update in two steps that share the static pendingUpdate. stageUpdate stores
 * the UpdateInfo, marks an update as in progress and closes the workbench from the UI thread.
 * launchPendingUpdate then acts on the stored update: it opens the download folder for manual
 * installs, or otherwise starts the updater jar in a separate Java process. Calling
 * launchPendingUpdate before stageUpdate does nothing.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.RealfireUpdateRequest;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.AppInfo;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.raldefen.realfire.ui.preferences.ProxyProvider;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateStarter {
	private static final Logger LOG = LoggerFactory.getLogger("com.raldefen.realfire.internal.update.UpdateStarter");

	private static UpdateInfo pendingUpdate;

	public static void stageUpdate(UpdateInfo updateInfo) {
		pendingUpdate = updateInfo;
		// Set before the close request, so the flag is already true while the workbench shuts
		// down.
		Application.UPDATE_INPROGRESS_DO_NOT_PROMPT = true;

		UiUtils.runOnUiThread(() -> {
			UiUtils.getWorkbench().close();
		});
	}

	public static void launchPendingUpdate() {
		if (pendingUpdate == null) {
			return;
		}

		LOG.info("Starting the product update with " + pendingUpdate);
		try {
			if (pendingUpdate.getManual()) {
				// --just open the folder
				UiUtils.openPathInDesktop(pendingUpdate.getUpdateFile().getParent());
			} else {
				launchUpdater(pendingUpdate);
			}
		} catch (Exception e) {
			// Failures are logged at info level and not rethrown.
			LOG.info("Error starting the product update with " + pendingUpdate, e);
		}
	}

	private static void launchUpdater(UpdateInfo updateInfo) throws IOException {
		RealfireUpdateRequest updateRequest = new RealfireUpdateRequest();
		updateRequest.setAppPath(AppInfo.instance.getAppPath());
		updateRequest.setInstallationId(LicenseService.instance.getInstallationId());
		updateRequest.setLicenseKey(LicenseService.instance.getLicenseKey());
		updateRequest.setScriptsDownloadUrl(updateInfo.getNewVersion().getScriptsDownloadUrl());
		updateRequest.setUpdateFile(Dtils.getAbsolutePath(updateInfo.getUpdateFile()));
		updateRequest.setUpdateType(updateInfo.getNewVersion().getUpdateType());
		updateRequest.setErrorUploadUrl(RealfireUrls.instance.errorsUrl());
		updateRequest.setCurrentVersion(ProductInfo.versionString);
		updateRequest.setNewVersion(updateInfo.getNewVersion().getLatestVersion());
		updateRequest.setErrorSimulationCode(SettingsService.INSTANCE.getUpdateErrorSimulationCode());
		// If the proxy lookup fails or returns null, the request is written without network
		// settings and the launch still goes ahead.
		try {
			NetworkConfig config = ProxyProvider.INSTANCE.getProxyInfo();
			if (config != null) {
				config.setIgnoreCertErrors(Preferences.isIgnoreCertErrors());
				updateRequest.setNetworkConfig(config);
			}
		} catch (Exception e) {
			UiUtils.logError(e);
		}
		// The request is written to updates-request.json in the workspace updates folder, and its
		// absolute path is the updater's only argument.
		File updateRequestFile = new File(WorkspaceManager.instance.getUpdatesDir() + "/updates-request.json");
		JsonMapper.INSTANCE.toJson(updateRequestFile, updateRequest);
		// The updater runs on the same Java installation as this application, taken from
		// java.home.
		String javaPath = System.getProperty("java.home") + "/bin/java";

		ProcessBuilder builder = new ProcessBuilder(javaPath, "-jar", updateInfo.getUpdaterFile().getAbsolutePath(),
				updateRequestFile.getAbsolutePath());
		File workingDir = new File(System.getProperty("user.home"));
		builder.directory(workingDir);
		LOG.info("Starting the updater using command " + builder.command() + " with working dir " + workingDir);
		// start returns without waiting for the updater to finish.
		builder.start();
	}

}
