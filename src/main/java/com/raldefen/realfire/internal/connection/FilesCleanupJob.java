/*
 * Background system job that deletes cached and temporary files under the workspace. run clears
 * the debug-log, email-log and login-history folders of each connection, then the shared temp and
 * diff-viewer folders and the log and cache folders. It also deletes empty files older than a day
 * under the common files folder, and the deploy and retrieve cache folders. Each step runs inside
 * Dtils.runQuietly, and the job ends with an OK status.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.EmptyFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class FilesCleanupJob extends Job {

	private static final Logger2 LOG = new Logger2("com.raldefen.realfire.internal.connection.FilesCleanupJob");

	public FilesCleanupJob() {
		super("Files cleanup");
		// System jobs are kept out of the normal progress UI.
		setSystem(true);
	}

	protected IStatus run(IProgressMonitor monitor) {
		WorkspaceManager workspaceManager = WorkspaceManager.instance;

		// Method references delay the path lookup, so cleanUserFiles resolves each connection's
		// own folder.
		cleanUserFiles("debug logs", workspaceManager::getDebugLogsDir);
		cleanUserFiles("email logs", workspaceManager::getEmailLogsDir);
		cleanUserFiles("login history", workspaceManager::getLoginHistoryDir);
		clearDirectory("Temp Files", workspaceManager.getCommonTempDir());
		clearDirectory("Diff Viewer Temp Files", new File(workspaceManager.getDiffViewerDir(), "files").getAbsolutePath());
		// Passes the extension gz with deleteDir false, so the listed files are removed one by one
		// and the folder itself stays.
		clearCacheDir("Log Files", workspaceManager.getCommonLogsDir(), "gz", false);
		clearCacheDir("Old Log Files", workspaceManager.getLogsDir(), null, true);
		clearCacheDir("Old Common Cache Folder", workspaceManager.getCacheDir(), null, true);
		Dtils.runQuietly(() -> {
			String commonFilesDir = workspaceManager.getCommonFilesDir();
			File commonFiles = new File(commonFilesDir);
			if (commonFiles.exists() && commonFiles.isDirectory()) {
				// Delete empty files older than a day
				FileUtils.listFiles(commonFiles, EmptyFileFilter.EMPTY, TrueFileFilter.TRUE).forEach(emptyFile -> {
					// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; an empty file last modified 25
					// hours ago is deleted, one modified 23 hours ago is kept.
					if (new Date().getTime() - emptyFile.lastModified() > 24 * 60 * 60 * 1000) {
						LOG.debug("Deleting file " + Dtils.getAbsolutePath(emptyFile) + " since it is empty and older than " + 1 + " days");
						emptyFile.delete();
					}
				});					
			}
		});
		// The deploy and retrieve subfolders of the common cache are removed whole, whatever they
		// contain.
		Dtils.runQuietly(() -> FileUtils.deleteDirectory(new File(workspaceManager.getCommonCacheDir() + "/deploy")));    
		Dtils.runQuietly(() -> FileUtils.deleteDirectory(new File(workspaceManager.getCommonCacheDir() + "/retrieve")));    
		return Status.OK_STATUS;
	}

	private void cleanUserFiles(String filesType, Function<SalesforceConnection, String> pathFunction) {
		// Each connection is cleaned in its own runQuietly call.
		ConnectionService.instance.getConnections().forEach(connection -> {
			Dtils.runQuietly(() -> clearDirectory(connection.getName() + ": " + filesType, pathFunction.apply(connection)));
		});
	}

	private void clearDirectory(String title, String cacheDir) {
		clearCacheDir(title, cacheDir, null, true);
	}

	/**
	 * An empty listing logs nothing and removes nothing. With deleteDir true the folder is emptied
	 * and then removed; otherwise each listed file goes through UiUtils.deleteFile.
	 */
	private void clearCacheDir(String message, String cacheDir, String ext, boolean deleteDir) {
		Dtils.runQuietly(() -> {
			List<File> files = Dtils.listFiles(new File(cacheDir), ext);
			if (files.size() > 0) {
				LOG.info("Clearing the " + message + " cache dir " + cacheDir + " containing " + files.size() + " files");
				if (!deleteDir) {
					files.forEach(file -> UiUtils.deleteFile(file));
				} else {
					Dtils.emptyDirQuietly(cacheDir);
					Dtils.deleteDir(cacheDir);
				}
			}
		});
	}

}
