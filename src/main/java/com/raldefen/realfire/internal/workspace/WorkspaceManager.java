/*
 * Maps every file and folder the application keeps under the workspace root and reads and writes
 * the JSON files stored there. Callers reach the single instance through the static field and pass
 * either workspace-relative or absolute paths; resolveWorkspacePath puts relative ones under the
 * root before any read, write, listing or delete. The path getters build a fixed tree: shared data
 * under "rfcommon" (settings, cache, temp, files), and one folder per connection name holding that
 * connection's cache. Several getters create their folder as a side effect, so calling them also
 * prepares the disk. The read methods differ in how they handle failure: return null, return a
 * fresh object and delete the file, or return an empty list.
 */
package com.raldefen.realfire.internal.workspace;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.generator.RandomGenerator;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.license.common.license.UserLicense;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.logging.AppLogger.ErrorLogger;
import com.raldefen.realfire.internal.logging.Logger2;
import com.raldefen.realfire.internal.recent.model.RecentFileItem;
import com.raldefen.realfire.internal.restclient.CryptoHelper;
import com.raldefen.realfire.internal.testdatagenerator.model.TestDataProfile;
import com.raldefen.realfire.internal.view.executionhistory.model.ExecutionHistoryItem;
import com.raldefen.realfire.internal.workspace.model.LicenseFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.lang3.StringUtils;

public class WorkspaceManager {
    private static final Logger2 logger = new Logger2("com.raldefen.internal.workspace.WorkspaceManager");

    /**
     * The one shared instance; the private constructor stops any other from being made, so the
     * per-connection getters that call instance and those that call this reach the same object.
     */
    public static WorkspaceManager instance = new WorkspaceManager();

    private WorkspaceManager() {
    }

    /**
     * Static and in memory only, so it restarts at 0 on each run; createUniqueFile skips names
     * already on disk instead of relying on the counter alone.
     */
    private static AtomicInteger fileCounter = new AtomicInteger(); 

    private JsonMapper jsonMapper = JsonMapper.INSTANCE;
    private CryptoHelper licenseCipher = CryptoHelper.INSTANCE;

    public WorkspaceManager writeJson(File file, Object obj) {
        return writeJson(file.getAbsolutePath(), obj);
    }

    public WorkspaceManager writeJson(String filePath, Object obj) {
        // A null object is passed on as null content rather than being turned into the JSON text
        // "null".
        String fileContent = obj == null ? null : jsonMapper.toJsonUnchecked(obj);
        Dtils.writeFile(resolveWorkspacePath(filePath), fileContent);
        return this;
    }
    
    // Relative paths are resolved against the workspace root
    private String resolveWorkspacePath(String filePath) {
        // The check is a plain string prefix test on the normalized path. For example, with root
        // "/ws", "rfcommon/settings/x.json" becomes "/ws/rfcommon/settings/x.json", and
        // "/ws/a.json" is left as it is.
        String wFilePath = Dtils.normalizeFilePath(filePath);
        if (!wFilePath.startsWith(UiUtils.getWorkspacePath())) {
            wFilePath = UiUtils.getWorkspacePath() + "/" + wFilePath;
        }
        return wFilePath;
    }
    
    /**
     * Returns null in three cases: the file is missing, the file is empty, or the JSON cannot be
     * parsed. A parse failure is logged to both loggers, and the file stays on disk.
     */
    public <T> T readJsonIfExists(String file, Class<T> clazz) {
        String wFilePath = resolveWorkspacePath(file); 
        File aFile = new File(wFilePath);
        if (!aFile.exists()) { return null; }
        String data = Dtils.readFile(wFilePath);
        if (StringUtils.isEmpty(data)) return null;
        try {
            return jsonMapper.toObject(data, clazz);
        } catch (Throwable e) {
            logger.error("Error while reading file " + wFilePath + ". " + e.toString());
            ErrorLogger.error("Exception while reading file " + wFilePath , e);
        }
        return null;
    }


    public <T> T readJsonOrNew(File file, Class<T> clazz) {
        return readJsonOrFallback(file.getAbsolutePath(), clazz, true);
    }

    public <T> T readJsonOrNew(String filePath, Class<T> clazz) {
        return readJsonOrFallback(filePath, clazz, true);
    }

