/*
 * Keeps a per-connection local mirror of Salesforce metadata: component lists per type and folder,
 * the component files, and a small JSON record per file noting when it was retrieved. Listing
 * looks in memory first, then in the list JSON on disk, then asks the server through
 * listMetadataBatch, which refills the in-memory maps and writes list files whose contents also
 * decide which local files get deleted. File reads go through readFilesIfStale or
 * fetchMissingFiles into readMetadataFiles, which writes the fetched files under the metadata
 * directory, records file infos and fires a refresh event. The maps are plain fields shared by all
 * these methods, and clearCaches resets them.
 */
package com.raldefen.realfire.internal.view.explorer;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.internal.MetadataCopier;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.metadata.MetadataConnection;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataFileInfo;
import com.raldefen.realfire.internal.connection.metadata.model.MetadataList;
import com.raldefen.realfire.internal.connection.metadata.model.ReadMetadataFilesResult;
import com.raldefen.realfire.internal.connection.model.DescribeMetadataResult;
import com.raldefen.realfire.internal.connection.model.RetrieveResult;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.metadatadb.MetadataDatabase;
import com.raldefen.realfire.internal.ui.ListMultiMap;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.raldefen.realfire.ui.preferences.Preferences;
import com.sforce.soap.metadata.AuraDefinitionBundle;
import com.sforce.soap.metadata.Metadata;
import com.sforce.soap.metadata.MetadataWithContent;
import com.vityuk.ginger.repackaged.guava.collect.Lists;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetadataHandler {

	private static final Logger logger = LoggerFactory.getLogger("com.raldefen.realfire.internal.connection.metadata.MetadataHandler");
	private static final JsonMapper jsonMapper = JsonMapper.INSTANCE;
	
	
	private SalesforceConnection connection;
	private DescribeMetadataResult describeResult;

	/**
	 * In-memory lists keyed by the request key (the type, plus the folder for foldered types). A
	 * key that maps to an empty list counts as loaded, so listMetadataBatch serves it from memory
	 * and does not read the disk or call the server again.
	 */
	private Map<String, List<MetadataResource>> listsByKey = new ConcurrentHashMap<>();
	/**
	 * Index of every loaded component by its unique key. findMetadataResource looks entries up
	 * with the type name, a dash and the full name, so for type T and full name Foo the key is
	 * "T-Foo".
	 */
	private Map<String, MetadataResource> resourcesByUniqueKey = new StringMap();
	private Map<String, Boolean> checkedKeys = new HashMap<>();
	/**
	 * Per-file retrieval records, filled from the JSON files under getFileInfoDir and by
	 * writeFileInfo. A file with no record is not cached, so each lookup for it reads the disk
	 * again.
	 */
	private Map<String, MetadataFileInfo> fileInfoCache = new HashMap<>();
	private MetadataCopier metadataCopier = new MetadataCopier();
	/**
	 * A type is marked only when a server listing returns at least one component of it. A type
	 * whose listing came back empty, or that was loaded only from a disk list file, stays
	 * unmarked.
	 */
	private Map<MetadataType, Boolean> listedTypes = new HashMap<>();

	public MetadataHandler(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Returns true until a server listing has returned a component of this type, so lists loaded
	 * from disk never make it false.
	 */
	public boolean needsListing(MetadataType type) {
		if(listedTypes.containsKey(type)) {
			return false;
		}
		return true;
	}
	
	/**
	 * All paths hang off the connection's workspace directory: "metadata" holds the component
	 * files, "cache/metadata-list" the list JSONs and "cache/metadata-fileinfos" the per-file
	 * records.
	 */
	public String getMetadataDir() {
		return WorkspaceManager.instance.getConnectionDir(connection) + "/metadata";
	}

	public String getMetadataListDir() {
		return WorkspaceManager.instance.getConnectionDir(connection) + "/cache/metadata-list";
	}

	public String getFileInfoDir() {
		return WorkspaceManager.instance.getConnectionDir(connection) + "/cache/metadata-fileinfos";
	}
	
	/**
	 * Only in-memory state is dropped. The list and file-info JSON on disk remain, so the next
	 * non-refresh listing reloads from disk rather than from the server.
	 */
	public void clearCaches() {
		describeResult = null;
		listsByKey.clear();
		resourcesByUniqueKey.clear();
		checkedKeys.clear();
		fileInfoCache.clear();
		listedTypes.clear();
	}

	/**
	 * An entry that names a metadata folder expands to the folder's components that have no local
	 * file; any other entry is kept only when it has no local file. The returned names are the
	 * ones requested from the server, not the files that actually arrived.
	 */
	public List<String> fetchMissingFiles(List<String> fileNames, IProgressMonitor monitor) {
		List<String> missingFiles = new ArrayList<>();
		for (String fileName : fileNames) {
			if (isMetadataFolder(fileName)) {
				List<String> folderFiles = listFolderFiles(fileName);
				missingFiles.addAll(folderFiles);
			} else {
				if (!hasLocalFile(fileName)) {
					missingFiles.add(fileName);
				}
			}
		}

		if (!missingFiles.isEmpty()) {
			monitor.beginTask("Fetching " + missingFiles.size() + " Files...", IProgressMonitor.UNKNOWN);
			readMetadataFiles(missingFiles, monitor);
		}
		return missingFiles;
	}

	/**
	 * Returns null when neither the cache nor the JSON file has a record, and isFileStale treats
	 * that as stale.
	 */
	public MetadataFileInfo getFileInfo(String filePath) {
		MetadataFileInfo fileInfo = fileInfoCache.get(filePath);
		if (fileInfo == null) {
			fileInfo = jsonMapper.readFile(getFileInfoPath(filePath), MetadataFileInfo.class).orElse(null);
			if (fileInfo != null) {
				fileInfoCache.put(filePath, fileInfo);
			}
		}
		return fileInfo;
	}

	private String getFileInfoPath(String filePath) {
		// For example, "classes/Foo.cls" maps to "<fileInfoDir>/classes/Foo.cls.json".
		return getFileInfoDir() + Dtils.ensurePrefix(filePath, "/") + ".json";
	}

	private File getMetadataListFile(MetadataList metadataList) {
		return metadataListFileFor(metadataList.getType(), metadataList.getFolder());
	}

	/**
	 * For type T and folder F the path is "<listDir>/T/T-F-metadata-list.json". A blank folder
	 * drops the "-F" part, giving "T/T-metadata-list.json".
	 */
	private File metadataListFileFor(MetadataType type, String folder) {
		return new File(
				getMetadataListDir() + "/" + type.name() + "/" + type.name() + (Dtils.isBlank(folder) ? "" : ('-' + folder))
						+ "-metadata-list.json");
	}
	
	/**
	 * With zero or one request the listing runs on the calling thread. Otherwise each request
	 * becomes its own task on a pool sized by getFetchThreads, and the results are merged without
	 * keeping the request order. The metadata database is invalidated in the finally block, so
	 * this happens even when a listing throws.
	 */
	private List<MetadataResource> listMetadataInParallel(List<MetadataListReq> requests, int threads) {
		logger.debug("Reading Metadata List of " + requests + " from server");
		try {
			if(requests.size() <= 1) {
				return retrieveMetadataLists(requests);			
			} 
			ArrayList<MetadataResource> allResources = new ArrayList<>();
			ParallelExecutor executor = new ParallelExecutor("list-metadata", threads);
			for(List<MetadataListReq> reqs: Lists.partition(requests, 1)) {
				executor.submit(() -> {
					List<MetadataResource> partResources = retrieveMetadataLists(reqs);
					// ArrayList is not thread-safe, so tasks that finish at the same time must
					// append under this lock.
					synchronized (allResources) {
						allResources.addAll(partResources);						
					}
				});
			}
			executor.await();
			return allResources;
		} finally {
			MetadataDatabase.instance.invalidate();
		}
	}

	/**
	 * Groups the server answer by the same key the requests use, then writes one list file per
	 * request and prunes local files that are no longer listed. A BusinessException passes through
	 * unchanged; any other failure is wrapped in a SystemException that names the requests.
	 */
	private List<MetadataResource> retrieveMetadataLists(List<MetadataListReq> requests) {
		try {
			List<MetadataResource> serverResources = getMetadataConnection().listMetadataByRequests(requests);
			ListMultiMap<String, MetadataResource> multiMap = new ListMultiMap<String, MetadataResource>();
			for (MetadataResource sr : serverResources) {
				// Components of foldered types are keyed by their parent folder. All other
				// components share the type-level key with a null folder.
				String key = sr.getType().isFolderedType() ? new MetadataListReq(sr.getType(), sr.getParent()).getKey()
						: new MetadataListReq(sr.getType(), null).getKey();
				multiMap.put(key, sr);
			}
			for (MetadataListReq req : requests) {
				MetadataList metadataList = new MetadataList(req.getType(), req.getFolder(),
						UiUtils.nullToEmptyList(multiMap.getList(req.getKey())));
				writeMetadataList(metadataList);
				deleteStaleFiles(metadataList);
			}
			return serverResources;
		} catch (BusinessException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new SystemException("Exception while retrieving the metadata list for types " + requests, ex);
		}
	}

	/**
	 * Compares the local directory for this list with the names each component reports through
	 * getName. For Aura, any subdirectory whose name is not listed is deleted as a whole bundle.
	 * For other types, an unlisted file that is not a -meta.xml is deleted together with its
	 * -meta.xml, but only when isFileStale says the local copy was not updated.
	 */
	private void deleteStaleFiles(MetadataList metadataList) {
		Map<String, Boolean> componentsMap = new StringMap();
		for (MetadataResource c : metadataList.getComponents()) {
			componentsMap.put(c.getName(), true);
		}
		String metadataListFolder = getMetadataListFolder(metadataList);
		if (metadataList.getType().isAura()) {
			List<File> dirs = Dtils.listDirs(new File(metadataListFolder), false);
			for (File dir : dirs) {
				if (!componentsMap.containsKey(dir.getName())) {
					String folder = metadataListFolder + '/' + dir.getName();
					// Paths are made relative to the metadata directory, because deleteAuraBundle
					// and deleteMetadataFile resolve them through getMetadataPath again.
					String auraFolder = Dtils.relativize(getMetadataDir(), folder);
					logger.warn("Deleting aura metadata bundle " + auraFolder
							+ " as it has been removed from server and local file is not updated.");
					deleteAuraBundle(auraFolder);
				}
			}
		} else {
			List<File> children = Dtils.listFiles(new File(metadataListFolder));
			for (File child : children) {
				if (!componentsMap.containsKey(child.getName()) && !child.getName().endsWith("-meta.xml")) {
					String filePath = metadataListFolder + '/' + child.getName();
					String metadataFile = Dtils.relativize(getMetadataDir(), filePath);
					if (isFileStale(metadataFile)) {
						logger.warn("Deleting metadata file " + metadataFile
								+ " as it has been removed from server and local file is not updated.");
						deleteMetadataFile(metadataFile);
					} else {
						logger.warn("Metadaa file " + metadataFile
								+ " has been deleted from server but updated locally so not deleting it");
					}
				}
			}
		}
	}

	private void deleteAuraBundle(String file) {
		Dtils.deleteDirQuietly(getMetadataPath(file));
	}

	/**
	 * The companion -meta.xml is removed as well, so no orphan descriptor is left behind.
	 */
	private void deleteMetadataFile(String file) {
		Dtils.deleteFileQuietly(getMetadataPath(file));
		Dtils.deleteFileQuietly(getMetadataPath(file + "-meta.xml"));
	}

	/**
	 * Checks run in this order, and the first one that fails marks the file stale: the file is
	 * missing, the -meta.xml is missing for types that have one, the file-info record is missing,
	 * the component is not in the type's list, or the server changed the component after it was
	 * retrieved.
	 */
	private boolean isFileStale(String fileName) {
		// If local file doesn't exist, its stale
		if (!getLocalFile(fileName).exists()) {
			return true;
		}
		MetadataType type = MetadataUtils.getMetadataTypeFromFile(fileName);
		if (type != null && type.isHasMetaXml()) {
			File metaFile = getLocalMetaXmlFile(fileName);
			// Some files don't have meta.xml files so no need to check file existence
			if (!metaFile.exists()) {
				logger.info("File " + fileName + " is stale because its meta.xml file doesn't exist!");
				return true;
			}
		}
		// If file info is not found, its stale
		MetadataFileInfo fileInfo = getFileInfo(fileName);
		if (fileInfo == null) {
			logger.info("File " + fileName + " is stale because its FileInfo file doesn't exist!");
			return true;
		}
		// If metadata component is not found, its stale
		String fullName = MetadataUtils.getFullNameFromFile(fileName);
		// This may trigger a listing of the type, from disk or from the server, if the type-level
		// list is not in memory yet.
		MetadataResource component = getMetadataResource(type, fullName);
		if (component == null) {
			logger.info("File " + fileName + " is stale because its MetadataComponent doesn't exist!");
			return true;
		}
		// component exists, check if it was modified after the file was retrieved
		if (component.getLastModifiedDate() != null && component.getLastModifiedDate().isAfter(fileInfo.getRetrievedAt())) {
			logger.info("File " + fileName
					+ " is stale because its MetadataComponent last modified date is later than file retrieved date");
			return true;
		}
		return false;
	}
	
	public MetadataResource getMetadataResource(MetadataType type, String fullName) {
		return findMetadataResource(type, fullName, false);
	}

	/**
	 * Makes sure the type-level list is loaded, with refresh forcing a server listing, then
	 * answers from the shared index. A return of null means the component was not in any loaded
	 * list.
	 */
	public MetadataResource findMetadataResource(MetadataType type, String fullName, boolean refresh) {
		listMetadata(new MetadataListReq(type), refresh);
		return resourcesByUniqueKey.get(type.name() + "-" + fullName);
	}

	/**
	 * A wrapper for a single request that is never lazy.
	 */
	public MetadataListResult listMetadata(MetadataListReq request, boolean refreshList) {
		return listMetadataBatch(Dtils.listOf(request), refreshList, false);
	}

	/**
	 * Duplicate requests are dropped first, using equals. Without refresh, each request is served
	 * from memory, then from its list file on disk, which also fills the index, and is otherwise
	 * queued for the server. With refresh, every request is queued. The result combines the cached
	 * components with the fetched ones.
	 */
	public MetadataListResult listMetadataBatch(List<MetadataListReq> requests, boolean refreshList, boolean lazy) {
		MetadataListResult result = new MetadataListResult();
		requests = requests.stream().distinct().collect(Collectors.toList());
		List<MetadataListReq> missingRequests = new ArrayList<>();

		// If not refreshing, try getting metadata list from memory
		if (!refreshList) {
			for (MetadataListReq req : requests) {
				// In lazy mode, a request whose type has already appeared in a server listing
				// skips memory and disk and is queued for the server.
				if (lazy && !needsListing(req.getType())) {
					missingRequests.add(req);
					continue;
				}
				String key = req.getKey();
				// Check if already present in memory
				if (!listsByKey.containsKey(key)) {
					// Missing in memory so load it from local files
					MetadataList metadataList = readMetadataList(req);
					if (metadataList != null) {
						// A list loaded from disk fills listsByKey and the index but not
						// listedTypes.
						listsByKey.put(key, metadataList.getComponents());
						for (MetadataResource component : metadataList.getComponents()) {
							resourcesByUniqueKey.put(component.getUniqueKey(), component);
						}
						result.addAll(metadataList.getComponents());
					} else {
						missingRequests.add(req);
					}
				} else {
					// Metadata list is in memory, add it to the result
					result.addAll(listsByKey.get(key));
				}
			}
		} else {
			missingRequests.addAll(requests);
		}

		// For missing keys, load from server
		if (!missingRequests.isEmpty()) {
			List<MetadataResource> components = listMetadataInParallel(missingRequests, getFetchThreads());
			result.addAll(components);
			for (MetadataListReq req : missingRequests) {
				// Each queued key is reset to an empty list and its old components are removed
				// from the index. A key the server returned nothing for therefore ends up cached
				// as empty instead of keeping its old contents.
				List<MetadataResource> oldList = listsByKey.put(req.getKey(), new ArrayList<>());
				if (oldList != null) {
					for (MetadataResource old : oldList) {
						resourcesByUniqueKey.remove(old.getUniqueKey());
					}
				}
			}
			// New components are regrouped by keys built from their own type and parent, and these
			// groups overwrite the empty placeholders set above. For example, two components of
			// foldered type T with parent F replace the list for the key (T, F).
			ListMultiMap<String, MetadataResource> multiMap = new ListMultiMap<String, MetadataResource>();
			for (MetadataResource component : components) {
				if (component.getType().isFolderedType()) {
					multiMap.put(MetadataListReq.getKey(component.getType(), component.getParent()), component);
				} else {
					multiMap.put(MetadataListReq.getKey(component.getType(), null), component);
				}
				resourcesByUniqueKey.put(component.getUniqueKey(), component);
				listedTypes.put(component.getType(), true);
			}
			for (String key : multiMap.keys()) {
				listsByKey.put(key, multiMap.getList(key));
			}
			return result;
		}
		return result;
	}

	/**
	 * Returns the folder's components that have no local file. The result is empty when the name
	 * maps to no type.
	 */
	private List<String> listFolderFiles(String folderName) {
		List<String> files = new ArrayList<>();
		MetadataType type = SfdcRefData.INSTANCE.getMetadataTypeByFolder(folderName);
		if (type != null) {
			MetadataListResult result = listMetadataBatch(Dtils.listOf(new MetadataListReq(type, folderName)), false, false);
			for (MetadataResource component : result.getComponents()) {
				if (!hasLocalFile(component.getFileName())) {
					files.add(component.getFileName());
				}
			}
			return files;
		}
		return files;
	}

	private int getFetchThreads() {
		// Production and non-production orgs take their thread counts from separate preferences.
		return connection.isProductionOrg() ? Preferences.getMetadataProdThreads() : Preferences.getMetadataNonProdThreads();
	}

	public String getMetadataPath(String relativePath) {
		// For example, "classes/Foo.cls" resolves to "<metadataDir>/classes/Foo.cls".
		return getMetadataDir() + Dtils.ensurePrefix(Dtils.emptyIfNull(relativePath), "/");
	}
	
	private String getMetadataListFolder(MetadataList list) {
		// The list's local folder is the type's folder, followed by the list's folder when one is
		// set.
		return getMetadataPath(
				list.getType().getFolder() + (Dtils.isBlank(list.getFolder()) ? "" : ("/" + list.getFolder())));
	}

	private boolean isMetadataFolder(String fileName) {
		MetadataType type = SfdcRefData.INSTANCE.getMetadataTypeByFolder(fileName);
		if(type != null) {
			return true;
		}
		return false;
	}
	
	private MetadataConnection getMetadataConnection() {
		return connection.getMetadataManager();
	}
	
	/**
	 * Chooses between two server paths. When no file starts with classes, triggers or aura and
	 * there are at most 50 files, components are read by type. Otherwise they are retrieved as a
	 * package, grouped by type name and full name, then copied out of the retrieve directory. For
	 * example, 20 files none of which are under those three prefixes take the read path, while a
	 * single file under classes, or any 51 files, take the retrieve path.
	 */
	private ReadMetadataFilesResult readMetadataFiles(List<String> files, IProgressMonitor monitor) {
		if(!files.stream().filter(f -> (f.startsWith("classes") || f.startsWith("triggers") || f.startsWith("aura"))).findAny().isPresent() 
				&& files.size() <= 50) {
			return readFilesByType(files, monitor);
		}
		ListMultiMap<String, String> metadataMap = new ListMultiMap<>();
		for (String file : files) {
			metadataMap.put(MetadataUtils.getMetadataTypeFromFile(file).name(), MetadataUtils.getFullNameFromFile(file));
		}
		RetrieveResult result = getMetadataConnection().retrieveMembers(metadataMap.toMap(), null, null, monitor);
		List<String> copiedFiles = copyRetrievedFiles(result);

		ReadMetadataFilesResult fetchResult = new ReadMetadataFilesResult();
		fetchResult.setFiles(copiedFiles);
		// The event carries the requested names, not the copied file names.
		ExplorerSelection event = new ExplorerSelection();
		event.setConnection(connection);
		event.setNames(files);
		EventService.instance.fire(EventType.MetadataFile_Refreshed, event);
		return fetchResult;
	}

	/**
	 * Groups files by type, turns Settings files into their specific settings type, and drops any
	 * file whose type or name can't be resolved. Full names are read in batches of ten per call,
	 * and with several types each type runs as its own parallel task. Every result is tagged with
	 * its base type, so writeRetrievedMetadata builds file names from Settings rather than from
	 * the specific settings type.
	 */
	private ReadMetadataFilesResult readFilesByType(List<String> files, IProgressMonitor monitor) {
		ListMultiMap<MetadataType, String> multiMap = new ListMultiMap<>();
		for (String file : files) {
			MetadataType type = MetadataUtils.getMetadataTypeFromFile(file);
			String fullName = MetadataUtils.getFullNameFromFile(file);
			type = resolveSettingsType(type, fullName);
			if (type != null && fullName != null) {
				multiMap.put(type, fullName);
			} else {
				logger.warn("Type=" + type + " or fullName=" + fullName + " is null while fetching the file " + file + " sync so ignoring it");
			}
		}
		List<Pair<MetadataType, Metadata>> allResults = new ArrayList<>();
		if(multiMap.size() == 0) {
			// Nothing could be resolved, so the method returns an empty result without calling the
			// server or firing the refresh event.
			return new ReadMetadataFilesResult();
		} else if (multiMap.size() > 1) {
			ParallelExecutor executor = new ParallelExecutor("Read " + multiMap.size() + " Metadata Files...", multiMap.size());
			for(MetadataType type: multiMap.keys()) {
				executor.submit(() -> {
					// Batches hold ten names each, so 23 names of one type take three calls with
					// 10, 10 and 3 names.
					for (List<String> partFullnames : Lists.partition(multiMap.getList(type), 10)) {
						List<Metadata> metadataResults = getMetadataConnection().readMetadata(type, partFullnames, monitor);
						synchronized (allResults) {
							allResults.addAll(metadataResults.stream().map( r -> new Pair<>(resolveBaseType(type), r)).collect(Collectors.toList()));							
						}
					}
				});
			}
			executor.await();
		} else {
			MetadataType type = Dtils.listOf(multiMap.keys()).get(0);
			List<String> fullNames = multiMap.getList(type);
			for (List<String> partFullnames : Lists.partition(fullNames, 10)) {
				List<Metadata> metadataResults = getMetadataConnection().readMetadata(type, partFullnames, monitor);
				allResults.addAll(metadataResults.stream().map( r -> new Pair<>(resolveBaseType(type), r)).collect(Collectors.toList()));
			}
		}

		List<String> writtenFiles = writeRetrievedMetadata(allResults, new File(getMetadataDir()));

		ReadMetadataFilesResult fetchResult = new ReadMetadataFilesResult();
		fetchResult.setFiles(writtenFiles);

		ExplorerSelection event = new ExplorerSelection();
		event.setConnection(connection);
		event.setNames(files);
		EventService.instance.fire(EventType.MetadataFile_Refreshed, event);
		
		return fetchResult;

	}
	
	/**
	 * A Settings file with full name X is read as type "XSettings" when that is a valid type.
	 * Otherwise null is returned and readFilesByType skips the file.
	 */
	private MetadataType resolveSettingsType(MetadataType type, String fullName) {
		if (type == MetadataType.Settings) {
			String settingsType = fullName + "Settings";
			boolean isValid = MetadataType.isValid(settingsType); 
			if (isValid) {
				return MetadataType.valueOf(settingsType);
			} else {
				logger.warn("MetadataType " + settingsType
						+ " is not valid but that is what we should be using to fetch " + type + " and " + fullName);
				return null;
			}
		}
		return type;
	}

	/**
	 * Maps every settings-based type back to Settings, which reverses resolveSettingsType when
	 * results are written.
	 */
	private MetadataType resolveBaseType(MetadataType type) {
		if(type.isSettingsBased()) {
			return MetadataType.Settings;
		}
		return type;
	}

	/**
	 * Sends every stale file to the server, or every file when force is set. Each requested file
	 * is then reported as read or not read only by whether it now exists locally, so a file left
	 * over from an earlier fetch counts as read.
	 */
	public ReadMetadataFilesResult readFilesIfStale(List<String> fileNames, boolean force, IProgressMonitor monitor) {
		List<String> staleFiles = new ArrayList<>();
		for (String file : fileNames) {
			if (force || isFileStale(file)) {
				staleFiles.add(file);
			}
		}
		if (!staleFiles.isEmpty()) {
			// Fewer than three files are logged by name, for example "[a, b]", while five files
			// are logged as "5".
			String files = staleFiles.size() < 3 ? staleFiles.toString() : "" + staleFiles.size();
			String msg = "Reading " + files + " Metadata files from server...";
			logger.info(connection.prefixWithName(msg));
			monitor.beginTask(msg, IProgressMonitor.UNKNOWN);
			readMetadataFiles(staleFiles, monitor);
		}

		ReadMetadataFilesResult result = new ReadMetadataFilesResult();
		for (String fileName : fileNames) {
			if (hasLocalFile(fileName)) {
				result.addFile(fileName);
			} else {
				result.addFileNotRead(fileName);
			}
		}
		return result;
	}

	/**
	 * A parse failure is logged and null is returned, so listMetadataBatch falls back to the
	 * server for that request.
	 */
	private MetadataList readMetadataListFile(File file) {
		try {
			MetadataList metadataList = jsonMapper.readFile(file, MetadataList.class).orElse(null);
			if (metadataList != null) {
				metadataList.getComponents().forEach(c -> {
					c.setFullName(c.getFullName());
				});
			}
			return metadataList;
		} catch (Exception ex) {
			logger.error("Exception while reading the metadata type list file " + file, ex);
		}
		return null;
	}

	private MetadataList readMetadataList(MetadataListReq req) {
		return readMetadataListFile(metadataListFileFor(req.getType(), req.getFolder()));
	}

	/**
	 * Forces a server listing for every request, then fires the combined result, tagged with this
	 * connection, as a list refresh event.
	 */
	public void refreshMetadataList(List<MetadataListReq> requests, IProgressMonitor monitor) {
		MetadataListResult result = listMetadataBatch(requests, true, false);
		result.setConnection(connection);
		EventService.instance.fire(EventType.MetadataList_Refreshed, result);
	}

	/**
	 * Records when a file was retrieved, keyed by its path relative to the metadata directory. For
	 * types that are neither foldered nor folder types the -meta.xml suffix is stripped, so
	 * "classes/Foo.cls-meta.xml" and "classes/Foo.cls" share one record. Aura paths get no hashes,
	 * while other files get MD5 hashes of the file and of its -meta.xml.
	 */
	private void writeFileInfo(String fileName) {
		MetadataType type = MetadataUtils.getMetadataTypeFromFile(fileName);
		if(!(type.isFolderedType() || type.isFolderType())) {
			fileName = Dtils.stripSuffix(fileName, "-meta.xml");
		}
		MetadataFileInfo fileInfo = new MetadataFileInfo();
		fileInfo.setFileName(fileName);
		fileInfo.setRetrievedAt(ZonedDateTime.now());
		if (!fileName.startsWith("aura/")) {
			fileInfo.setFileHash(Dtils.getMd5FileHash(getMetadataPath(fileName)));
			fileInfo.setMetaXmlFileHash(Dtils.getMd5FileHash(getMetadataPath(fileName) + "-meta.xml"));
		}
		jsonMapper.writeFile(getFileInfoPath(fileName), fileInfo);
		fileInfoCache.put(fileName, fileInfo);
	}
	
	/**
	 * Every listed file except package.xml, matched in any case, is copied into the metadata
	 * directory under its path relative to the retrieve directory and gets a file-info record.
	 */
	private List<String> copyRetrievedFiles(RetrieveResult result) {
		List<String> files = new ArrayList<>();
		List<File> children = Dtils.listFiles(result.getRetrieveDir());
		String resultDir = result.getRetrieveDir().getAbsolutePath();
		for (File child : children) {
			if(child.getName().equalsIgnoreCase("package.xml")) {
				continue;
			}
			String fileName = Dtils.relativize(resultDir, child.getAbsolutePath());
			MetadataUtils.copyMetadataFile(resultDir, getMetadataDir(), fileName);
			writeFileInfo(fileName);
			files.add(fileName);
		}
		return files;
	}

	/**
	 * Null results are skipped. Content-bearing metadata writes its body to the file and the rest
	 * to -meta.xml, Aura bundles are split into their parts, and any other metadata is written
	 * whole to the file. Each written name gets a file-info record.
	 */
	private List<String> writeRetrievedMetadata(List<Pair<MetadataType, Metadata>> metadataList, File basePath) {
		List<String> files = new ArrayList<>();
		for (Pair<MetadataType, Metadata> metadata : metadataList) {
			MetadataType type = metadata.getLeft();
			if(metadata.getRight() == null) {
				logger.warn("Metadata result is null for " + type);
				continue;
			}
			String fileName = MetadataUtils.getFileName(type, metadata.getRight().getFullName());
			if (metadata.getRight() instanceof MetadataWithContent) {
				Dtils.writeFile(new File(basePath, fileName), ((MetadataWithContent) metadata.getRight()).getContent());
				((MetadataWithContent)metadata.getRight()).setContent(null);
				MetadataUtils.writeFile(new File(basePath, fileName + "-meta.xml"), metadata.getRight());
			} else if (type == MetadataType.AuraDefinitionBundle) {
				// The file name from getFileName is used as the bundle folder, and the full name
				// as the base name of each part.
				writeAuraBundle(fileName, metadata.getRight().getFullName(),
						(AuraDefinitionBundle) metadata.getRight());
			} else {
				MetadataUtils.writeFile(new File(basePath, fileName), metadata.getRight());
			}
			writeFileInfo(fileName);
			files.add(fileName);
		}
		return files;
	}

	/**
	 * Creates the bundle folder under the metadata directory, writes the markup with an extension
	 * chosen by bundle type, then writes each optional part to its own suffixed file and clears
	 * it. The object, without the parts already written, is saved last as the markup's -meta.xml.
	 * For example, a Component bundle named c with a helper gives c.cmp, cHelper.js and
	 * c.cmp-meta.xml.
	 */
	private void writeAuraBundle(String folderName, String fileName, AuraDefinitionBundle result) {
		File localFile = new File(getMetadataDir(), folderName);
		localFile.mkdirs();
		String auraExtn = null;
		switch (result.getType()) {
		case Application:
			auraExtn = ".app";
			break;
		case Component:
			auraExtn = ".cmp";
			break;
		case Event:
			auraExtn = ".evt";
			break;
		case Interface:
			auraExtn = ".intf";
			break;
		case Tokens:
			auraExtn = ".tokens";
			break;
		}
		// Any other bundle type throws, after the bundle folder has already been created.
		if (auraExtn == null) {
			throw new UnsupportedOperationException("Unsupported Aura markup type " + result.getType());
		}
		Dtils.writeFile(new File(localFile, fileName + auraExtn), result.getMarkup());
		result.setMarkup(null);
		if (result.getControllerContent() != null) {
			Dtils.writeFile(new File(localFile, fileName + "Controller.js"), result.getControllerContent());
			result.setControllerContent(null);
		}
		if (result.getDesignContent() != null) {
			Dtils.writeFile(new File(localFile, fileName + ".design"), result.getDesignContent());
			result.setDesignContent(null);
		}
		if (result.getDocumentationContent() != null) {
			Dtils.writeFile(new File(localFile, fileName + ".auradoc"), result.getDocumentationContent());
			result.setDocumentationContent(null);
		}
		if (result.getHelperContent() != null) {
			Dtils.writeFile(new File(localFile, fileName + "Helper.js"), result.getHelperContent());
			result.setHelperContent(null);
		}
		if (result.getRendererContent() != null) {
			Dtils.writeFile(new File(localFile, fileName + "Renderer.js"), result.getRendererContent());
			result.setRendererContent(null);
		}
		if (result.getStyleContent() != null) {
			Dtils.writeFile(new File(localFile, fileName + ".css"), result.getStyleContent());
			result.setStyleContent(null);
		}
		if (result.getSVGContent() != null) {
			Dtils.writeFile(new File(localFile, fileName + ".svg"), result.getSVGContent());
			result.setSVGContent(null);
		}
		MetadataUtils.writeFile(new File(localFile, fileName + auraExtn + "-meta.xml"), result);
	}

	private void writeMetadataList(MetadataList metadataList) {
		// The list is stamped with its save time before it is written.
		metadataList.setSavedAt(ZonedDateTime.now());
		jsonMapper.writeFile(getMetadataListFile(metadataList).getAbsolutePath(), metadataList);
	}

	/**
	 * Checks only that the file exists, not whether it is current.
	 */
	public boolean hasLocalFile(String fileName) {
		return new File(getMetadataDir(), fileName).exists();
	}

	private File getLocalFile(String fileName) {
		return new File(getMetadataDir(), fileName);
	}

	private File getLocalMetaXmlFile(String fileName) {
		return new File(getMetadataDir(), fileName + "-meta.xml");
	}

	/**
	 * Returns null for a null component, for the unfiled$public folder, or when the component is
	 * not found after a listing, which reaches the server when refresh is set. Folder types are
	 * read through their -meta.xml file.
	 */
	public MetadataComponentContent getComponentContent(MetadataResource component, boolean refresh, IProgressMonitor monitor) {
		if (component == null) {
			return null;
		}
		if (component.getType().isFolderType() && component.getFullName().equals("unfiled$public")) {
			return null;
		}

		MetadataComponentContent fileContent = new MetadataComponentContent();
		// Re-fetch the full component details
		MetadataResource refreshedComponent = findMetadataResource(component.getType(), component.getFullName(),
				refresh);
		if (refreshedComponent == null) {
			return null;
		}

		String fileName = component.getType().isFolderType() ? refreshedComponent.getFileName() + "-meta.xml" : refreshedComponent.getFileName();
		ReadMetadataFilesResult fetchResponse = readFilesIfStale(Dtils.listOf(fileName), refresh, monitor);
		// Returns an empty content object, not null, when the file is still not present locally.
		if (fetchResponse.getFiles().isEmpty()) {
			return fileContent;
		}
		return metadataCopier.readMetadataComponent(new File(getMetadataDir()), component);
	}
}
