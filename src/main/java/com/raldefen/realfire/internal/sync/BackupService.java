/*
 * Singleton that backs up and restores through REST posts, each built by newRequest from the saved
 * sync key plus the installation id and licence key. Creating stages the settings folder without
 * the licence file and each connection.json, zips it, sends it Base64-encoded and records the
 * time; restoring unpacks into a temp folder, drops any licence file, copies over the workspace
 * root and restarts.
 */
package com.raldefen.realfire.internal.sync;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.sync.RealfireBackupEntry;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.sync.model.SyncSettings;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.Application;

import java.io.File;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;

/**
 * Backs up the application settings and the connection definitions to the licence server under a
 * sync key, and restores them from there. The content is the zipped settings folder (without the
 * licence file, which belongs to this machine) and the connection.json of every connection.
 */
public class BackupService {
	private static final Logger LOG = LoggerFactory.getLogger(BackupService.class);

	public static BackupService instance = new BackupService();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private RealfireUrls urls = RealfireUrls.instance;

	private BackupService() {
	}

	public SyncSettings loadSettings() {
		// Falls back to a fresh SyncSettings, so callers never get null.
		return Dtils.firstNotNull(workspace.readJsonOrNew(workspace.getSyncSettingsFile(), SyncSettings.class),
				new SyncSettings());
	}

	public void saveSettings(SyncSettings settings) {
		workspace.writeJson(workspace.getSyncSettingsFile(), settings);
	}