    /**
     * Any failure while reading or parsing deletes the file, so the next save starts from a clean
     * state. When the flag is true, an empty or failed read yields a fresh instance from
     * Dtils.newInstance; when it is false, it yields null. A missing file counts as empty only if
     * Dtils.readFile returns empty data for it.
     */
    public <T> T readJsonOrFallback(String filePath, Class<T> clazz, boolean createNewIfExceptionOccurs) {
        String wFilePath = resolveWorkspacePath(filePath);
        try {
            String data = Dtils.readFile(wFilePath);
            if (!StringUtils.isEmpty(data)) { return jsonMapper.toObject(data, clazz); }
        } catch (Throwable e) {
            Dtils.deleteFileQuietly(wFilePath);
            logger.info("Exception while reading the json file " + wFilePath + " but ignoring it", e);
        }
        return createNewIfExceptionOccurs ? Dtils.newInstance(clazz) : null;
    }
    
    /**
     * Catches Exception rather than Throwable and keeps the file. Both empty content and a failure
     * yield a new, mutable empty list, never null, so callers can add items to the result and save
     * it back.
     */
    public <T> List<T> readJsonList(String filePath, Class<T> clazz) {
        String wFilePath = resolveWorkspacePath(filePath);
        try {
            String data = Dtils.readFile(wFilePath);
            if (!StringUtils.isEmpty(data)) { return jsonMapper.toList(data, clazz); }
        } catch (Exception e) {
            UiUtils.logError(e);
            ErrorLogger.log("Exception while reading the file from workspace " + wFilePath + " type " + clazz.getCanonicalName(), e);
        }
        return new ArrayList<>();
    }
    
    public String getCommonLogsDir() {
        return getCommonDir() + "/logs";
    }

    /**
     * Unlike getCommonLogsDir, which sits under rfcommon, this is a logs folder directly under the
     * workspace root, and it is not created here.
     */
    public String getLogsDir() {
        return UiUtils.getWorkspacePath() + "/logs";
    }
    
    public String getCacheDir() {
        return UiUtils.getWorkspacePath() + "/cache";
    }

    public String getCommonFilesDir() {
        return ensureDir(getCommonDir() + "/files");
    }
    
    /**
     * The result of mkdirs is ignored, so a folder that already exists, or one that cannot be
     * made, still returns the path.
     */
    private String ensureDir(String path) {
        new File(path).mkdirs();
        return path;
    }
    
    /**
     * The connection's configured name becomes a top-level folder, so two connections with the
     * same name share one folder and one cache.
     */
    public String getConnectionDir(SalesforceConnection zConn) {
        return getNamedDir(zConn.getConfig().getName());
    }

    public String getWorkspaceRoot() {
        return UiUtils.getWorkspacePath();
    }
    
    public String getDataloadsDir() {
        return getCommonDir() + "/dataloads";
    }

    public String getDmlDataloadsDir() {
        return getCommonDir() + "/dmldataloads";
    }

    /**
     * Creates the folder on every call. Only this level is made; subfolders such as cache are left
     * to whoever writes into them.
     */
    public String getNamedDir(String name) {
        String namedDir = getWorkspaceRoot() + "/" + name;
        new File(namedDir).mkdirs();
        return namedDir;
    }

    public void deleteConnectionCache(SalesforceConnection conn) {
        FileUtils.deleteQuietly(new File(getConnectionCacheDir(conn)));
    }

    /**
     * readLicenseKey returns the decrypted text, which must be the JSON form of UserLicense. Blank
     * text, or text that cannot be parsed, gives null; a parse error is only logged.
     */
    public UserLicense getLicense() {
        String licenseStringStr = readLicenseKey();
        if (StringUtils.isBlank(licenseStringStr)) {
            return null;
        }

        try {
            UserLicense license = jsonMapper.toObject(licenseStringStr, UserLicense.class);
            return license;
        } catch (Exception e) {
            UiUtils.logError(e);
        }

        return null;
    }

