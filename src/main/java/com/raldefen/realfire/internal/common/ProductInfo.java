/*
 * Static product version data computed when the class loads from the application version. A single
 * background job is created by startScheduler and later nudged by wakeScheduler.
 */
package com.raldefen.realfire.internal.common;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.dialogs.Version2;
import com.raldefen.realfire.internal.ui.UiUtils;

/**
 * Static information about the product version and release.
 */
public class ProductInfo {

	public final static String qualifier = null;
	private static String releaseDate = "2019-03-30";
	
	public final static Version2 version = new Version2(UiUtils.getAppVersion());
	public final static String versionNumber = version.toString();
	/**
	 * The qualifier is appended in parentheses only when it is not blank.
	 */
	public final static String versionString = version.toString() + ((Dtils.isBlank(qualifier)) ? "" : (" (" + qualifier + ")"));
	public final static String agentName = "Realfire/" + versionNumber;

	public final static Version2 baseVersion = new Version2("0.0.10");

	private static IntegrityCheckJob wakeupTask;

	/**
	 * Returns whether more than a year has passed since the release date.
	 */
	public static boolean isExpired() {
		// Returns true only when the day count UiUtils.daysUntil reports for the release date is
		// above 365; a count of exactly 365 is not expired.
		int daysUntil = UiUtils.daysUntil(TypeUtils.toDateTime(releaseDate));

		if (daysUntil > 365)
			return true;

		return false;
	}

	public static void startScheduler() {
		// The null guard means repeated calls create and schedule the job only once.
		if (wakeupTask == null) {
			wakeupTask = new IntegrityCheckJob();
			wakeupTask.schedule();
		}
	}

	public static void wakeScheduler() {
		// Before startScheduler has run, this does nothing.
		if (wakeupTask != null) {
			Dtils.runQuietly(() -> wakeupTask.wakeUp());
		}
	}
	
}
