/*
 * Collects members to deploy and to delete per type name, writes metadata objects as files into a
 * temporary directory, then writes the manifests and zips that directory. The zip contains
 * whatever is in the directory when createPackageZipBytes runs, so every save must come before it.
 * Member lists and written files are kept apart: adding a full name writes no file, and save
 * writes a file without adding a member. After cleanup, a later getDir call creates a new, empty
 * directory.
 */
package com.raldefen.common.sfdc.model;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.internal.MetadataUtils;
import com.sforce.soap.metadata.CustomField;
import com.sforce.soap.metadata.CustomObject;
import com.sforce.soap.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A deploy package being built in a temporary directory: the members to deploy (package.xml),
 * the members to delete (destructiveChanges.xml) and the metadata files written for them. The
 * directory is created on first use; cleanup removes it.
 */
public class MetadataPackage {
	/**
	 * Null only through the no-argument constructor; it is passed to the deploy manifest as its
	 * version.
	 */
	private final Double version;
	/**
	 * Keyed by type name; the LinkedHashMap keeps types in the order they were first added, and
	 * each list holds distinct full names.
	 */
	private final Map<String, List<String>> members = new LinkedHashMap<>();
	private final Map<String, List<String>> deletes = new LinkedHashMap<>();
	/**
	 * One CustomObject per file name, so every CustomField saved for the same object accumulates
	 * in one object.
	 */
	private final Map<String, CustomObject> objectFiles = new LinkedHashMap<>();
	private File dir;

	/** A package without an API version (only for the manifest text). */
	public MetadataPackage() {
		this.version = null;
	}

	public MetadataPackage(double version) {
		this.version = version;
	}

	/** The directory the package's files are written to. */
	public synchronized File getDir() {
		if (dir == null) {
			try {
				dir = Files.createTempDirectory("package").toFile();
			} catch (IOException e) {
				throw new SystemException("Could not create the package directory", e);
			}
		}
		return dir;
	}

	private void addMember(Map<String, List<String>> map, MetadataType type, String fullName) {
		List<String> list = map.computeIfAbsent(type.name(), k -> new ArrayList<>());
		// contains compares exactly, so a duplicate name is skipped and the first position is
		// kept, while names that differ only in case are both added.
		if (!list.contains(fullName))
			list.add(fullName);
	}

	/** Adds a member to deploy; its file must be in the package directory. */
	public MetadataPackage add(MetadataType type, String fullName) {
		addMember(members, type, fullName);
		return this;
	}

	/**
	 * Adds members to deploy: full names (their files must be in the package directory), or
	 * metadata objects, whose files are written by this package.
	 */
	public MetadataPackage add(MetadataType type, List<?> items) {
		for (Object item : items) {
			if (item instanceof Metadata) {
				addMember(members, type, ((Metadata) item).getFullName());
				save(type, (Metadata) item);
			} else {
				// Anything that is not Metadata goes through String.valueOf, so a null item
				// becomes the member "null".
				addMember(members, type, String.valueOf(item));
			}
		}
		return this;
	}

	/** Adds the components as members to deploy. */
	public MetadataPackage add(List<MetadataResource> resources) {
		for (MetadataResource r : resources)
			addMember(members, r.getType(), r.getFullName());
		return this;
	}

	/** Adds members to deploy, by type. */
	public MetadataPackage add(Map<MetadataType, List<String>> typeMembers) {
		typeMembers.forEach((type, names) -> names.forEach(name -> addMember(members, type, name)));
		return this;
	}

	/**
	 * Writes the metadata object's file into the package directory (does not add a member). A
	 * field is written into its object's file, together with the fields saved before it.
	 */
	public MetadataPackage save(MetadataType type, Metadata metadata) {
		File file = new File(getDir(), MetadataUtils.getFileName(type, metadata.getFullName()));
		if (type == MetadataType.CustomField) {
			// The key is the file's name, so all fields that map to the same file share one
			// CustomObject.
			CustomObject object = objectFiles.computeIfAbsent(file.getName(), k -> new CustomObject());
			// ArrayUtils.add returns a new array one element longer, and turns a null field array
			// into a one-element array.
			object.setFields(ArrayUtils.add(object.getFields(), (CustomField) metadata));
			// inside its object's file a field is named without the object ("Account.Region__c" is "Region__c")
			metadata.setFullName(StringUtils.substringAfter(metadata.getFullName(), "."));
			// The caller's CustomField keeps its shortened full name and stays in the array; the
			// whole object, with every field saved so far, overwrites the file.
			metadata = object;
		}
		MetadataUtils.writeFile(file, metadata);
		return this;
	}

	/** Adds a member to delete. */
	public MetadataPackage delete(MetadataType type, String fullName) {
		addMember(deletes, type, fullName);
		return this;
	}

	public MetadataPackage delete(MetadataType type, List<String> fullNames) {
		fullNames.forEach(name -> addMember(deletes, type, name));
		return this;
	}

	/** The package.xml text of the members to deploy. */
	public String createPackageXml() {
		return MetadataUtils.createPackageXml(members, version);
	}

	/**
	 * Writes package.xml (and destructiveChanges.xml when members are deleted) into the package
	 * directory and returns the directory zipped for deploy.
	 */
	public byte[] createPackageZipBytes() {
		File d = getDir();
		try {
			// Rewritten on every call, so calling again after more adds updates the manifest.
			FileUtils.writeStringToFile(new File(d, "package.xml"), createPackageXml(), StandardCharsets.UTF_8);
			// Written only when something is to be deleted, and always with a null version,
			// whatever version this package has.
			if (!deletes.isEmpty()) {
				FileUtils.writeStringToFile(new File(d, "destructiveChanges.xml"),
						MetadataUtils.createPackageXml(deletes, null), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new SystemException("Could not write the package manifest", e);
		}
		// Zips the whole directory, including files from save whose members were never added.
		return MetadataUtils.createPackageZipBytes(d);
	}

	/** Removes the package directory. */
	public synchronized void cleanup() {
		// A second call does nothing, because dir is already null.
		if (dir != null) {
			FileUtils.deleteQuietly(dir);
			dir = null;
		}
	}
}