    /**
     * Reads license.json from the settings folder and passes its license field to the cipher's
     * decrypt. A missing file, a blank field or a decrypt failure all give null.
     */
    public String readLicenseKey() {
        LicenseFile licenseFile = readJsonIfExists(getLicenseFilePath(), LicenseFile.class);
        if (licenseFile == null || StringUtils.isBlank(licenseFile.getLicense())) {
            return null;
        }
        
        try {
            String licenseKey = licenseCipher.decrypt(licenseFile.getLicense());
            return licenseKey;
        } catch (Exception e) {
            UiUtils.logError(e);
        }
        return null;
    }

    public String getLicenseFilePath() {
        return getSettingsDir() + "/license.json";
    }

    /**
     * The string is stored exactly as given, with no encryption here. readLicenseKey decrypts this
     * field, so a stored value reads back only if the cipher can decrypt it.
     */
    public void saveLicense(String licenseKey) {
        writeJson(getLicenseFilePath(), 
            new LicenseFile().setLicense(licenseKey));
    }
    /**
     * Uses the mapper's own file reader on the per-connection path. That path does not go through
     * resolveWorkspacePath, but it is already absolute because it starts from the workspace root.
     */
    public Optional<SobjectsList> readSobjectsList(SalesforceConnection salesforceConnection) {
        return jsonMapper.readFile(getSobjectsListFile(salesforceConnection), SobjectsList.class);
    }
    
    
    
    public WorkspaceManager saveSobjectsList(SalesforceConnection salesforceConnection, SobjectsList sObjectsList) {
        jsonMapper.writeFile(getSobjectsListFile(salesforceConnection), sObjectsList);
        return this;
    }

    public Optional<SobjectDetails> readSobjectDetails(SalesforceConnection salesforceConnection, String sobjectName) {
        String sobjectDetailsFilePath = getSobjectDetailsFile(salesforceConnection, sobjectName);
        try {
            return jsonMapper.readFile(sobjectDetailsFilePath, SobjectDetails.class);
        } catch (Exception e) {
            // Unreadable cache file: delete it so the details get fetched again
            logger.info("Exception while reading sobject details from cache file [" + sobjectDetailsFilePath + "] so ignoring the error and going to refetch one more time.", e);
            Dtils.deleteFileQuietly(sobjectDetailsFilePath);
            return Optional.empty();
        }
    }
    
    /**
     * Checks only that the file exists; a corrupt file still returns true here, and
     * readSobjectDetails later deletes it and returns empty.
     */
    public boolean hasSobjectDetails(SalesforceConnection salesforceConnection, String sobjectName) {
        return new File(getSobjectDetailsFile(salesforceConnection, sobjectName)).exists();
        
    }
    

    public WorkspaceManager saveSobjectDetails(SalesforceConnection salesforceConnection, SobjectDetails soDetails) {
        jsonMapper.writeFile(getSobjectDetailsFile(salesforceConnection, soDetails.getName()), soDetails);
        return this;
    }

    public String getConnectionCacheDir(SalesforceConnection salesforceConnection) {
        return instance.getConnectionDir(salesforceConnection) + "/cache";
    }

    public String getSobjectsDetailsDir(SalesforceConnection salesforceConnection) {
        return instance.getConnectionDir(salesforceConnection) + "/cache/sobjects-details";
    }

    public String getSobjectsListDir(SalesforceConnection salesforceConnection) {
        return instance.getConnectionDir(salesforceConnection) + "/cache/sobjects-list";
    }

    private String getSobjectsListFile(SalesforceConnection sfConn) {
        return getSobjectsListDir(sfConn) + "/sobjects-list.json";
    }

    /**
     * The object name is lower-cased, so "Account" and "ACCOUNT" both map to
     * ".../cache/sobjects-details/account.json", and saving one overwrites the other.
     */
    public String getSobjectDetailsFile(SalesforceConnection sfConn, String sobjectname) {
        return getSobjectsDetailsDir(sfConn) + "/" + sobjectname.toLowerCase() + ".json";
    }

    /**
     * Like the other cache subfolders, this lives under the connection's cache folder, so
     * deleteConnectionCache and clearConnectionCaches remove it too.
     */
    public String getDebugLogsDir(SalesforceConnection sfConn) {
        return getConnectionCacheDir(sfConn) + "/debug-logs";
    }

    /**
     * Sits beside the cache folder rather than inside it, so clearing the cache keeps the metadata
     * list.
     */
    public String getMetadataListDir(SalesforceConnection sfConn) {
        return getConnectionDir(sfConn) + "/metadata-list";
    }

