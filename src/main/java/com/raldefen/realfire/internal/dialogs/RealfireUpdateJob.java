/*
 * Background job that fetches the Realfire update and its updater into the workspace updates
 * folder, asks the user to confirm, then hands both files to UpdateStarter. run empties the
 * folder, obtains the two files and shows ConfirmInstallDialog on the UI thread. Only on
 * confirmation does it pack the files, the response and the manual flag into an UpdateInfo for
 * UpdateStarter.stageUpdate. Declining ends the job with OK status and leaves the downloads in
 * place.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.update.CheckVersionResponse;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class RealfireUpdateJob extends Job {
	private static final Logger2 LOG = new Logger2(
			"com.raldefen.realfire.internal.update.RealfireUpdateJob");
	private CheckVersionResponse response;

	public RealfireUpdateJob(CheckVersionResponse info) {
		super("Downloading the update...");
		this.response = info;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		try {
			String updatesDir = WorkspaceManager.instance.getUpdatesDir();

			// --delete all files in the update directory first
			Dtils.emptyDirQuietly(updatesDir);

			File updateFile = downloadUpdate(updatesDir);
			File updaterFile = downloadUpdater(updatesDir);

			// The lambda cannot assign a local variable, so the dialog's answer is carried out in
			// an AtomicBoolean that stays false unless the dialog returns zero.
			AtomicBoolean shouldContinue = new AtomicBoolean(false);
			// Manual when either the user preference or the response asks for it; the same flag
			// drives the dialog and the later launch.
			boolean manual = Preferences.isManuallyInstallUpdates() || response.isManualInstall();
			UiUtils.runOnUiThread(() -> {
				ConfirmInstallDialog dialog = new ConfirmInstallDialog(UiUtils.getModalShell(), manual);
				int result = dialog.open();
				if(UiUtils.isZero(result)) {
					shouldContinue.set(true);
				}
			});
			
			
			if(!shouldContinue.get()) {
				return Status.OK_STATUS;
			}
			
			UpdateInfo updateInfo = new UpdateInfo();
			updateInfo.setNewVersion(response);
			updateInfo.setUpdateFile(updateFile);
			updateInfo.setUpdaterFile(updaterFile);
			updateInfo.setManual(manual);

			UpdateStarter.stageUpdate(updateInfo);
		} catch (Exception e) {
			// Any failure, whether in download or staging, ends the job by throwing
			// SystemException with the cause attached.
			throw new SystemException(
					"Exception while updating Realfire " + e.getMessage(), e);
		}

		return Status.OK_STATUS;
	}

	private File downloadUpdater(String updatesDir) {
		// A file: URL is used in place after path normalisation, so nothing is copied into the
		// updates folder.
		if (response.getUpdaterDownloadUrl().startsWith("file:")) {
			String updaterFilePath = response.getUpdaterDownloadUrl();
			updaterFilePath = Dtils.normalizeFilePath(updaterFilePath);
			LOG.info("Using local updater file " + updaterFilePath);
			return new File(updaterFilePath);
		} else {
			// The destination takes the last segment of the URL as its name; an existing file with
			// that name is removed before downloading.
			File updaterDestFile = new File(updatesDir, new File(response
					.getUpdaterDownloadUrl()).getName());
			long time = System.currentTimeMillis();
			LOG.info("Downloading the updater to " + updaterDestFile.toString());
			if (updaterDestFile.exists())
				updaterDestFile.delete(); // delete older updater file
			RestClient.instance.downloadToFile(
					response.getUpdaterDownloadUrl(), updaterDestFile.toString());
			LOG.info("Downloaded the updater file in "
					+ (System.currentTimeMillis() - time));

			return updaterDestFile;
		}
	}

	private File downloadUpdate(String updatesDir) {
		// Same rules as downloadUpdater, applied to the update package URL.
		if (response.getUpdateDownloadUrl().startsWith("file:")) {
			String updateFilePath = response.getUpdateDownloadUrl();
			updateFilePath = Dtils.normalizeFilePath(updateFilePath);
			LOG.info("Using local update file " + updateFilePath);
			return new File(updateFilePath);
		} else {
			File updateDestFile = new File(updatesDir, new File(response
					.getUpdateDownloadUrl()).getName());
			long time = System.currentTimeMillis();
			LOG.info("Downloading the update to " + updateDestFile.toString());
			if (updateDestFile.exists())
				updateDestFile.delete(); // delete older update file
			RestClient.instance.downloadToFile(
					response.getUpdateDownloadUrl(), updateDestFile.toString());
			LOG.info("Downloaded the update file in "
					+ (System.currentTimeMillis() - time));

			return updateDestFile;
		}
	}

}
