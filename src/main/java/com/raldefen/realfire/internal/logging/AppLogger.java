/*
 * Writes errors to a local log, and queues usage and error analytics entries for batched upload
 * through the shared RestClient. Each public tracking method checks the settings, builds an entry
 * and passes it to trackEntry. trackEntry appends the entry while holding a lock on the pending
 * list. When a flush is due, it copies and clears the queue and sends the copy, either on the
 * single daemon executor thread or, for the session end entry, on the calling thread. sendEntries
 * wraps each batch in a request that describes the environment, machine, runtime, licence, user
 * agent and IP; the last three are cached in fields after their first read. ErrorLogger offers
 * static shortcuts onto the shared instance.
 */
package com.raldefen.realfire.internal.logging;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.network.RuntimeInfo;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.analytics.AnalyticsRequest;
import com.raldefen.license.common.analytics.AnalyticsRequestEntry;
import com.raldefen.license.common.analytics.AnalyticsType;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.realfire.internal.common.ProductInfo;
import com.raldefen.realfire.internal.license.SystemFingerprint;
import com.raldefen.realfire.internal.restclient.RealfireUrls;
import com.raldefen.realfire.internal.restclient.RestClient;
import com.raldefen.realfire.internal.settings.SettingsService;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class AppLogger {
	private final static Logger2 logger = new Logger2("com.raldefen.realfire.internal.logger.LoggerService");

	public final static AppLogger instance = new AppLogger();

	private RestClient client = RestClient.instance;
	private List<AnalyticsRequestEntry> pendingEntries = new ArrayList<>();
	/**
	 * Number of pending entries that triggers an upload; e.g. 99 queued plus one new entry gives
	 * 100 and a flush.
	 */
	private int batchSize = 100;
	private int flushIntervalMinutes = 60;
	private String userIp;
	/**
	 * While this is null, shouldFlush decides on the batch size alone.
	 */
	private ZonedDateTime lastFlushTime;
	/**
	 * One daemon thread, so background batches go out in submit order and do not keep the JVM
	 * alive.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(1, new ThreadFactoryBuilder()
			.setNameFormat("logger-service-%d").setDaemon(true).build());
	private String userAgent;
	private String licenseKey;

	public void trackBegin() {
		if (!SettingsService.INSTANCE.isUsageStatsEnabled()) {
			return;
		}

		Dtils.runQuietly(() -> {
			track(new AnalyticsRequestEntry().setType(AnalyticsType.begin));
		});
	}

	public void logError(String string, Throwable ex) {
		logErrorEvent(string, ex);
	}

	public void logErrorEvent(String message, Throwable throwable) {
		// The local log is written before the settings check, so turning error stats off stops
		// only the reporting.
		logger.error(message, throwable);

		Dtils.runQuietly(() -> {
			if (!SettingsService.INSTANCE.isErrorStatsEnabled()) {
				return;
			}

			if (shouldTrackError(throwable)) {
				track(new AnalyticsRequestEntry().setType(AnalyticsType.error).setErrorMessage(throwable.toString())
						.setErrorStacktrace(Throwables.getStackTraceAsString(throwable)));
			}
		});
	}

	private boolean shouldTrackError(Throwable throwable) {
		if (throwable instanceof BusinessException) {
			return false;
		}

		// The startup frame's text is removed first, so a throwable whose only product-package
		// frame is Application.start is not reported; e.g. a trace with that frame plus library
		// frames yields false.
		return Throwables.getStackTraceAsString(throwable).replace("com.raldefen.realfire.ui.Application.start", "")
				.contains("com.raldefen.realfire");
	}

	public void trackScreenClass(Class<?> cls) {
		trackScreen(cls.getSimpleName());
	}

	public void trackScreen(String screen) {
		if (!SettingsService.INSTANCE.isUsageStatsEnabled()) {
			return;
		}

		Dtils.runQuietly(() -> {
			track(new AnalyticsRequestEntry().setType(AnalyticsType.screen).setPage(screen));
		});
	}

	private void track(AnalyticsRequestEntry entry) {
		trackEntry(entry, false);
	}

	private void trackEntry(AnalyticsRequestEntry entry, boolean immediate) {
		synchronized (this.pendingEntries) {
			// The entry is added before the flush check, so the entry that triggers a flush is
			// part of the batch it sends.
			this.pendingEntries.add(entry);

			if (!immediate && !shouldFlush()) {
				return;
			}

			// The batch is copied and the queue cleared while the lock is held, so new entries
			// start a fresh batch and the background send works on its own list.
			List<AnalyticsRequestEntry> draftEntries = Lists.newArrayList(pendingEntries);
			pendingEntries.clear();

			if (immediate) {
				// Sent on the caller's thread while holding the lock; trackEnd uses this so the
				// end entry and the rest of the queue are posted before returning, rather than on
				// a daemon thread that may not finish.
				sendEntries(draftEntries);
			} else {
				// Submit all logs
				executor.submit(() -> {
					sendEntries(draftEntries);
				});
			}
		}
	}

	private boolean shouldFlush() {
		return this.pendingEntries.size() >= batchSize
				|| (lastFlushTime != null && lastFlushTime.isBefore(ZonedDateTime.now().plusMinutes(flushIntervalMinutes)));
	}

	private void sendEntries(List<AnalyticsRequestEntry> draftEntries) {
		Dtils.runQuietly(() -> {
			AnalyticsRequest request = new AnalyticsRequest();
			request.setEnvironment(SettingsService.INSTANCE.resolveEnvironment());
			request.setInstallaionId(SystemFingerprint.getMachineId());
			request.setLicenseKey(getLicenseKey());
			request.setJavaHome(RuntimeInfo.INSTANCE.getJavaHome());
			request.setJavaVendor(RuntimeInfo.INSTANCE.getJavaVendor());
			request.setJavaVersion(RuntimeInfo.INSTANCE.getJavaVersion());
			request.setOsType(RuntimeInfo.INSTANCE.getOsType());
			request.setOsArch(RuntimeInfo.INSTANCE.getOsArch());
			request.setOsVersion(RuntimeInfo.INSTANCE.getOsVersion());
			request.setProduct("Realfire");
			request.setProductVersion(ProductInfo.versionString);
			request.setUserAgent(getUserAgent());
			request.setUserIp(getUserIp());
			request.setLocale(RuntimeInfo.INSTANCE.getLocale());
			request.setEntries(draftEntries);

			// Posts the whole batch as one request to the stats-collect URL.
			client.postObjectAs(RealfireUrls.instance.statsCollectUrl(), request, null);
		});
	}

	private String getUserAgent() {
		// Built once and cached until refresh clears it.
		if (this.userAgent == null) {
			RuntimeInfo runtimeInfo = RuntimeInfo.INSTANCE;

			List<String> parts = new ArrayList<>();
			parts.add("Mozilla/5.0");

			if (runtimeInfo.isLinux()) {
				parts.add("(Linux");
			} else if (runtimeInfo.isMac()) {
				parts.add("(Macintosh; Intel");
			} else {
				parts.add("(Windows");
			}

			parts.add(System.getProperty("os.name"));
			parts.add(System.getProperty("os.version") + ")");
			parts.add("AppleWebKit/537.36 (KHTML, like Gecko) Edge/" + ProductInfo.versionString);

			// Parts are joined with single spaces, so the OS prefix and os.name can repeat, e.g.
			// "(Linux Linux 6.1)".
			this.userAgent = parts.stream().collect(Collectors.joining(" ")).trim();
		}

		return userAgent;
	}

	public String getLicenseKey() {
		if (this.licenseKey == null) {
			// When no licence is present the field stays null, and the next batch tries again.
			UserLicense userLicense = WorkspaceManager.instance.getLicense();
			if (userLicense != null) {
				this.licenseKey = userLicense.licenseKey;
			}
		}

		return licenseKey;
	}

	public void trackEnd() {
		if (!SettingsService.INSTANCE.isUsageStatsEnabled()) {
			return;
		}

		Dtils.runQuietly(() -> {
			trackEntry(new AnalyticsRequestEntry().setType(AnalyticsType.end), true);
		});
	}

	public void onStart() {
		trackBegin();
	}

	public String getUserIp() {
		try {
			// Trying to fetch user ip.
			if (this.userIp == null) {
				// Read once from the URL in the realfire.checkIpUrl system property, or from a
				// default. trim removes the surrounding whitespace of the plain-text reply. On
				// failure the exception is ignored and the field stays null, so the request
				// carries null and the next call tries again.
				this.userIp = this.client.getText(System.getProperty("realfire.checkIpUrl", "http://checkip.amazonaws.com/")).trim();
			}
		} catch (Exception e) {
		}
		return userIp;
	}

	/**
	 * Drops the cached user agent and licence key, so the next batch reads them again (after the
	 * dev settings or the licence changed).
	 */
	public void refresh() {
		this.userAgent = null;
		this.licenseKey = null;
	}

	/**
	 * Static entry points into the shared AppLogger for errors, screens and the session.
	 * Errors are always logged locally; whether they and the screens are also reported is decided
	 * by the settings, as in AppLogger.
	 */
	public static class ErrorLogger {

		private ErrorLogger() {
		}

		/**
		 * Starts the session (begin entry).
		 */
		public static void initialize() {
			instance.onStart();
		}

		/**
		 * Ends the session, sending what is still queued.
		 */
		public static void shutdown() {
			instance.trackEnd();
		}

		/**
		 * This and the next four methods all forward unchanged to logErrorEvent, which both logs
		 * and reports.
		 */
		public static void error(String message, Throwable throwable) {
			instance.logErrorEvent(message, throwable);
		}

		public static void logError(String message, Throwable throwable) {
			instance.logErrorEvent(message, throwable);
		}

		public static void log(String message, Throwable throwable) {
			instance.logErrorEvent(message, throwable);
		}

		public static void logWithException(String message, Throwable throwable) {
			instance.logErrorEvent(message, throwable);
		}

		public static void capture(String message, Throwable throwable) {
			instance.logErrorEvent(message, throwable);
		}

		public static void log(Throwable throwable) {
			// Uses the throwable's string form as the log message.
			instance.logErrorEvent(String.valueOf(throwable), throwable);
		}

		/**
		 * A screen (dialog, view or editor) identified by its title.
		 */
		public static void log(String screen) {
			instance.trackScreen(screen);
		}

		/**
		 * Tracked under the class's simple name, as are the three methods after it.
		 */
		public static void log(Class<?> screenClass) {
			instance.trackScreenClass(screenClass);
		}

		public static void register(Class<?> screenClass) {
			instance.trackScreenClass(screenClass);
		}

		public static void logViewOpened(Class<?> screenClass) {
			instance.trackScreenClass(screenClass);
		}

		public static void logFocus(Class<?> screenClass) {
			instance.trackScreenClass(screenClass);
		}
	}
}
