/*
 * Finds, versions and deletes the dataloader jars in the cache folder, and every method rescans
 * that folder, so nothing is remembered between calls. Jars are ranked by the first x.y.z number
 * in their file name, and a jar without one ranks as 0.0.0.
 */
package com.raldefen.realfire.internal.dialogs;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * The dataloader jar downloaded by DataloaderUpdater into the dataloader cache folder, named after
 * its version (for example dataloader-2.1.0.jar). A dataloader path in the dev settings takes its
 * place.
 */
public class DataloaderJars {
	/**
	 * Returned when no jar exists, or when the jar's name holds no x.y.z version.
	 */
	private static final String NO_VERSION = "0.0.0";
	/**
	 * Takes the first three dot-separated numbers anywhere in the file name, so
	 * dataloader-2.1.0.jar yields 2.1.0, while dataloader-2.1.jar has no match.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+\\.\\d+\\.\\d+)");

	private DataloaderJars() {
	}

	/**
	 * Where the dataloader jar is, or would be: the dev settings path, else the newest jar in the
	 * cache, else the default name in the cache (which then does not exist).
	 */
	public static String getDataloaderJarPath() {
		String devPath = SettingsService.INSTANCE.getDataloaderPath();
		if (Dtils.isNotBlank(devPath)) {
			return devPath;
		}
		return findLatestJar().map(File::getAbsolutePath)
				.orElse(WorkspaceManager.instance.getDataloaderCacheDir() + "/dataloader.jar");
	}

	/**
	 * The version in the name of the jar in use, or 0.0.0 when there is none.
	 */
	public static String getCurrentVersion() {
		File jar = new File(getDataloaderJarPath());
		// The fallback path in the cache never exists when this is reached, and a dev settings
		// path may not exist either; both cases give 0.0.0.
		if (!jar.isFile()) {
			return NO_VERSION;
		}
		String version = versionOf(jar);
		return version == null ? NO_VERSION : version;
	}

	/**
	 * Removes the downloaded jars from the cache folder; a dev settings path is left alone.
	 */
	public static void deleteDataloaderJars() {
		// Only the files returned by listJars are removed. deleteQuietly swallows failures, so a
		// jar that cannot be deleted stays in place without an error.
		for (File jar : listJars()) {
			FileUtils.deleteQuietly(jar);
		}
	}

	private static Optional<File> findLatestJar() {
		// Empty when the folder holds no jars, which makes getDataloaderJarPath fall back to the
		// default name.
		return Arrays.stream(listJars()).max((a, b) -> versionKey(a).compareVersions(versionKey(b)));
	}

	private static File[] listJars() {
		// Keeps plain files whose name ends in .jar in any case, so X.JAR counts and folders are
		// skipped.
		File[] jars = new File(WorkspaceManager.instance.getDataloaderCacheDir())
				.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".jar"));
		// listFiles gives null when the folder is missing or cannot be read. An empty array lets
		// callers loop and stream without a null check.
		return jars == null ? new File[0] : jars;
	}

	private static Version2 versionKey(File jar) {
		String version = versionOf(jar);
		return new Version2(version == null ? NO_VERSION : version);
	}

	private static String versionOf(File jar) {
		Matcher m = VERSION_PATTERN.matcher(jar.getName());
		return m.find() ? m.group(1) : null;
	}
}
