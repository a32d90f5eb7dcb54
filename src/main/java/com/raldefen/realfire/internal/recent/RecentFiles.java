/*
 * Keeps the application's recent files and folders as a single shared list, newest first, loaded
 * from and saved to the workspace. Each change goes through save, which writes the list and fires
 * RecentFiles_Updated so views can redraw. The list is capped twice: by the recent files count
 * preference and, when a license is loaded, by the license's data load lookup limit. Entries are
 * matched by normalized path only, so adding a path already present moves it to the front instead
 * of duplicating it.
 */
package com.raldefen.realfire.internal.recent;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.google.common.collect.Lists;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * App's recent files. Persists recent files in the workspace. Also fires
 * RealFire events as and when recent files are updated
 * 
 */
public class RecentFiles {
	public static RecentFiles instance = new RecentFiles();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private EventService eventBus = EventService.instance;

	private List<RecentFileItem> items = new ArrayList<>();

	private RecentFiles() {
		// Entries with a blank path are dropped; the folder flag is recomputed from disk and the
		// path normalized, so stored entries compare the same way as ones added later.
		items = UiUtils.nullToEmptyList(workspace.readRecentFiles()).stream()
			.filter(p -> StringUtils.isNotBlank(p.getFile()))
			.map(x -> x.setFolder(isDirectoryItem(x)).setFile(Dtils.normalizeFilePath(x.getFile())))
			.collect(Collectors.toList());
		trimToLimit();
	}

	/**
	 * Without a loaded license the list is left as is. A limit of zero empties it, which also
	 * keeps Lists.partition from being called with size zero, which it rejects. Otherwise the
	 * first partition holds the first dlLimit items: 12 items with a limit of 5 keep items 0 to 4.
	 */
	private void trimToLimit() {
		if (LicenseService.instance.loadLicense() == null) {
			return;

		}
		int dlLimit = LicenseGuard.instance.getMaxDataloadLookups();
		if (dlLimit == 0 || items.isEmpty()) {
			items.clear();
		} else {
			items = new ArrayList<>(Lists.partition(items, dlLimit).get(0));
		}
	}

	/**
	 * Any Throwable, such as a null path, counts as not a directory instead of failing the caller.
	 */
	private boolean isDirectoryItem(RecentFileItem x) {
		try {
			return new File(x.getFile()).isDirectory();
		} catch (Throwable e) {
			return false;
		}
	}

	/**
	 * A missing path prompts to remove it from history; an existing directory opens on the desktop
	 * and a file opens in an editor.
	 */
	public void open(String fileName) {
		if (StringUtils.isBlank(fileName)) {
			return;
		}

		File file = new File(fileName);
		if (!file.exists()) {
			String msg = "File " + fileName + " not found. Remove from history?";
			if (UiUtils.askQuestion("File not found", msg)) {
				remove(fileName);
			}

			return;
		}

		if (file.isDirectory()) {
			UiUtils.openPathInDesktop(fileName);
		} else {
			UiUtils.openFileInEditor2(fileName);
		}
	}

	public void clear() {
		items.clear();
		save();
	}

	public void remove(String fileName) {
		removeItem(fileName);
		save();
	}

	/**
	 * indexOf relies on RecentFileItem.equals, which compares only the path string, so the folder
	 * flag of the probe item does not matter.
	 */
	private void removeItem(String fileName) {
		RecentFileItem item = new RecentFileItem(fileName);

		int idx = items.indexOf(item);
		if (idx >= 0) {
			items.remove(idx);
		}
	}

	private void save() {
		workspace.saveRecentFiles(items);
		eventBus.fire(EventType.RecentFiles_Updated);
	}

	public void addUri(URI uri) {
		File file = UiUtils.toFile2(uri);
		addFile(file);
	}

	public void addFile(File file) {
		add(file.toString());

	}

	/**
	 * The path is normalized before removal so an older spelling of the same path is found and
	 * replaced by the new front entry.
	 */
	public void add(String fileName) {
		if (StringUtils.isBlank(fileName)) {
			return;
		}

		fileName = Dtils.normalizeFilePath(fileName);
		remove(fileName);
		RecentFileItem item = new RecentFileItem(fileName);
		item.setFolder(isDirectoryItem(item));

		items.add(0, item);
		// With a preference count of 10 and 11 entries after the insert, only the first 10 are
		// kept, dropping the oldest.
		if (items.size() > Preferences.getRecentFilesCount()) {
			items = new ArrayList<>(items.subList(0, Preferences.getRecentFilesCount()));
		}

		trimToLimit();
		save();
	}

	public List<String> getFiles() {
		return items.stream().map(x -> x.getFile()).collect(Collectors.toList());
	}

	/**
	 * Returns the internal list itself, so callers see later changes and should not modify it.
	 */
	public List<RecentFileItem> getItems() {
		return items;
	}

	public void addAll(List<String> files) {
		for (String fullFileName : files) {
			add(fullFileName);
		}
	}

	public void cleanup() {
		String title = "Cleanup Recent files?";
		String message = "Each of recent files will be checked if it exist. Files which are not found will be removed from the recent files list.\n\nDo you wish to go ahead and cleanup Recent files?";

		if (!UiUtils.askQuestion(title, message)) {
			return;
		}

		// Removal uses removeItem so the list is written and the event fired once, after the loop.
		for (RecentFileItem item : Dtils.listOf(getItems())) {
			if (StringUtils.isBlank(item.getFile()) || !new File(item.getFile()).exists()) {
				removeItem(item.getFile());
			}
		}

		save();
	}

	/**
	 * Returns at most the first 100 entries; nullToEmptyList turns a missing first batch, as for
	 * an empty list, into an empty list.
	 */
	public List<RecentFileItem> getFirstBatch() {
		return UiUtils.nullToEmptyList((List<RecentFileItem>) Dtils.firstOrNull(Lists.partition(getItems(), 100)));
	}

}