    public String getEmailLogsDir(SalesforceConnection sfConn) {
        return getConnectionCacheDir(sfConn) + "/email-logs";
    }
    
    public String getLoginHistoryDir(SalesforceConnection sfConn) {
        return getConnectionCacheDir(sfConn) + "/login-history";
    }

    public List<ExecutionHistoryItem> readExecutionHistory() {
        return readJsonList(getExecutionHistoryFile(), ExecutionHistoryItem.class);
    }

    public WorkspaceManager saveExecutionHistory(List<ExecutionHistoryItem> excHistList) {
        return writeJson(getExecutionHistoryFile(), excHistList);
    }
    
    public WorkspaceManager saveRecentFiles(List<RecentFileItem> recentFileItems) {
        return writeJson(getRecentFilesFile(), recentFileItems);
    }
    
    public List<RecentFileItem> readRecentFiles() {
        return readJsonList(getRecentFilesFile(), RecentFileItem.class);
    }

    public String getRecentFilesFile() {
        return getSettingsDir() + "/recent_files.json";
    }

    public String getExecutionHistoryFile() {
        return getSettingsDir() + "/execution_history.json";
    }

    /**
     * Tries names built from media, the next counter value and suffix until one does not exist.
     * For example, with media "img", suffix "_a", extension "png" and a counter at 0, the first
     * try is "rfcommon/files/img1_a.png"; if that exists, "img2_a.png" follows. The loop stops at
     * the first free name even if creating or writing the file fails, so the returned path may not
     * exist on disk.
     */
    public String createUniqueFile(String media, String suffix, String fileExtWithoutDot, String data) {
        
        String newFilePath = null;
        
        while(true) {
            newFilePath = instance.getCommonFilesDir() + "/" + Dtils.emptyIfNull(media) + fileCounter.incrementAndGet() + Dtils.emptyIfNull(suffix) + "." + fileExtWithoutDot;
            File newFile = new File(newFilePath);
            if (!newFile.exists()) {
                try {
                    newFile.getParentFile().mkdirs();
                    newFile.createNewFile();
                    // Blank data leaves the new file empty instead of writing to it.
                    if (Dtils.isNotBlank(data)) {
                        FileUtils.writeStringToFile(newFile, data, StandardCharsets.UTF_8);
                    }
                } catch (IOException e) {
                    UiUtils.logError(e);
                }
                break;
            }
        }
        
        return newFilePath;
    }

    /**
     * The wildcard applies to file names, and the TrueFileFilter argument makes the search go down
     * through every subfolder. Results are normalized absolute paths, and a missing start folder
     * gives an empty list.
     */
    public List<String> listMatchingFiles(String dirLocation, String filePattern) {
        String wFilePath = resolveWorkspacePath(dirLocation);
        File startFile = new File(wFilePath);
        List<String> files = new ArrayList<>();
        if (startFile.exists()) {
            files = (List<String>) FileUtils.listFiles(startFile, new WildcardFileFilter(filePattern), TrueFileFilter.INSTANCE)
                    .stream().map(f -> Dtils.getAbsolutePath((File)f)).collect(Collectors.toList());
        }
        return files.stream().map(f -> Dtils.normalizeFilePath(f)).collect(Collectors.toList());
    }

    /**
     * FileUtils.deleteQuietly also removes folders with their contents and returns false instead
     * of throwing.
     */
    public boolean deleteFile(String filePath) {
        String wFilePath = resolveWorkspacePath(filePath); 
        boolean deleted = FileUtils.deleteQuietly(new File(wFilePath));
        logger.info("Deleted file " + wFilePath + " with response=" + deleted);
        return deleted;
    }

