/*
 * Mutable holder that RealfireUpdateJob fills and UpdateStarter reads: the version response, the
 * update and updater files, and whether to install manually. Setters return this so calls can be
 * chained.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.license.common.update.CheckVersionResponse;

import java.io.File;

public class UpdateInfo {
	/**
	 * When true, UpdateStarter only opens the update file's folder instead of running the updater.
	 */
	private boolean manual;
	private File updaterFile;
	private File updateFile;
	private CheckVersionResponse newVersion;

	public boolean getManual() {
		return manual;
	}
	public UpdateInfo setManual(boolean manual) {
		this.manual = manual;
		return this;
	}
	public File getUpdaterFile() {
		return updaterFile;
	}
	public UpdateInfo setUpdaterFile(File updaterFile) {
		this.updaterFile = updaterFile;
		return this;
	}
	public File getUpdateFile() {
		return updateFile;
	}
	public UpdateInfo setUpdateFile(File updateFile) {
		this.updateFile = updateFile;
		return this;
	}
	public CheckVersionResponse getNewVersion() {
		return newVersion;
	}
	public UpdateInfo setNewVersion(CheckVersionResponse newVersion) {
		this.newVersion = newVersion;
		return this;
	}
	
	@Override
	public String toString() {
		return "UpdateInfo [manual=" + manual + ", updaterFile=" + updaterFile + ", updateFile=" + updateFile
				+ ", newVersion=" + newVersion + "]";
	}
}