	/**
	 * A new random key. Machines that share a key see each other's backups.
	 */
	public String generateSyncKey() {
		// A random UUID without its dashes: 32 hex characters.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public List<RealfireBackupEntry> listBackups() {
		RealfireBackupEntry[] entries = RestClient.instance.postObjectAs(urls.backupListUrl(), newRequest(),
				RealfireBackupEntry[].class);
		// A null reply becomes an empty list; either way the result is a new modifiable ArrayList.
		return entries == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(entries));
	}

	public void deleteBackup(RealfireBackupEntry entry) {
		RestClient.instance.postObject(urls.backupDeleteUrl(), newRequest().setId(entry.getId()));
	}

	/**
	 * Downloads the backup and opens the folder it was unpacked to, without restoring it.
	 */
	public void openBackup(RealfireBackupEntry entry) {
		// The unpacked temp folder is not deleted here, so it stays for the user to browse.
		File dir = downloadBackup(entry);
		UiUtils.openPathInDesktop(dir.getAbsolutePath());
	}

	/**
	 * Replaces the settings and connection definitions by those of the backup, then restarts. The
	 * restore flag keeps the shutdown from writing the settings held in memory over the restored
	 * ones.
	 */
	public void restoreBackup(RealfireBackupEntry entry) {
		if (!UiUtils.askQuestion("Restore Backup?", "Settings and connections will be replaced by those of backup ["
				+ entry.getName() + "] and the application will restart. Do you want to continue?")) {
			return;
		}
		File dir = downloadBackup(entry);
		// relativeToWorkspace strips the workspace root so the licence path resolves inside the
		// unpacked tree; e.g. root /ws and licence /ws/settings/license.json give
		// /settings/license.json, taken under dir. Deleting that file keeps this machine's licence
		// from being overwritten by the copy.
		File licenseFile = new File(dir, relativeToWorkspace(workspace.getLicenseFilePath()));
		FileUtils.deleteQuietly(licenseFile);
		try {
			// copyDirectory merges: files with the same path are overwritten, and files absent
			// from the backup stay in place.
			FileUtils.copyDirectory(dir, new File(workspace.getWorkspaceRoot()));
		} catch (Exception e) {
			throw new BusinessException("Could not restore backup " + entry.getName() + ". " + e.getMessage(), e);
		}
		// Set only after the copy succeeded; a failed copy throws above and leaves the flag clear
		// with no restart.
		Application.RESTORE_IN_PROGRESS = true;
		UiUtils.restartWorkbench();
	}

	/**
	 * Asks for a name, then creates a backup now.
	 */
	public void createBackupWithPrompt() {
		// Throws before the name prompt when the sync key or machine name is blank.
		SyncSettings settings = requireConfigured();
		// The suggested name is the machine name followed by the current time as yyyy-MM-dd HH:mm.
		String name = UiUtils.askInput("Create Backup", "Name of the backup",
				settings.getMachineName() + " " + DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(ZonedDateTime.now()));
		if (Dtils.isBlank(name)) {
			return;
		}
		UiUtils.runWithProgress("Creating Backup...", -1, monitor -> createBackup(name));
	}

	/**
	 * The daily backup: made only when enabled, configured and the last one is a day old.
	 */
	public void runAutoBackup(IProgressMonitor monitor) {
		SyncSettings settings = loadSettings();
		// Returns quietly, unlike createBackup, so the daily run stays silent when off,
		// unconfigured or not licensed.
		if (!settings.isAutoBackupEnabled() || Dtils.isBlank(settings.getSyncKey())
				|| !LicenseGuard.instance.isBackupAndRestoreEnabled()) {
			return;
		}
		Date last = settings.getLastBackupAt();
		// Example: a backup 23 hours ago is under one day in millis, so it skips; at 25 hours, or
		// with no backup yet, it proceeds.
		if (last != null && System.currentTimeMillis() - last.getTime() < TimeUnit.DAYS.toMillis(1)) {
			return;
		}
		monitor.subTask("Creating daily backup...");
		try {
			// Errors are only logged so the surrounding job keeps running; a blank machine name
			// fails inside createBackup and lands here.
			createBackup(settings.getMachineName() + " (auto)");
		} catch (Exception e) {
			LOG.warn("Daily backup failed: " + e.getMessage(), e);
		}
	}

	public void createBackup(String name) {
		SyncSettings settings = requireConfigured();
		// Created before the try so the finally deletes it on every exit path.
		File zip = workspace.createTempFile("backup", ".zip");
		try {
			File staging = workspace.createTempDir("backup");
			File settingsDir = new File(workspace.getSettingsDir());
			// The settings keep their path relative to the workspace root, so restoreBackup
			// copying the unpacked tree onto the root puts them back where they were.
			File stagedSettings = new File(staging, relativeToWorkspace(workspace.getSettingsDir()));
			// Compares absolute paths, so only the licence file itself is left out.
			FileUtils.copyDirectory(settingsDir, stagedSettings,
					f -> !f.getAbsolutePath().equals(new File(workspace.getLicenseFilePath()).getAbsolutePath()));
			// Every listed directory holding a connection.json contributes that file under a
			// folder of the same name, matching where restore copies it back.
			for (File dir : Dtils.listDirs(workspace.getWorkspaceRoot(), false)) {
				File connectionFile = new File(dir, "connection.json");
				if (connectionFile.isFile()) {
					FileUtils.copyFile(connectionFile, new File(new File(staging, dir.getName()), "connection.json"));
				}
			}
			ZipUtil.pack(staging, zip);
			FileUtils.deleteQuietly(staging);

			// The whole zip is read into memory and Base64-encoded at about 4/3 of its size: a 3
			// MB zip becomes a 4 MB string.
			RealfireBackupEntry entry = newRequest().setName(name).setMachineName(settings.getMachineName())
					.setVersion(ProductInfo.versionString)
					.setContent(Base64.getEncoder().encodeToString(FileUtils.readFileToByteArray(zip)));
			RestClient.instance.postObject(urls.backupCreateUrl(), entry);
		} catch (BusinessException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException("Could not create backup. " + e.getMessage(), e);
		} finally {
			FileUtils.deleteQuietly(zip);
		}
		// Reached only after a successful upload, since every failure throws; runAutoBackup reads
		// this time to keep the one-day gap.
		settings.setLastBackupAt(new Date());
		saveSettings(settings);
	}

	private File downloadBackup(RealfireBackupEntry entry) {
		// The passed entry supplies only its id and name; the content comes from this fetch.
		RealfireBackupEntry full = RestClient.instance.postObjectAs(urls.backupGetUrl(), newRequest().setId(entry.getId()),
				RealfireBackupEntry.class);
		// A null reply or blank content throws before any file is created.
		if (full == null || Dtils.isBlank(full.getContent())) {
			throw new BusinessException("Backup " + entry.getName() + " has no content");
		}
		File zip = workspace.createTempFile("backup", ".zip");
		File dir = workspace.createTempDir("backup-" + entry.getId());
		try {
			// Malformed Base64 or an unreadable zip is wrapped as a BusinessException naming the
			// backup.
			FileUtils.writeByteArrayToFile(zip, Base64.getDecoder().decode(full.getContent()));
			ZipUtil.unpack(zip, dir);
		} catch (Exception e) {
			throw new BusinessException("Could not read backup " + entry.getName() + ". " + e.getMessage(), e);
		} finally {
			// Only the zip is removed; the unpacked folder is returned to the caller.
			FileUtils.deleteQuietly(zip);
		}
		return dir;
	}

	private SyncSettings requireConfigured() {
		SyncSettings settings = loadSettings();
		if (Dtils.isBlank(settings.getSyncKey()) || Dtils.isBlank(settings.getMachineName())) {
			throw new BusinessException("Please set the sync key and machine name in Sync Settings first.");
		}
		return settings;
	}

	private RealfireBackupEntry newRequest() {
		// Reads the settings file on every call, so a newly saved key takes effect at once.
		return new RealfireBackupEntry().setSyncKey(loadSettings().getSyncKey())
				.setInstallationId(LicenseService.instance.getInstallationId())
				.setLicenseKey(LicenseService.instance.getLicenseKey());
	}

	private String relativeToWorkspace(String path) {
		String root = Dtils.normalizeFilePath(workspace.getWorkspaceRoot());
		String p = Dtils.normalizeFilePath(path);
		// A path not under the root comes back unchanged; e.g. root /ws and /ws/settings give
		// /settings.
		return p.startsWith(root) ? p.substring(root.length()) : p;
	}
}
