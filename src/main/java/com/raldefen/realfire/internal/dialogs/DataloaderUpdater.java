/*
 * Checks a version service for a newer dataloader jar and installs it in a background job, shared
 * through the single INSTANCE. updateDataloader starts the job, and the job runs checkAndUpdate.
 * That method applies the eligibility and in-progress gates, posts the request from
 * buildCheckRequest, and when an update is offered downloads it with downloadDataloader and swaps
 * it in for the existing jars. Manual runs report the outcome in info dialogs, automatic runs only
 * through the progress monitor.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.update.CheckVersionRequest;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.dataload.DataloadService;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.SystemFingerprint;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class DataloaderUpdater {
	private static final Logger2 LOG = new Logger2(
			"com.raldefen.realfire.internal.update.UpdateService");
	public static final DataloaderUpdater INSTANCE = new DataloaderUpdater();

	private boolean paused = false;

	private DataloaderUpdater() {
	}

	public void updateDataloader(boolean manual) {
		// When the insideIde system property converts to true, no job is started and nothing is
		// checked.
		String mode = System.getProperty("insideIde");
		if(TypeUtils.toBoolean(mode)) {
			LOG.info("Running inside ide so not doing dataloader update");
		} else {
			UiUtils.createJob("Updating Dataloader...", false, (m) -> {
				m.beginTask("Updating Dataloader...", IProgressMonitor.UNKNOWN);
				checkAndUpdate(m, manual);
			});
		}
	}

	private void checkAndUpdate(IProgressMonitor monitor, boolean manual) {
		try {
			String currentVersion = DataloaderJars.getCurrentVersion();

			// Automatic runs stop here unless the dataloader check setting is on; a current
			// version of 0.0.0 skips this gate and the next one, so it is always checked.
			if (!manual && !currentVersion.equals("0.0.0")
					&& !SettingsService.INSTANCE.isCheckDataloaderVersion()) {
				monitor.subTask("Dataloader version " + currentVersion + " not eligible for update yet!");
				return;
			}

			// Jars are not replaced while any dataload run is in progress; only manual runs show
			// the reason in a dialog.
			if (!currentVersion.equals("0.0.0") && !DataloadService.instance.getInProgressRuns().isEmpty()) {
				String msg = "There are some Dataloads in progress. Please try after Dataloads are completed.";
				
				if(manual) {
					UiUtils.showInfoDialog("Dataload in progress", msg);
				}
				
				// --There are active dataloads so not carry on update
				monitor.subTask(msg);
				return;
			}

			CheckVersionRequest checkRequest = buildCheckRequest(Product.dataloader, currentVersion);
			CheckVersionResponse response = RestClient.instance.postObjectAs(RealfireUrls.instance.versionCheckUrl(), checkRequest, CheckVersionResponse.class);
	
			// An update marked available is ignored when its download URL is blank, falling
			// through to the up-to-date branch.
			if (response.isAvailable() && !Dtils.isBlank(response.getUpdateDownloadUrl())) {
				monitor.subTask("Downloading v"+response.getLatestVersion()+"...");
				
				// --download first, keep it aside while older jars are deleted, then put it in place
				File downloaded = downloadDataloader(response);
				// createTempFile reserves a unique name, and that file is deleted at once because
				// FileUtils.moveFile fails when its destination already exists.
				File staged = File.createTempFile("dataloader", ".jar");
				FileUtils.forceDelete(staged);
				FileUtils.moveFile(downloaded, staged);
				// --delete older jars
				DataloaderJars.deleteDataloaderJars();
				FileUtils.moveFile(staged, downloaded);
	
				if(manual) {
					UiUtils.showInfoDialog("Dataloader Updated", "Dataloader updated to version " + DataloaderJars.getCurrentVersion());
				}
			} else {
				if (manual) {
					UiUtils.showInfoDialog("Realfire Dataloader Update Status",
							"You have installed the latest version (" + currentVersion + ") of Realfire Dataloader");
				}
			}
		} catch (Throwable e) {
			AppLogger.ErrorLogger.error("Exception while doing the version check for dataloader", e);
		} finally {
			// Runs on every path, including the early returns and failures, so the next dataloader
			// check is always set one week ahead.
			SettingsService.INSTANCE.setNextProductDataloaderVersionCheckDate(UiUtils.dateFromPreset("One Week"));
		}
	}

	/*
	 * -- Copy the downloaded dataloader to cache folder or file
	 */
	private File downloadDataloader(CheckVersionResponse response) throws IOException {
		// The file name is the URL's last path segment, placed in the dataloader cache folder; a
		// URL ending in /dl-2.1.0.jar gives <cache>/dl-2.1.0.jar.
		File downloadedFile = new File(WorkspaceManager.instance.getDataloaderCacheDir() + "/"
				+ StringUtils.substringAfterLast(response.getUpdateDownloadUrl(), "/"));
		// A file: URL is copied from its normalised local path; any other URL is downloaded
		// through RestClient.
		if (response.getUpdateDownloadUrl().startsWith("file:")) {
			LOG.info("Copying dataloader from " + response.getUpdateDownloadUrl() + " and saving as " + downloadedFile);
			FileUtils.copyFile(new File(Dtils.normalizeFilePath(response.getUpdateDownloadUrl())), downloadedFile);
		} else {
			LOG.info("Downloading dataloader from " + response.getUpdateDownloadUrl() + " and saving as "
					+ downloadedFile);
			RestClient.instance.downloadToFile(response.getUpdateDownloadUrl(), downloadedFile.getAbsolutePath());
			LOG.info("Dataloader downloaded and saved to " + downloadedFile);
		}

		return downloadedFile;
	}

	/**
	 * A null machine id or license key becomes an empty string, so the request always carries a
	 * value for both.
	 */
	private CheckVersionRequest buildCheckRequest(Product product, String currentVersion) {
		CheckVersionRequest request = new CheckVersionRequest()
				.setInstallationId(Dtils.emptyIfNull(SystemFingerprint.getMachineId()))
				.setLicenseKey(Dtils.emptyIfNull(LicenseService.instance.getLicenseKey()))
				.setOs(RuntimeInfo.INSTANCE.getOsType().toString()).setOsArch(RuntimeInfo.INSTANCE.getOsArch())
				.setOsVersion(RuntimeInfo.INSTANCE.getOsVersion()).setProduct(product).setVersion(currentVersion);

		return request;
	}

	public void scheduleCheck() {
		if (SettingsService.INSTANCE.isCheckRealfireVersion()) {
			// The delay is 1 * 60 * 1000 = 60000 ms, one minute; this gate uses the Realfire check
			// setting and query check date, not the dataloader ones.
			new UpdateCheckJob(false).schedule(1 * 60 * 1000);
			// --update next time to check for update
			SettingsService.INSTANCE.setNextProductQueryVersionCheckDate(UiUtils.dateFromPreset("One Week"));
		}
	}
	
	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public boolean isPaused() {
		return paused;
	}
}