    /**
     * replaceAll treats replaceThis as a regular expression and withThis as a replacement pattern,
     * so "$" and "\" in either one have special meaning. For example, replacing "a.c" also matches
     * "abc". The whole file is read into memory and written back as UTF-8, and any failure is
     * wrapped in SystemException.
     */
    public void replaceInFile(String filePath, String replaceThis, String withThis) {
        try {
            File aFile = new File(resolveWorkspacePath(filePath));
            String data = FileUtils.readFileToString(aFile, StandardCharsets.UTF_8);
            data = data.replaceAll(replaceThis, withThis);
            FileUtils.writeStringToFile(aFile, data, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SystemException("Error while replacing contents of file " + filePath + " from [" + replaceThis + "] to [" + withThis + "]. Error [" + e.getMessage() + "]", e);
        }
    }

    /**
     * Nearly every common path goes through this getter, so each call also runs mkdirs on the
     * rfcommon folder.
     */
    public String getCommonDir() {
        return ensureDir(UiUtils.getWorkspacePath() + "/" + "rfcommon");
    }

    public String getCommonCacheDir() {
        return ensureDir(getCommonDir() + "/cache");
    }

    public String getCommonTempDir() {
        return ensureDir(getCommonDir() + "/" + "temp");
    }
    
    public String getDataloaderCacheDir() {
        return ensureDir(getCommonCacheDir() + "/dataloader");
    }

    /**
     * Unlike deleteFile, this uses File.delete, which does not remove a non-empty folder. Any
     * exception goes to Dtils.runQuietly instead of reaching the caller.
     */
    public void deleteFileSilently(String file) {
        Dtils.runQuietly(() -> { 
            String wFilePath = resolveWorkspacePath(file);
            new File(wFilePath).delete(); 
        });
    }

    public String getTextHistoryFile() {
        return getSettingsDir() + "/text_history.json";
    }

    public void clearCommonCache() {
        String cacheDirPath = getCommonCacheDir();
        logger.info("Clearing common cache " + cacheDirPath);
        Dtils.deleteDirQuietly(cacheDirPath);
    }
    
    /**
     * Deletes a folder named "cache" in each folder that listDirs returns for the workspace root.
     * That matches the per-connection layout root/name/cache, and it also clears rfcommon's cache
     * if listDirs returns rfcommon.
     */
    public void clearConnectionCaches() {
        Dtils.listDirs(getWorkspaceRoot(), false).forEach(
                (File f) -> { 
                    File ccd = new File(f, "cache");
                    logger.info("Clearing connection cache " + ccd.getAbsolutePath()); 
                    Dtils.deleteDirQuietly(ccd); 
                });
    }

    /**
     * The name is prefix, or "tmp" when the prefix is blank, then "-" and a random long, for
     * example "export-12345". Because mkdirs returns false if the folder already exists, a name
     * collision ends in BusinessException instead of reusing the folder.
     */
    public File createTempDir(String prefix) {
        File newDir = new File(getCommonTempDir(), Dtils.firstNotBlank(prefix, "tmp") + "-" + RandomGenerator.INSTANCE.randomLong());
        if (!newDir.mkdirs()) {
            throw new BusinessException("Could not create temp dir " + newDir);
        }
        return newDir;
    }

    public File createTempFile(String prefix, String suffix) {
        // Only the name is chosen and the parent folder made; the file itself is not created. The
        // name joins the prefix (or "tmp"), the random number with a leading "-", and the suffix
        // as given, so the suffix must include its own dot.
        File newFile = new File(getCommonTempDir(), Dtils.firstNotBlank(prefix, "tmp") + Dtils.ensurePrefix(RandomGenerator.INSTANCE.randomLong() + "", "-") + suffix);
        File file2Parent = newFile.getParentFile();
        if (!file2Parent.exists()) {
            if (!file2Parent.mkdirs()) {
                throw new BusinessException("Could not create temp dir " + file2Parent);
            }
        }
        // Deletion on exit happens only if the caller has created the file by the time the JVM
        // stops normally.
        newFile.deleteOnExit();
        return newFile;
    }

    /**
     * This and the two log getters below return paths relative to the workspace root, not full
     * paths.
     */
    public String getIdeLogPath() {
        return "/.metadata/.log"; 
    }

    public String getRealfireLogPath() {
        return "/rfcommon/logs/realfire.log"; 
    }
    public String getRfCommonLogsPath() {
        return "/rfcommon/logs"; 
    }

    /**
     * Unlike getCommonFilesDir, this getter does not create the settings folder.
     */
    public String getSettingsDir() {
        return getCommonDir() + "/settings"; 
    }

    public String getActionsEnablementSettingsFile() {
        return getSettingsDir() + "/actions_enablement_settings.json"; 
    }

    public String getSettingsFile() {
        return getSettingsDir() + "/settings.json"; 
    }
    
    public String getAppSettingsFile() {
        return getSettingsDir() + "/app_settings.json"; 
    }
    

    public String getDevSettingsFile() {
        return getSettingsDir() + "/dev_settings.json"; 
    }

    public String getSecuritySettingsFile() {
        return getSettingsDir() + "/security_settings.json"; 
    }
    
    public String getDatatableSettingsFile() {
        return getSettingsDir() + "/datatable_settings.json"; 
    }
    
    public String getDatatableGridSettingsFile() {
        return getSettingsDir() + "/datatablegrid_settings.json"; 
    }

    public String getDmlExecutionsFile() {
        return getSettingsDir() + "/dml_executions.json"; 
    }

    public String getDmlExecutionsCountersFile() {
        return getSettingsDir() + "/dml_executions_counters.json";
    }
    
    public String getFormulaPlaygroundSettingsFile() {
        return getSettingsDir() + "/formula_playground_settings.json"; 
    }

    public String getRecentObjectsFile() {
        return getSettingsDir() + "/recent_objects.json";
    }

    public String getRecentMetadataFile() {
        return getSettingsDir() + "/recent_metadata.json";
    }
    
    public String getSyncSettingsFile() {
        return getSettingsDir() + "/sync_settings.json";
    }

    public String getConnectionStatsFile(SalesforceConnection salesforceConnection) {
        return getConnectionDir(salesforceConnection) + "/connection-stats.json";
    }

    public String getConnectionFile(SalesforceConnection salesforceConnection) {
        return getConnectionDir(salesforceConnection) + "/" + "connection.json";
    }
    
    public String getFavoritesFile() {
        return getSettingsDir() + "/favorites.json"; 
    }
    
    public String getProsetGroupsFile() {
        return getSettingsDir() + "/proset_groups.json"; 
    }
    
    
    public String getTestDataProfilesDir() {
        return getCommonDir() + "/testdata-profiles";
    }
    
    /**
     * Each profile gets its own file named by its id; for example, id 7 gives
     * "testdata-profile-7.json".
     */
    public String getTestDataProfileFile(TestDataProfile tdp) {
        return getTestDataProfilesDir() + "/testdata-profile-" + tdp.getId() + ".json";
    }
    
    public String getSavedScriptsFile() {
        return getSettingsDir() + "/saved_scripts.json";
    }
    
    public String getDatatableFiltersFile() {
        return getSettingsDir() + "/datatable_filters.json"; 
    }
    
    /**
     * Lives under the common cache, so clearCommonCache also removes downloaded updates.
     */
    public String getUpdatesDir() {
        return getCommonCacheDir() + "/updates"; 
    }
    
    public String getObjectsPickerHistoryFile() {
        return getSettingsDir() + "/objects-picker-history.json"; 
    }
    
    public String getProsetsPickerHistoryFile() {
        return getSettingsDir() + "/prosets-picker-history.json"; 
    }
    
    public String getUsersPickerHistoryFile() {
        return getSettingsDir() + "/users-picker-history.json"; 
    }
    
    public String getMiscDir() {
        return getCommonDir() + "/misc"; 
    }
    
    public String getRecordPreviewSettingsFile() {
        return getSettingsDir() + "/record-preview-settings.json"; 
    }
    
    public String getParentChildBrowserSettingsFile() {
        return getSettingsDir() + "/parentchild-browser-settings.json"; 
    }
    
    public String getMetadataSearchHistoryFile() {
        return getSettingsDir()+ "/metadata-search-history.json";
    }
    
    public String getScheduledJobsDir() {
        return getCommonDir() + "/scheduled-jobs"; 
    }
    
    public String getDeploymentsDir() {
        return getCommonDir() + "/deployments"; 
    }
    
    /**
     * Sits beside the connection's cache folder rather than inside it, so clearing the connection
     * cache keeps this data.
     */
    public String getFieldDataAnalysisDir(SalesforceConnection salesforceConnection) {
        return getConnectionDir(salesforceConnection) + "/field-data-analysis";
    }

    public String getDiffViewerDir() {
        return getCommonCacheDir() + "/diff-viewer";
    }
}
