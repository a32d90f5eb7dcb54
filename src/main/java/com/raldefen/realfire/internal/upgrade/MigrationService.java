/*
 * Brings a workspace directory up to the layout the running application version expects. migrate
 * compares the version recorded in the workspace settings with ProductInfo.version, and if the
 * workspace is current it only tidies stray top-level entries. Otherwise it tidies while sparing
 * the old common and connections folders, imports a .realforce workspace when one exists,
 * restructures workspaces older than 4.4.10 with a bundled Ant script, and clears caches. The
 * steps run in that order so each sees the files the previous one left, and script failures
 * propagate out of migrate.
 */
package com.raldefen.realfire.internal.upgrade;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.dialogs.Version2;
import com.raldefen.realfire.internal.settings.model.Settings;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.model.ConnectionConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MigrationService {

	private static final Logger logger = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.migration.MigrationService");

	public static final MigrationService INSTANCE = new MigrationService();

	private AntScriptRunner scriptRunner = new AntScriptRunner();

	private boolean verboseAntLog = true;

	private MigrationService() {
	}

	public void migrate() {
		String workspacePath = UiUtils.getWorkspacePath();

		Version2 workspaceVersion = detectWorkspaceVersion(workspacePath);
		Version2 appVersion = ProductInfo.version;
		logger.info("Starting migration with workspacePath={}, workspaceVersion={} and appVersion={}", workspacePath,
				workspaceVersion, appVersion);

		// A workspace without a readable settings file gets the application version from
		// detectWorkspaceVersion and so takes this early return.
		if (workspaceVersion.isAtLeast(appVersion)) {
			logger.info("Workspace version {} is same or latest than app version {} so no migration is required",
					workspaceVersion.toString(), appVersion.toString());
			moveStrayFiles(false);
			return;
		}

		// Passing true keeps common and connections in place because the later steps still look
		// for them.
		moveStrayFiles(true);
		migrateFromRealforce(workspacePath);
		migrateWorkspaceStructure(workspacePath, workspaceVersion, appVersion);
		clearCachesOnUpgrade(workspacePath, workspaceVersion, appVersion);
	}

	private void clearCachesOnUpgrade(String workspacePath, Version2 workspaceVersion, Version2 appVersion) {
		if (workspaceVersion.isOlderThan(appVersion)) {
			logger.info(
					"Workspace version is behind application version. This would happen during new version update. So clearing all caches");

			WorkspaceManager wm = WorkspaceManager.instance;
			wm.clearCommonCache();
			wm.clearConnectionCaches();
		}
	}

	private void migrateWorkspaceStructure(String workspacePath, Version2 workspaceVersion, Version2 appVersion) {
		if (workspaceVersion.isBelowPatch(4, 4, 10) == false) {
			logger.info("Workspace is already on or after 4.4.10 so worksapce structure migration is not required");
			return;
		}

		if (!new File(workspacePath + "/connections").exists()) {
			logger.info("Realfire old connections doesn't exist so not migrating to new workspace structure");
			return;
		}

		logger.info("Migrating workspace to new file structure");

		// Subdirectories without connection.json are deleted before the script runs, so only real
		// connection folders are migrated.
		File oldConnDir = new File(UiUtils.getWorkspacePath(), "/connections");
		if (oldConnDir.exists()) {
			// Connection dir name without connection.json, ignore that folder
			for (File dir : oldConnDir.listFiles()) {
				if (dir.isDirectory() && !new File(dir, "connection.json").exists()) {
					logger.info("Deleting old connection directory {} which doesn't have connection.json file", dir);
					Dtils.deleteDirQuietly(dir);
				}
			}
		}

		runMigrationScript("migrate-to-new-workspace-structure.xml");
		logger.info("Migrating workspace to new file structure is completed");
	}

	private void moveStrayFiles(boolean considerOldDir) {

		WorkspaceManager wm = WorkspaceManager.instance;
		List<File> children = Dtils.listFilesAndDirs(new File(UiUtils.getWorkspacePath()), false);
		for (File child : children) {

			// Skip the common folder and hidden entries
			if (child.getName().equalsIgnoreCase("rfcommon") || child.getName().startsWith(".")) {
				continue;
			}

			// common or connections folder will be there in 4.4.10 upgrade so ignore in
			// that case
			if (considerOldDir && (child.getName().equalsIgnoreCase("common")
					|| child.getName().equalsIgnoreCase("connections"))) {
				continue;
			}

			// Files never stay at the workspace root; each goes into the misc directory under its
			// own name.
			if (child.isFile()) {
				File targetFile = new File(wm.getMiscDir(), child.getName());
				logger.info("There is a stray file {} so moving to {}", child, targetFile);
				Dtils.moveFile(child, targetFile, true);
			} else {
				File connJson = new File(child, "connection.json");
				// A folder counts as a connection only if its connection.json parses; anything
				// else is moved to the misc directory.
				ConnectionConfig conn = JsonMapper.INSTANCE.toObjectQuietly(connJson, ConnectionConfig.class);
				if (conn != null) {

					// The comparison is exact, so a folder "Prod" whose stored name is "prod" gets
					// the name rewritten to "Prod" and saved.
					if (!conn.getName().equals(child.getName())) {
						logger.info(
								"Connection name {} is not same case as folder name {} so renaming connection name to match folder name",
								conn.getName(), child.getName());
						conn.setName(child.getName());
						wm.writeJson(connJson, conn);
					}
				} else {
					File targetDir = new File(wm.getMiscDir());
					logger.info("There is a stray dir {} so moving to {}", child, targetDir);
					Dtils.moveDir(child, targetDir, true);
				}
			}
		}
	}

	private void runMigrationScript(String scriptFilename) {
		String script = UiUtils
				.readResourceText("com/raldefen/realfire/internal/migration" + "/" + scriptFilename);
		this.scriptRunner.runScript(scriptFilename, script, verboseAntLog, true, new HashMap<>());
	}

	private void migrateFromRealforce(String workspacePath) {
		// Replaces every ".realfire" in the path, e.g. /home/u/.realfire becomes
		// /home/u/.realforce.
		File rfDir = new File(workspacePath.replace(".realfire", ".realforce"));

		File settingsFile1 = new File(workspacePath + "/common/app_settings.json");
		File settingsFile2 = new File(workspacePath + "/" + "rfcommon" + "/settings/app_settings.json");

		// Either settings location means the workspace already holds realfire data, and a missing
		// .realforce directory leaves nothing to import.
		if (settingsFile1.exists() || settingsFile2.exists() || !rfDir.exists()) {
			logger.info(
					"Realfire settings file exists or realforce doesn't exist so assuming workspace already migrated from .realforce to .realfire");
			return;
		}

		logger.info("Migrating workspace from .realforce to .realfire");
		runMigrationScript("migrate-from-realforce-to-realfire.xml");
	}

	private Version2 detectWorkspaceVersion(String workspacePath) {
		Version2 workspaceVersion = null;
		try {
			// Checked newest layout first, and the first existing file supplies the version; e.g.
			// when only /common/app_settings.json is present, that older file is read.
			List<String> relativePaths = Dtils.listOf("/rfcommon/settings/app_settings.json",
					"/common/settings/app_settings.json", "/common/app_settings.json");

			for (String relativePath : relativePaths) {
				File appSettingsFile = new File(workspacePath + relativePath);
				if (appSettingsFile.exists()) {
					Settings settings = JsonMapper.INSTANCE.toObject(appSettingsFile, Settings.class);
					workspaceVersion = new Version2(settings.getVersion());
					break;
				}
			}
		} catch (Exception e) {
			logger.error("Exception while getting current workspace version so using application version", e);
		}

		// Covers both a missing settings file and a read failure, making the workspace look
		// current.
		if (workspaceVersion == null) {
			workspaceVersion = ProductInfo.version;
		}

		return workspaceVersion;
	}
}
