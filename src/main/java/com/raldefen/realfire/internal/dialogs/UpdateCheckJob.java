/*
 * Runs the version check as an Eclipse job: it builds a request that describes this machine, the
 * licence, the operating system and the product version, posts it, and acts on the response. An
 * automatic check runs as a hidden system job and stays silent unless a newer version exists,
 * while a manual check shows progress and always ends with a message. Because run executes off the
 * UI thread, the new version dialog is opened through UiUtils.runOnUiThread.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.Product;
import com.raldefen.license.common.update.CheckVersionRequest;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.SystemFingerprint;
import com.raldefen.realfire.internal.logging.AppLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.ui.preferences.Preferences;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Asks the licence server whether a newer Realfire version exists. A newer version is downloaded
 * straight away when automatic download is on, otherwise the new version dialog offers it. A
 * manual check also reports when there is nothing new and when the check fails.
 */
public class UpdateCheckJob extends Job {
	private static final Logger2 LOG = new Logger2("com.raldefen.realfire.internal.update.UpdateCheckJob");

	private final boolean manual;

	public UpdateCheckJob(boolean manual) {
		super("Checking for Realfire updates...");
		this.manual = manual;
		// System jobs stay out of the progress view, while user jobs show their progress to the
		// user, so only a manual check is visible.
		setSystem(!manual);
		setUser(manual);
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Checking for Realfire updates...", IProgressMonitor.UNKNOWN);
		try {
			CheckVersionRequest request = new CheckVersionRequest()
					.setInstallationId(Dtils.emptyIfNull(SystemFingerprint.getMachineId()))
					.setLicenseKey(Dtils.emptyIfNull(LicenseService.instance.getLicenseKey()))
					.setOs(RuntimeInfo.INSTANCE.getOsType().toString()).setOsArch(RuntimeInfo.INSTANCE.getOsArch())
					.setOsVersion(RuntimeInfo.INSTANCE.getOsVersion()).setProduct(Product.realfire)
					.setVersion(ProductInfo.versionString);
			CheckVersionResponse response = RestClient.instance.postObjectAs(RealfireUrls.instance.versionCheckUrl(),
					request, CheckVersionResponse.class);
			// Marked only after the post returns without an exception, whether or not a version is
			// available; a failed check leaves it unmarked.
			SettingsService.INSTANCE.markProductQueryVersionChecked();

			if (response != null && response.isAvailable()) {
				LOG.info("New version available " + response);
				// A response that needs a manual install always goes to the dialog, even when
				// automatic download is on.
				if (Preferences.isAutoDownloadUpdates() && !response.isManualInstall()) {
					new RealfireUpdateJob(response).schedule();
				} else {
					UiUtils.runOnUiThread(() -> new NewVersionDialog(UiUtils.getModalShell(), response).open());
				}
			} else if (manual) {
				UiUtils.showInfoDialog("Realfire Update Status",
						"You have installed the latest version (" + ProductInfo.versionString + ") of Realfire");
			}
		} catch (Throwable e) {
			// Catching Throwable keeps every failure, errors included, inside the job, and the
			// message is shown only for a manual check.
			AppLogger.ErrorLogger.error("Exception while checking for Realfire updates", e);
			if (manual) {
				UiUtils.showError("Update Check Failed", "Could not check for updates. " + e.getMessage());
			}
		}
		// Always OK, so a failed check never shows up as a failed job.
		return Status.OK_STATUS;
	}
}
