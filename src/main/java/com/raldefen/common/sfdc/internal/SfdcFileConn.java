/*
 * Serves metadata components from a local directory by scanning its files instead of asking an
 * org. scan walks the tree once and turns each path into a component through
 * MetadataUtils.createResourceFromPath. It also adds the child components stored inside parent
 * files through MetadataCopier, and caches the map by unique key until a refresh. List, lookup and
 * content calls all read that cached map, and the copier reads content from the files.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.sfdc.SfdcConn;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataListResult;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * A local directory in the Metadata API file layout (e.g. an extracted retrieve) used as a source
 * of metadata components. The components are found by scanning the files; the scan is kept
 * until a refresh is asked for.
 */
public class SfdcFileConn implements SfdcConn {
	private final File dir;
	/**
	 * Reads child names and component content from the files; shared by scan and
	 * getMetadataContent.
	 */
	private final MetadataCopier copier = new MetadataCopier();
	/**
	 * Null until the first scan; a refresh replaces it whole and never edits it in place.
	 */
	private Map<String, MetadataResource> components;

	public SfdcFileConn(File dir) {
		this.dir = dir;
	}

	public File getDir() {
		return dir;
	}

	@Override
	public String getName() {
		return dir.getAbsolutePath();
	}

	@Override
	public String getExtendedName() {
		return dir.getAbsolutePath() + " [folder]";
	}

	/** All components of the directory by unique key ("Type/FullName"). */
	private synchronized Map<String, MetadataResource> scan(boolean refresh) {
		// A missing directory yields an empty map, which is cached like any other.
		if (components == null || refresh) {
			Map<String, MetadataResource> map = new LinkedHashMap<>();
			if (dir.isDirectory()) {
				Path root = dir.toPath();
				List<File> files = new ArrayList<>(FileUtils.listFilesAndDirs(dir,
						org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE,
						org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE));
				// Sorting by path puts a directory before its contents, so putIfAbsent keeps the
				// directory's entry for a bundle, e.g. "aura/B" rather than
				// "aura/B/BController.js".
				files.sort((a, b) -> a.getPath().compareTo(b.getPath()));
				for (File f : files) {
					if (f.equals(dir))
						continue;
					String rel = root.relativize(f.toPath()).toString().replace('\\', '/');
					MetadataResource r = MetadataUtils.createResourceFromPath(rel);
					// Directories count only when they are folders or bundles, i.e. types without
					// an extension.
					if (r == null || (f.isDirectory() && !isBundleOrFolder(r)))
						continue;
					// Later files naming the same component, such as a bundle's inner files, are
					// dropped.
					map.putIfAbsent(r.getUniqueKey(), r);
					addChildren(map, f, r);
				}
			}
			components = map;
		}
		return components;
	}

	private boolean isBundleOrFolder(MetadataResource r) {
		return r.getType().isFolderType() || r.getType().getInfo().getExtn() == null;
	}

	/** The child components (fields, list views, rules, labels ...) stored in a parent's file. */
	private void addChildren(Map<String, MetadataResource> map, File file, MetadataResource parent) {
		// Directories hold no child elements.
		if (!file.isFile())
			return;
		for (MetadataType childType : parent.getType().getChildren()) {
			// Only child types the copier knows how to find in the XML are listed.
			if (!MetadataCopier.CHILD_ELEMENTS.containsKey(childType))
				continue;
			for (String fullName : copier.listChildNames(file, childType, parent.getFullName())) {
				MetadataResource child = new MetadataResource(childType, fullName);
				// Children have no file of their own and point at the parent's.
				child.setFileName(parent.getFileName());
				map.putIfAbsent(child.getUniqueKey(), child);
			}
		}
	}

	@Override
	public MetadataListResult getMetadataList(List<MetadataListReq> requests, boolean refreshed) {
		Map<String, MetadataResource> all = scan(refreshed);
		MetadataListResult result = new MetadataListResult().setConnection(this);
		// Duplicate requests are collapsed so the same components are not added twice.
		for (MetadataListReq req : requests.stream().distinct().collect(Collectors.toList())) {
			result.addAll(all.values().stream()
					.filter(r -> r.getType() == req.getType())
					.filter(r -> req.getFolder() == null || !r.getType().isFolderedType()
							|| req.getFolder().equals(r.getParent()))
					.collect(Collectors.toList()));
		}
		return result;
	}

	@Override
	public MetadataResource getMetadataComponent(MetadataType metadataType, String fullName) {
		// Never refreshes; the key must match the "Type/FullName" form of getUniqueKey.
		return scan(false).get(metadataType + "/" + fullName);
	}

	@Override
	public File getMetadataFile(String fullFileName) {
		File file = new File(dir, fullFileName);
		// Null when the relative path does not exist under the directory.
		return file.exists() ? file : null;
	}

	@Override
	public MetadataComponentContent getMetadataContent(MetadataResource mdResource, boolean refreshed) {
		MetadataResource local = getMetadataComponent(mdResource.getType(), mdResource.getFullName());
		if (local == null)
			return null;
		// Uses the local component, whose file name comes from this directory, rather than the one
		// passed in.
		return copier.readMetadataComponent(dir, local);
	}

	/** A folder has no org namespace. */
	@Override
	public String getOrgNamespace() {
		return null;
	}
}
