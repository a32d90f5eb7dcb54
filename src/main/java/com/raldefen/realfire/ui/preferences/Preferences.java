/*
 * Gives static, app-wide access to settings kept in an Eclipse JFace preference store under dotted
 * string keys. The static initializer registers defaults for many keys the first time the class is
 * used, so a read of an unset key returns that default rather than the store's built-in empty
 * text, zero or false. Generic getters and setters for boolean, bounded int, string, JSON and CSV
 * lists wrap the store, and the typed accessors below go through them, adding fallbacks for blank
 * or unparsable values. Colors parsed from "r,g,b" text are cached in one shared map keyed by that
 * text.
 */
package com.raldefen.realfire.ui.preferences;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.RecordPreviewFieldsType;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryOptions;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.metadatacomponents.model.MetadataFilters;
import com.raldefen.realfire.internal.logging.AppLogger.ErrorLogger;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerObjectFilters;
import com.raldefen.realfire.internal.view.explorer.model.ExplorerSearchSettings;
import com.raldefen.realfire.ui.Activator;
import com.raldefen.realfire.ui.editor.apexeditor.model.DebugLogLevels;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.LabelStyleType;
import com.raldefen.realfire.ui.view.explorer.ExplorerView.StatsStyleType;

import java.io.File;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Preferences {
	private static final Logger logger = LoggerFactory.getLogger(Preferences.class);
	public static final String DIFF_EDITOR_TYPE = "diff.editor";
	public static final String DIFF_EDITOR_TYPE_DEFAULT = "default";
	public static final String EXIT_CONFIRMATION = "general.exitConfirmation";

	public static final String SOQL_FORMAT_DATES = "soql.formatDateDatetimes";
	public static final boolean SOQL_FORMAT_DATES_DEFAULT = true;

	public static final String TIMEZONE_ID = "datetime.timezoneId";

	public static final String DATETIME_FORMAT = "datetime.datetimeFormat";
	private static final String DATETIME_FORMAT_DEFAULT = "MMM d yyyy hh:mm:ss a z";

	public static final String DATE_FORMAT = "datetime.dateFormat";
	private static final String DATE_FORMAT_DEFAULT = "MMM d yyyy";

	public static final String SOQL_NULL_STRING = "soql.nullString";
	private static final String SOQL_NULL_STRING_DEFAULT = "<null>";

	public static final String DATALOADER_DEFAULT_EMAILS = "notification.defaultEmails";
	public static final String DATALOADER_DEFAULT_SLACK_URL = "notification.defaultSlackUrl";

	public static final String SOQL_NULL_COLOR = "soqlDatagrid.nullColor";
	private static final String SOQL_NULL_COLOR_DEFAULT = "229,229,229";
	public static final String SOQL_SHOW_FIELD_INFO = "soqlDatagrid.showFieldInfo";
	private static final boolean SOQL_SHOW_FIELD_INFO_DEFAULT = false;
	public static final String SOQL_SHOW_CHILD_RECORDS = "soqlDatagrid.showChildRecords";
	private static final boolean SOQL_SHOW_CHILD_RECORDS_DEFAULT = true;

	public static final String SOQL_GRID_FONT = "soql.gridFont";

	public static final String NETWORK_PROXY_DETECTION = "network.proxyDetection";
	public static final String NETWORK_PROXY_DETECTION_AUTO = "network.proxyDetectionAuto";
	public static final String NETWORK_PROXY_DETECTION_MANUAL = "network.proxyDetectionManual";
	public static final String NETWORK_PROXY_HOST = "network.proxyHost";
	public static final String NETWORK_PROXY_PORT = "network.proxyPort";
	public static final String NETWORK_PROXY_USERNAME = "network.proxyUsername";
	public static final String NETWORK_PROXY_PASSWORD = "network.proxyPassword";

	public static final String NETWORK_IGNORE_CERT_ERRORS = "network.ignoreCertErrors";
	public static final boolean NETWORK_IGNORE_CERT_ERRORS_DEFAULT = false;

	public static final String EXPLORER_OBJECT_FILTERS = "explorer.objectFilters";
	public static final String EXPLORER_METADATA_FILTERS = "explorer.metadataFilters";
	public static final String Explorer_SearchSettings = "explorer.searchSettings";
	public static final String Explorer_StatsStyle = "explorer.statsStyle";
	public static final String Explorer_LabelStyle = "explorer.labelStyle";
	public static final String SHIOW_STATS = "explorer.showStats";
	public static final String SHIOW_CONNECTION_COLOR = "explorer.showConnectionColor";
	public static final String SHIOW_LINK_EDITOR = "explorer.linkEditor";

	public static final String OBJECTEDITOR_SELECTED_TAB = "objectDetails.selectedTab";
	public static final String RecordPreviewFields = "recordPreview.fields";
	public static final String SearchDataFields = "searchData.fields";
	public static final String CONNECTION_TIMEOUT_SECS = "network.connectionTimeout";
	private static final int CONNECTION_TIMEOUT_SECS_DEFAULT = 60;

	public static final String DML_WRITE_BATCH_SIZE = "queryEditor.dmlWriteBatchSize";
	private static final int DML_WRITE_BATCH_SIZE_DEFAULT = 200;

	public static final String QUERY_EDITOR_QUERY_OPTIONS = "queryEditor.queryOptions";

	public static final String OBJECT_BROWSE_DATA_LIMIT = "objectDetails.previewDataRecordsLimit";
	private static final int OBJECT_BROWSE_DATA_LIMIT_DEFAULT = 500;

	public static final String OBJECT_DEFAULT_FIELD_GROUP = "objectDetails.defualtFieldGroupId";
	private static final String OBJECT_DEFAULT_FIELD_GROUP_DEFAULT = "all_fields";

	public static final String READ_TIMEOUT_SECS = "network.readTimeout";
	private static final int READ_TIMEOUT_SECS_DEFAULT = 999;
	
	public static final String RECENT_FILES_COUNT = "general.recentFilesCount";
	private static final int RECENT_FILES_COUNT_DEFAULT = 1000;
	
	public static final String FILTER_BG_COLOR = "general.treeFilterBgColor";
	private static final String FILTER_BG_COLOR_DEFAULT = "255,253,236";

	public static final String UPDATES_AUTO_DOWNLOAD_UPDATES = "updates.autoDownloadUpdates";
	public static final String UPDATES_MANUALLY_INSTALL_UPDATES = "updates.manuallyInstallUpdates";

	/**
	 * Shared by getPreferenceColor for every color key and keyed by the stored text, not by the
	 * key, so two keys holding the same "r,g,b" text get the same Color instance; entries are only
	 * ever added here.
	 */
	private static Map<String, Color> nullColors = new HashMap<>();
	
	public static final String META_NONPROD_THREADS = "metadata.nonProdThreads";
	private static final int META_NONPROD_THREADS_DEFAULT = 10;
	public static final String META_PROD_THREADS = "metadata.prodThreads";
	private static final int META_PROD_THREADS_DEFAULT = 5;
	
	public static final String DEBUG_LOG_STREAMING_INTERVAL = "debugLog.streamingRefreshInterval";
	private static final int DEBUG_LOG_STREAMING_INTERVAL_DEFAULT = 10000;
	
	public static final String TextEditorPath = "general.textEditorPath";
	public static final String DefaultFileOpenDir = "general.defaultFileOpenDir";
	public static final String DefaultFileSaveDir = "general.defaultFileSaveDir";
	public static final String LastFileDir = "general.lastFileDir";
	public static final String MessagePopupCloseDelaySecs = "general.messagePopup.closeDelaySecs";
	private static final int MessagePopupCloseDelaySecsDefault = 10;

	/**
	 * Every accessor calls this on each read or write instead of holding the store. When the
	 * plugin activator is not running, each call builds a new, empty PreferenceStore, so defaults
	 * and values written through one call are not seen by the next.
	 */
	public static IPreferenceStore getPreferenceStore() {
		if(Activator.getDefault() == null)
			return new PreferenceStore();
		return Activator.getDefault().getPreferenceStore();
	}

	static {
		// Runs once, on first use of the class, after the static fields above are set, so the
		// getters see these defaults. Keys with no default here, such as the proxy host, port and
		// credentials, the file directories and the explorer styles, read as whatever the store
		// gives for an unset key.
		IPreferenceStore store = getPreferenceStore();

		store.setDefault(EXIT_CONFIRMATION, true);
		store.setDefault(CONNECTION_TIMEOUT_SECS, CONNECTION_TIMEOUT_SECS_DEFAULT);
		store.setDefault(READ_TIMEOUT_SECS, READ_TIMEOUT_SECS_DEFAULT);
		store.setDefault(DML_WRITE_BATCH_SIZE, DML_WRITE_BATCH_SIZE_DEFAULT);
		store.setDefault(OBJECT_BROWSE_DATA_LIMIT, OBJECT_BROWSE_DATA_LIMIT_DEFAULT);
		store.setDefault(OBJECT_DEFAULT_FIELD_GROUP, OBJECT_DEFAULT_FIELD_GROUP_DEFAULT);
		// The default zone is the JVM's zone id at class-load time; getTimezoneId separately maps
		// the literal text "Default" to "Z".
		store.setDefault(TIMEZONE_ID, ZoneId.systemDefault().toString());
		store.setDefault(DATE_FORMAT, DATE_FORMAT_DEFAULT);
		store.setDefault(DATETIME_FORMAT, DATETIME_FORMAT_DEFAULT);
		store.setDefault(SOQL_FORMAT_DATES, SOQL_FORMAT_DATES_DEFAULT);
		store.setDefault(SOQL_SHOW_FIELD_INFO, SOQL_SHOW_FIELD_INFO_DEFAULT);
		store.setDefault(SOQL_SHOW_CHILD_RECORDS, SOQL_SHOW_CHILD_RECORDS_DEFAULT);
		store.setDefault(SOQL_NULL_STRING, SOQL_NULL_STRING_DEFAULT);
		store.setDefault(SOQL_NULL_COLOR, SOQL_NULL_COLOR_DEFAULT);
		store.setDefault(RECENT_FILES_COUNT, RECENT_FILES_COUNT_DEFAULT);
		// The default is the auto key's own text; isProxyAutoDetect treats any text other than the
		// manual key's text as automatic.
		store.setDefault(NETWORK_PROXY_DETECTION, NETWORK_PROXY_DETECTION_AUTO);
		store.setDefault(NETWORK_IGNORE_CERT_ERRORS, NETWORK_IGNORE_CERT_ERRORS_DEFAULT);
		store.setDefault(FILTER_BG_COLOR, FILTER_BG_COLOR_DEFAULT);
		
		store.setDefault("Console.limitConsoleOutput", false);
		store.setDefault(EXPLORER_OBJECT_FILTERS, "");
		store.setDefault(SHIOW_STATS, true);
		store.setDefault(SHIOW_CONNECTION_COLOR, true);
		
		store.setDefault(UPDATES_AUTO_DOWNLOAD_UPDATES, false);
		store.setDefault(UPDATES_MANUALLY_INSTALL_UPDATES, false);
		
		store.setDefault(DATALOADER_DEFAULT_EMAILS, "");
		store.setDefault(DATALOADER_DEFAULT_SLACK_URL, "");
		
		store.setDefault(META_NONPROD_THREADS, META_NONPROD_THREADS_DEFAULT);
		store.setDefault(META_PROD_THREADS, META_PROD_THREADS_DEFAULT);
		
		store.setDefault(DEBUG_LOG_STREAMING_INTERVAL, DEBUG_LOG_STREAMING_INTERVAL_DEFAULT);
		
		store.setDefault(MessagePopupCloseDelaySecs, MessagePopupCloseDelaySecsDefault);
		store.setDefault(DIFF_EDITOR_TYPE, DIFF_EDITOR_TYPE_DEFAULT);
	}

	/**
	 * A key with no value and no registered default reads as false from the store.
	 */
	public static boolean getBoolean(String prefName) {
		return getPreferenceStore().getBoolean(prefName);
	}

	public static boolean getBoolean(String prefName, boolean defaultVal) {
		// defaultVal is used only when the read itself fails; an unset key still yields the
		// registered default, which the static block sets for both keys read this way.
		return Dtils.tryOf(() -> getPreferenceStore().getBoolean(prefName)).orElse(defaultVal);
	}

	/**
	 * Reads the stored int and passes it, with min and max, to Dtils.getInt to keep it within
	 * range, e.g. 1 to 2000 for getPreviewDataLimit. On any exception the key is logged at warn
	 * level and defaultVal is returned as given, without the bounds applied.
	 */
	public static int getInt(String prefName, Integer defaultVal, Integer min, Integer max) {
		try {
			int val = getPreferenceStore().getInt(prefName);
			val = Dtils.getInt(Dtils.firstNotNull(val, defaultVal), min, max);
			return val;
		} catch (Exception e) {
			logger.warn("Exception while getting integer val for key " + prefName, e);
			return defaultVal;
		}
	}

	public static String getString(String prefName) {
		return getPreferenceStore().getString(prefName);
	}
	
	public static String getString(String prefName, String defaultVal) {
		// The stored text wins unless it is blank, in which case Dtils.firstNotBlank picks
		// defaultVal; getDiffEditor relies on this.
		return Dtils.firstNotBlank(getPreferenceStore().getString(prefName), defaultVal);
	}

	/**
	 * Both blank stored text and a parse failure end in a new instance of cls from
	 * Dtils.newInstance, so callers get an object rather than an exception on those paths.
	 */
	public static <T> T getJson(String prefName, Class<T> cls) {
		String str = getPreferenceStore().getString(prefName);
		if(Dtils.isBlank(str))
			return Dtils.newInstance(cls);

		return Dtils.tryOf(() -> JsonMapper.INSTANCE.toObject(str, cls)).orElse(Dtils.newInstance(cls)); 
	}

	public static void setString(String prefName, String val) {
		getPreferenceStore().setValue(prefName, val);
	}
	
	public static void setJson(String prefName, JsonSerializable val) {
		// A null value is handed straight to the store instead of being serialized.
		getPreferenceStore().setValue(prefName, val == null ? null : JsonMapper.INSTANCE.toJson(val));
	}
	
	public static <T> void setList(String prefName, List<T> items) {
		// Kept as one CSV string; getList splits it back with Dtils.fromCsv.
		getPreferenceStore().setValue(prefName, Dtils.toCsv(items));
	}
	
	public static void setObjectFilters(ExplorerObjectFilters filter) {
		// cleanup is called on the caller's own object, not a copy, before it is serialized with
		// toJsonUnchecked.
		filter.cleanup();
		setString(EXPLORER_OBJECT_FILTERS, JsonMapper.INSTANCE.toJsonUnchecked(filter));
	}
	
	public static ExplorerObjectFilters getExplorerObjectFilters() {
		// Any exception while reading or parsing the stored JSON yields a new
		// ExplorerObjectFilters; a result that parses without throwing is returned as is.
		try {
			String json = getString(EXPLORER_OBJECT_FILTERS);
			return JsonMapper.INSTANCE.toObject(json, ExplorerObjectFilters.class);
		} catch (Exception e) {
			return new ExplorerObjectFilters();
		}
	}
	
	/**
	 * Blank text gives a new, modifiable ArrayList; otherwise each CSV item is mapped by
	 * convFunction in order, and an exception from convFunction reaches the caller.
	 */
	public static <T> List<T> getList(String prefName, Function<String, T> convFunction){
		String str = getString(prefName);
		if(Dtils.isBlank(str))
			return new ArrayList<>();
		
		List<String> items = Dtils.fromCsv(str);
		return items.stream().map(convFunction).collect(Collectors.toList());
	}

	public static List<String> getList(String prefName){
		return getList(prefName, val -> val);
	}
	
	public static void setBoolean(String prefName, boolean val) {
		getPreferenceStore().setValue(prefName, val);
	}

	public static boolean getExitConfirmation() {
		return getBoolean(EXIT_CONFIRMATION);
	}

	public static void setExitConfirmation(boolean val) {
		setBoolean(EXIT_CONFIRMATION, val);
	}


	public static String getTimezoneId() {
		String tzId = getString(TIMEZONE_ID);
		// The text "Default", in any letter case, becomes "Z", and blank text also ends as "Z"
		// through firstNotBlank. Example: "default" gives "Z", while "Asia/Tokyo" passes through
		// unchanged.
		if ("Default".equalsIgnoreCase(tzId)) {
			tzId = "Z";
		}
		return Dtils.firstNotBlank(tzId, "Z");
	}

	public static ZoneId getZoneId() {
		// ZoneId.of throws DateTimeException for an id it cannot parse, and nothing here catches
		// it.
		return ZoneId.of(getTimezoneId());
	}

	public static boolean isFormatDates() {
		return getBoolean(SOQL_FORMAT_DATES);
	}

	public static void setAutoDownloadUpdates(boolean val) {
		setBoolean(UPDATES_AUTO_DOWNLOAD_UPDATES, val);
	}

	public static boolean isAutoDownloadUpdates() {
		return getBoolean(UPDATES_AUTO_DOWNLOAD_UPDATES);
	}
	
	public static boolean isManuallyInstallUpdates() {
		return getBoolean(UPDATES_MANUALLY_INSTALL_UPDATES);
	}

	public static String getDateFormat() {
		return getString(DATE_FORMAT);
	}
	
	public static String getDataloaderDefaultEmails() {
		return getString(DATALOADER_DEFAULT_EMAILS);
	}
	
	public static String getDataloaderDefaultSlackUrl() {
		return getString(DATALOADER_DEFAULT_SLACK_URL);
	}

	public static String getDatetimeFormat() {
		// The registered DATETIME_FORMAT_DEFAULT answers for an unset key, so this different
		// literal pattern applies only when the stored text is blank.
		return Dtils.firstNotBlank(getString(DATETIME_FORMAT), "EEE MMM d yyyy h:mm:ss a z");
	}

	public static String getSoqlNullString() {
		return getString(SOQL_NULL_STRING);
	}

	public static String getProxyHost() {
		return getString(NETWORK_PROXY_HOST);
	}

	public static String getProxyPort() {
		return getString(NETWORK_PROXY_PORT);
	}

	public static String getProxyUsername() {
		return getString(NETWORK_PROXY_USERNAME);
	}

	public static String getProxyPassword() {
		return getString(NETWORK_PROXY_PASSWORD);
	}
	
	/**
	 * A raw store read with no bounds and no fallback, unlike the getInt helper.
	 */
	public static int getRecentFilesCount() {
		return getPreferenceStore().getInt(RECENT_FILES_COUNT);
	}

	public static int getConnectionTimeoutSecs() {
		// The class default is returned only if the store throws; a stored value comes back with
		// no range check.
		try {
			return getPreferenceStore().getInt(CONNECTION_TIMEOUT_SECS);
		} catch (Exception e) {
			return CONNECTION_TIMEOUT_SECS_DEFAULT;
		}
	}

	public static int getQueryResultsWriteBatchSize() {
		try {
			return getPreferenceStore().getInt(DML_WRITE_BATCH_SIZE);
		} catch (Exception e) {
			// The same number as DML_WRITE_BATCH_SIZE_DEFAULT, written as a literal.
			return 200;
		}
	}

	public static boolean isIgnoreCertErrors() {
		try {
			return getBoolean(NETWORK_IGNORE_CERT_ERRORS);
		} catch (Exception e) {
			return false;
		}
	}

	public static int getReadTimeoutSecs() {
		try {
			return getPreferenceStore().getInt(READ_TIMEOUT_SECS);
		} catch (Exception e) {
			return READ_TIMEOUT_SECS_DEFAULT;
		}
	}

	public static int getPreviewDataLimit() {
		return getInt(OBJECT_BROWSE_DATA_LIMIT, OBJECT_BROWSE_DATA_LIMIT_DEFAULT, 1, 2000);
	}

	public static boolean isSoqlShowFieldInfo() {
		return getBoolean(SOQL_SHOW_FIELD_INFO, SOQL_SHOW_FIELD_INFO_DEFAULT);
	}

	public static boolean isSoqlShowChildRecords() {
		return getBoolean(SOQL_SHOW_CHILD_RECORDS, SOQL_SHOW_CHILD_RECORDS_DEFAULT);
	}

	public static void setSoqlShowChildRecords(boolean val) {
		setBoolean(SOQL_SHOW_CHILD_RECORDS, val);
	}

	public static Color getSoqlNullColor() {
		return getPreferenceColor(SOQL_NULL_COLOR);
	}
	
	public static Color getFilterBackgroundColor() {
		return getPreferenceColor(FILTER_BG_COLOR);
	}
	
	public static int getMetadataNonProdThreads() {
		// Production and non-production thread counts share the 1 to 10 bounds, with defaults 10
		// and 5 inside that range.
		return getInt(META_NONPROD_THREADS, META_NONPROD_THREADS_DEFAULT, 1, 10);
	}

	public static int getMetadataProdThreads() {
		return getInt(META_PROD_THREADS, META_PROD_THREADS_DEFAULT, 1, 10);
	}

	public static int getDebugLogStreamingRefreshInterval() {
		// The registered default 10000 lies inside the 2000 to 300000 bounds, so an in-range value
		// passes through unchanged.
		return getInt(DEBUG_LOG_STREAMING_INTERVAL, DEBUG_LOG_STREAMING_INTERVAL_DEFAULT, 2000, 300000);
	}
	
	private static Color getPreferenceColor(String colorKey){
		String colorText = getString(colorKey);
		if(colorText == null)
			return null;

		// colors are stored as "r,g,b" and cached per text value
		Color color = nullColors.get(colorText);
		if(color == null){
			// Text with fewer than three parts or a non-numeric part throws here; the error is
			// logged, null is returned and nothing is cached, so the next call parses the same
			// text again. Example: "" splits to one empty part and parseInt fails.
			try {
				String[] comps = colorText.split(",");
				// Example: "255,253,236" gives red 255, green 253, blue 236. Display.getCurrent is
				// the calling thread's display and is null off a UI thread, so a call from another
				// thread passes a null device.
				color = new Color(Display.getCurrent(), Integer.parseInt(comps[0]), Integer.parseInt(comps[1]), Integer.parseInt(comps[2]));
				nullColors.put(colorText, color);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		return color;
	}
	
	public static boolean isProxyAutoDetect() {
		// Only the manual key's text, ignoring case, turns detection off; empty or any other text
		// counts as automatic.
		return !NETWORK_PROXY_DETECTION_MANUAL.equalsIgnoreCase(getString(NETWORK_PROXY_DETECTION));
	}

	public static void openNetworkPreferencesPage(){
		// getActiveWorkbenchWindow returns null off the UI thread or when no window is active, and
		// it is dereferenced directly, so this must be called on the UI thread with a window open.
		Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// The dialog opens on the network page by its page id; the first null leaves every page in
		// the tree shown and the second passes no data to the page.
		final PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(shell, "com.raldefen.realfire.ui.preferences.NetworkPreferencePage", null, null);
		if(dialog != null) {
			dialog.open();
		}
	}

	public static String getObjectDefaultFieldGroupId() {
		// The registered default "all_fields" answers for an unset key; the catch covers a store
		// that throws while reading.
		try {
			return getString(OBJECT_DEFAULT_FIELD_GROUP);
		} catch (Exception e) {
			return OBJECT_DEFAULT_FIELD_GROUP_DEFAULT;
		}
	}
	
	/**
	 * Streaming and default debug log levels are kept as JSON under two literal keys, each read
	 * through getDebugLogLevels so both get the same completion step.
	 */
	public static DebugLogLevels getStreamingDebugLogLevels() {
		return getDebugLogLevels("apex.debugLogLevels.streaming");
	}
	
	public static void setStreamingDebugLogLevels(DebugLogLevels levels) {
		setJson("apex.debugLogLevels.streaming", levels);
	}

	public static DebugLogLevels getDefaultDebugLogLevels() {
		return getDebugLogLevels("apex.debugLogLevels.default");
	}
	
	public static void setDefaultDebugLogLevels(DebugLogLevels levels) {
		setJson("apex.debugLogLevels.default", levels);
	}
	
	private static DebugLogLevels getDebugLogLevels(String key){
		DebugLogLevels levels = Preferences.getJson(key, DebugLogLevels.class);
		// initMissing runs on every result, whether parsed from JSON or freshly created by
		// getJson.
		levels.initMissing();
		return levels;
	}
	
	public static String getTextEditor() {
		return getString(TextEditorPath);
	}

	public static MetadataFilters getExplorerMetadataFilters() {
		return Preferences.getJson(EXPLORER_METADATA_FILTERS, MetadataFilters.class);
	}

	public static void setExplorerMetadataFilters(MetadataFilters filters) {
		Preferences.setJson(EXPLORER_METADATA_FILTERS, filters);
	}
	
	public static void setLastFileDir(String dir) {
		setString(LastFileDir, dir);
	}

	public static String getFileOpenDir() {
		// Order: the configured open directory, then the last-used directory, then the user's home
		// directory; each stored path must exist on disk, and a stored file path resolves to its
		// parent.
		String dir = getValidatedDir(getString(DefaultFileOpenDir));
		if(dir != null)
			return dir;

		dir = getValidatedDir(getString(LastFileDir));
		if(dir != null)
			return dir;
		
		return System.getProperty("user.home");
 	}

	public static String getFileSaveDir() {
		// Same order as getFileOpenDir, but the configured save directory is tried first.
		String dir = getValidatedDir(getString(DefaultFileSaveDir));
		if(dir != null)
			return dir;

		dir = getValidatedDir(getString(LastFileDir));
		if(dir != null)
			return dir;
		
		return System.getProperty("user.home");
	}
	
	/**
	 * Returns null for blank or nonexistent paths. Example: an existing "/data/export.csv" file
	 * yields "/data", and an existing directory is returned as given. File.getParent gives null
	 * for a bare name with no parent part, which sends the callers on to their next choice.
	 */
	private static String getValidatedDir(String dir) {
		if(Dtils.isNotBlank(dir)) {
			File f = new File(dir);
			if(f.exists()) {
				if(f.isFile())
					return f.getParent();
				return dir;
			}
		}
		return null;
	}
	
	public static void setObjectDisplayStyle(LabelStyleType labelStyle) {
		// Written with toString, while getExplorerLabelStyle reads it back with valueOf, which
		// matches on the constant's name.
		setString(Explorer_LabelStyle, labelStyle.toString());
	}
	
	public static LabelStyleType getExplorerLabelStyle() {
		try {
			// Blank text and text that valueOf cannot match both give label_api.
			String str = getString(Explorer_LabelStyle);
			if(Dtils.isBlank(str)) {
				return LabelStyleType.label_api;
			}
			return LabelStyleType.valueOf(str);
		} catch (Exception e) {
			return LabelStyleType.label_api;
		}

	}
	
	public static void setExplorerStatsStyle(StatsStyleType statsStyleType) {
		setString(Explorer_StatsStyle, statsStyleType.toString());
	}
	
	public static StatsStyleType getExplorerStatsStyle() {
		try {
			String str = getString(Explorer_StatsStyle);
			if(Dtils.isBlank(str)) {
				return StatsStyleType.longform;
			}
			return StatsStyleType.valueOf(str);
		} catch (Throwable e) {
			return StatsStyleType.longform;
		}
	}
	
	public static void setExplorerSearchSettings(ExplorerSearchSettings settings) {
		setJson(Explorer_SearchSettings, settings);
	}

	public static ExplorerSearchSettings getExplorerSearchSettings() {
		return getJson(Explorer_SearchSettings, ExplorerSearchSettings.class);
	}
	
	public static void setSoqlQueryOptions(SoqlQueryOptions options) {
		setJson(QUERY_EDITOR_QUERY_OPTIONS, options);
	}

	public static SoqlQueryOptions getSoqlQueryOptions() {
		// When LicenseGuard reports isPackageXmlRestricted, the static SoqlQueryOptions.DEFAULT is
		// returned and the stored options are not read; setSoqlQueryOptions still writes them.
		if(LicenseGuard.instance.isPackageXmlRestricted()) {
			return SoqlQueryOptions.DEFAULT;
		}
		
		return getJson(QUERY_EDITOR_QUERY_OPTIONS, SoqlQueryOptions.class);
	}

	public static RecordPreviewFieldsType getRecordPreviewFieldsType() {
		// The setter writes name(), so valueOf matches exactly; an unset key reads as empty text,
		// valueOf throws, and preview_fields is returned.
		return Dtils.tryOf(() -> RecordPreviewFieldsType.valueOf(getString(RecordPreviewFields)))
		.orElse(RecordPreviewFieldsType.preview_fields);
	}

	public static void setRecordPreviewFieldsType(RecordPreviewFieldsType fieldsType) {
		setString(RecordPreviewFields, fieldsType.name());
	}

	public static RecordPreviewFieldsType getSearchDataFieldsType() {
		// Same parsing and fallback as getRecordPreviewFieldsType, under its own key.
		return Dtils.tryOf(() -> RecordPreviewFieldsType.valueOf(getString(SearchDataFields)))
				.orElse(RecordPreviewFieldsType.preview_fields);
	}

	public static void setSearchDataFieldsType(RecordPreviewFieldsType fieldsType) {
		setString(SearchDataFields, fieldsType.name());
	}

	public static long getMessagePopupCloseDelay() {
		// The int from getInt, bounded to 1 to 60 with 10 as the fallback, widens to long.
		return	getInt(MessagePopupCloseDelaySecs, MessagePopupCloseDelaySecsDefault, 1, 60);
	}

	public static String getDiffEditor() {
		// Blank text falls back to "default", and "default" in any letter case is reported as
		// "eclipse"; any other stored name is returned as it is. Example: an unset key reads the
		// registered "default", which then becomes "eclipse".
		String str = getString(DIFF_EDITOR_TYPE, DIFF_EDITOR_TYPE_DEFAULT);
		if(str.equalsIgnoreCase(DIFF_EDITOR_TYPE_DEFAULT)) {
			str = "eclipse";
		}
		return str;
	}
}
