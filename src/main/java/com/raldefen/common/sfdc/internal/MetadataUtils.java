/*
 * Maps files of a Metadata API directory layout to components and back, and builds the XML,
 * manifests, zips and request objects used to list, retrieve and deploy them. Paths are first
 * normalized to forward slashes relative to the root. getMetadataTypeFromFile then picks the type
 * from the first directory, getFullNameFromFile strips the directory and extension, and
 * createResourceFromPath combines the two into a component. Manifests go through membersByType, so
 * types and members come out sorted and without duplicates, and writeToString turns them into
 * text. All methods are static and keep no state; IO failures surface as SystemException and
 * unreadable XML as BusinessException.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.SfdcRefData;
import com.raldefen.common.sfdc.model.DeployOptions;
import com.raldefen.common.sfdc.model.MetadataListReq;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;
import com.raldefen.common.sfdc.model.TestLevel;
import com.sforce.soap.metadata.FileProperties;
import com.sforce.soap.metadata.PackageTypeMembers;
import com.sforce.soap.metadata.RetrieveRequest;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Helpers for metadata in the Metadata API file layout (directory per type, e.g.
 * classes/MyClass.cls with classes/MyClass.cls-meta.xml): reading and writing metadata XML
 * files, package.xml manifests, zips for deploy, retrieve requests, and mapping between file paths
 * and components.
 */
public class MetadataUtils {
	/**
	 * Default namespace of every metadata XML document written here; writeToString puts the root
	 * element in it.
	 */
	public static final String METADATA_NS = "http://soap.sforce.com/2006/04/metadata";
	/** Version written into manifests built without a connection ("Latest"). */
	public static final double DEFAULT_API_VERSION = 44.0;
	/**
	 * Suffix of companion files; it is stripped before naming a component, so
	 * "classes/A.cls-meta.xml" and "classes/A.cls" name the same one.
	 */
	private static final String META_XML = "-meta.xml";

	private MetadataUtils() {
	}

	// ---- components from list results and files

	/** The component for a listMetadata result, or null when its type is not known. */
	public static MetadataResource createMetadataResource(FileProperties fp) {
		// A type the lookup does not know gives null rather than a component, so callers must skip
		// nulls.
		MetadataType type = MetadataType.getType(fp.getType());
		if (type == null)
			return null;
		MetadataResource r = new MetadataResource(type, fp.getFullName());
		r.setFileName(fp.getFileName());
		r.setId(fp.getId());
		// A blank namespace prefix is stored as null.
		r.setNamespace(StringUtils.defaultIfBlank(fp.getNamespacePrefix(), null));
		r.setManageableState(fp.getManageableState() == null ? null : fp.getManageableState().name());
		r.setCreatedById(fp.getCreatedById());
		r.setCreatedByName(fp.getCreatedByName());
		r.setCreatedDate(toDateTime(fp.getCreatedDate()));
		r.setLastModifiedById(fp.getLastModifiedById());
		r.setLastModifiedByName(fp.getLastModifiedByName());
		r.setLastModifiedDate(toDateTime(fp.getLastModifiedDate()));
		return r;
	}

	private static ZonedDateTime toDateTime(Calendar c) {
		// The instant is kept; only the zone becomes the JVM default, so the displayed time
		// depends on the machine.
		return c == null ? null : ZonedDateTime.ofInstant(c.toInstant(), ZoneId.systemDefault());
	}

	private static String normalize(String path) {
		// E.g. "\classes\A.cls" becomes "classes/A.cls"; only one leading slash is removed, and
		// null stays null.
		return path == null ? null : StringUtils.removeStart(path.replace('\\', '/'), "/");
	}

	/**
	 * The type of the file at the path relative to the metadata root, e.g. "classes/A.cls" gives
	 * ApexClass and "reports/MyFolder-meta.xml" gives ReportFolder. Null when the directory is not
	 * a known type's.
	 */
	public static MetadataType getMetadataTypeFromFile(String path) {
		path = normalize(path);
		// parts[0] is the type directory; a path with no slash gives a single part that is still
		// looked up.
		String[] parts = path.split("/");
		MetadataType type = SfdcRefData.INSTANCE.getMetadataTypeByFolder(parts[0]);
		if (type == null)
			return null;
		// A -meta.xml directly under a foldered type's directory describes a folder, e.g.
		// "reports/F-meta.xml" gives the folder type, while "reports/F/R.report" has three parts
		// and stays the foldered type.
		if (type.isFolderedType() && parts.length == 2 && parts[1].endsWith(META_XML)) {
			return type.getFolderType();
		}
		// A dotless name one level down is the folder directory itself, e.g. "reports/F";
		// getFullNameFromFile relies on this after it strips -meta.xml.
		if (type.isFolderedType() && parts.length == 2 && !parts[1].contains(".")) {
			return type.getFolderType();
		}
		return type;
	}

	/**
	 * The full name of the component in the file at the relative path: "classes/A.cls" gives "A",
	 * "reports/F/R.report" gives "F/R", "aura/B/BController.js" gives "B", "documents/F/a.png"
	 * gives "F/a.png" (documents keep their extension), "reports/F-meta.xml" gives "F".
	 */
	public static String getFullNameFromFile(String path) {
		// Stripping -meta.xml first makes a companion resolve like its component:
		// "classes/A.cls-meta.xml" becomes "classes/A.cls".
		path = StringUtils.removeEnd(normalize(path), META_XML);
		MetadataType type = getMetadataTypeFromFile(path);
		String[] parts = path.split("/");
		if (type == null || parts.length < 2)
			return null;
		// Folders are named by their directory, e.g. "reports/F" gives "F".
		if (type.isFolderType())
			return parts[1];
		// Bundles are named by their directory whatever file inside is given, so every file under
		// "aura/B/" gives "B".
		if (type == MetadataType.AuraDefinitionBundle || type == MetadataType.LightningComponentBundle
				|| type == MetadataType.WaveTemplateBundle || type == MetadataType.ExperienceBundle
				|| type == MetadataType.DigitalExperienceBundle)
			return parts[1];
		// Everything after the type directory is kept, including the folder for foldered types,
		// e.g. "F/R.report". Only the type's own extension is removed, so a type without one keeps
		// the whole rest.
		String rest = StringUtils.substringAfter(path, "/");
		String extn = type.getInfo().getExtn();
		if (extn == null)
			return rest;
		return StringUtils.removeEnd(rest, "." + extn);
	}

	/** Name of the component stored in the file, e.g. "Account" for objects/Account.object. */
	public static String getComponentName(File file) {
		// Strips the companion suffix and then the last extension: "A.cls-meta.xml" gives "A" and
		// "a.b.c" gives "a.b". The idx > 0 test keeps a leading-dot name like ".x" whole.
		String name = StringUtils.removeEnd(file.getName(), META_XML);
		int idx = name.lastIndexOf('.');
		return idx > 0 ? name.substring(0, idx) : name;
	}

	/**
	 * The file (relative to the metadata root) that holds the component: child components live in
	 * their parent's file (e.g. CustomField Account.Amount__c in objects/Account.object), bundles
	 * in their directory, folders are the folder directory.
	 */
	public static String getFileName(MetadataType type, String fullName) {
		// All labels share one file, so any CustomLabel resolves to the CustomLabels component
		// named "CustomLabels".
		if (type == MetadataType.CustomLabel)
			return getFileName(MetadataType.CustomLabels, "CustomLabels");
		if (type.isChild()) {
			MetadataType parent = type.getParent();
			// The parent name is the part before the first dot, e.g. "Account.Amount__c" gives
			// "Account", and a name without a dot is taken whole. The recursion then builds the
			// parent's file name.
			String parentName = StringUtils.contains(fullName, '.') ? StringUtils.substringBefore(fullName, ".")
					: fullName;
			return getFileName(parent, parentName);
		}
		String folder = type.getFolder();
		String extn = type.getInfo().getExtn();
		// Folders and types without an extension map to a directory path; all others get
		// "folder/name.extn".
		if (type.isFolderType() || extn == null)
			return folder + "/" + fullName;
		return folder + "/" + fullName + "." + extn;
	}

	/**
	 * The component in the file at the relative path, or null for files that are not components
	 * of their own (unknown directories, package manifests, -meta.xml companions of component
	 * files, files inside bundles other than the bundle's first file).
	 */
	public static MetadataResource createResourceFromPath(String path) {
		path = normalize(path);
		// Manifests and destructive-change files sit in the root but are not components.
		if (path == null || path.endsWith("package.xml") || path.contains("destructiveChanges"))
			return null;
		MetadataType type = getMetadataTypeFromFile(path);
		if (type == null)
			return null;
		// Companions of component files are skipped because the component file yields the same
		// component; folder companions are kept.
		if (path.endsWith(META_XML) && !type.isFolderType())
			return null;
		String fullName = getFullNameFromFile(path);
		if (fullName == null)
			return null;
		MetadataResource r = new MetadataResource(type, fullName);
		// A folder found through "reports/F-meta.xml" gets "reports/F" as its file name, the same
		// as one found from the directory.
		r.setFileName(type.isFolderType() ? StringUtils.removeEnd(path, META_XML) : path);
		return r;
	}

	// ---- list requests

	public static List<MetadataListReq> createMetadataListReq(List<MetadataType> types) {
		List<MetadataListReq> reqs = new ArrayList<>();
		for (MetadataType type : types)
			reqs.add(new MetadataListReq(type));
		return reqs;
	}

	/** One list request per type, and per folder for foldered types, of the components. */
	public static List<MetadataListReq> createMetadataListReqFromComponents(List<MetadataResource> resources) {
		// The LinkedHashSet drops equal requests, e.g. many components in one folder give one
		// request, and keeps first-seen order.
		Set<MetadataListReq> reqs = new LinkedHashSet<>();
		for (MetadataResource r : resources) {
			// Foldered types are listed per folder (r.getParent()); other types need a single
			// request per type.
			if (r.getType().isFolderedType())
				reqs.add(new MetadataListReq(r.getType(), r.getParent()));
			else
				reqs.add(new MetadataListReq(r.getType()));
		}
		return new ArrayList<>(reqs);
	}

	// ---- manifests

	public static PackageTypeMembers createPackageTypeMembers(String type, List<String> members) {
		PackageTypeMembers ptm = new PackageTypeMembers();
		ptm.setName(type);
		ptm.setMembers(members.toArray(new String[members.size()]));
		return ptm;
	}

	/** Members by type name, types and members sorted, duplicates dropped. */
	private static Map<String, Set<String>> membersByType(Map<?, ? extends Iterable<String>> members) {
		// TreeMap and TreeSet sort types and members, so the same input always gives the same
		// manifest text.
		Map<String, Set<String>> map = new TreeMap<>();
		for (Map.Entry<?, ? extends Iterable<String>> e : members.entrySet()) {
			// MetadataType keys use their enum name and any other key its String.valueOf, so both
			// key kinds with the same name merge into one entry.
			String type = e.getKey() instanceof MetadataType ? ((MetadataType) e.getKey()).name()
					: String.valueOf(e.getKey());
			Set<String> set = map.computeIfAbsent(type, k -> new TreeSet<>());
			for (String m : e.getValue())
				set.add(m);
		}
		return map;
	}

	private static Map<String, Set<String>> membersOf(List<MetadataResource> resources) {
		// Groups by type name; membersByType then re-sorts and merges the groups.
		Map<String, Set<String>> map = new LinkedHashMap<>();
		for (MetadataResource r : resources) {
			map.computeIfAbsent(r.getType().name(), k -> new TreeSet<>()).add(r.getFullName());
		}
		return membersByType(map);
	}

	/**
	 * The package.xml text for members by type (keys are MetadataType or type names), with the
	 * given API version (none when null).
	 */
	public static String createPackageXml(Map<?, ? extends Iterable<String>> members, Double version) {
		com.sforce.soap.metadata.Package pkg = new com.sforce.soap.metadata.Package();
		List<PackageTypeMembers> types = new ArrayList<>();
		// Each type becomes one types element with its sorted members.
		for (Map.Entry<String, Set<String>> e : membersByType(members).entrySet()) {
			types.add(createPackageTypeMembers(e.getKey(), new ArrayList<>(e.getValue())));
		}
		pkg.setTypes(types.toArray(new PackageTypeMembers[types.size()]));
		// With a null version the version element is left out, which the destructive-change files
		// use.
		if (version != null)
			pkg.setVersion(String.valueOf(version));
		// Package is written like any other metadata object, so its root element is Package in the
		// metadata namespace.
		return writeToString(pkg);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String createPackageXmlString(Map members) {
		// Always stamps DEFAULT_API_VERSION; the raw Map is passed through unchecked.
		return createPackageXml(members, DEFAULT_API_VERSION);
	}

	/** Writes package.xml for the components into the directory and returns that file. */
	public static File createPackageFile(File dir, List<MetadataResource> resources) {
		File file = new File(dir, "package.xml");
		// The manifest lists every component with the default version; an empty list gives a
		// manifest without types.
		writeText(file, createPackageXml(membersOf(resources), DEFAULT_API_VERSION));
		return file;
	}

	/**
	 * Writes destructiveChangesPre.xml (components deleted before the deploy) for the components
	 * into the directory and returns that file.
	 */
	public static File createPreDeletePackageFile(File dir, List<MetadataResource> resources) {
		return createDeletePackageFile(new File(dir, "destructiveChangesPre.xml"), resources);
	}

	/** Writes destructiveChangesPost.xml (components deleted after the deploy) and returns that file. */
	public static File createPostDeletePackageFile(File dir, List<MetadataResource> resources) {
		return createDeletePackageFile(new File(dir, "destructiveChangesPost.xml"), resources);
	}

	private static File createDeletePackageFile(File file, List<MetadataResource> resources) {
		// Written without a version, unlike package.xml.
		writeText(file, createPackageXml(membersOf(resources), null));
		return file;
	}

	private static void writeText(File file, String text) {
		try {
			// Commons IO creates missing parent directories; failures become an unchecked
			// SystemException.
			FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Could not write " + file, e);
		}
	}

	// ---- retrieve and deploy

	/**
	 * A retrieve of the manifest types (unpackaged) and, if given, of the named packages (then more
	 * than a single package).
	 */
	public static RetrieveRequest createRetrieveRequest(double version, List<PackageTypeMembers> types,
			List<String> packageNames) {
		RetrieveRequest request = new RetrieveRequest();
		request.setApiVersion(version);
		// Named packages make the retrieve multi-package, so singlePackage is true only when none
		// are given.
		request.setSinglePackage(packageNames == null || packageNames.isEmpty());
		com.sforce.soap.metadata.Package pkg = new com.sforce.soap.metadata.Package();
		// Null types give an empty unpackaged manifest rather than a null array.
		pkg.setTypes(types == null ? new PackageTypeMembers[0] : types.toArray(new PackageTypeMembers[types.size()]));
		// The manifest version matches the request's API version, e.g. 44.0 gives "44.0".
		pkg.setVersion(String.valueOf(version));
		request.setUnpackaged(pkg);
		if (packageNames != null && !packageNames.isEmpty())
			request.setPackageNames(packageNames.toArray(new String[packageNames.size()]));
		return request;
	}

	public static com.sforce.soap.metadata.DeployOptions createMetadataDeployOptions(DeployOptions options) {
		com.sforce.soap.metadata.DeployOptions o = new com.sforce.soap.metadata.DeployOptions();
		o.setAllowMissingFiles(options.isAllowMissingFiles());
		o.setAutoUpdatePackage(options.isAutoUpdatePackage());
		o.setCheckOnly(options.isCheckOnly());
		o.setIgnoreWarnings(options.isIgnoreWarnings());
		o.setPurgeOnDelete(options.isPurgeOnDelete());
		o.setRollbackOnError(options.isRollbackOnError());
		o.setSinglePackage(options.isSinglePackage());
		// Null and Default send no test level, leaving the API's own default. Other values map by
		// enum name, so each model TestLevel name must exist in the API enum or valueOf throws.
		if (options.getTestLevel() != null && options.getTestLevel() != TestLevel.Default) {
			o.setTestLevel(com.sforce.soap.metadata.TestLevel.valueOf(options.getTestLevel().name()));
			// Test classes are sent only with RunSpecifiedTests; a list set alongside another
			// level is not sent.
			if (options.getTestLevel() == TestLevel.RunSpecifiedTests && options.getRunTests() != null) {
				o.setRunTests(options.getRunTests().toArray(new String[options.getRunTests().size()]));
			}
		}
		return o;
	}

	/** A new temporary directory to extract a retrieve into. */
	public static File createRetrieveTempDir() {
		try {
			return Files.createTempDirectory("retrieve").toFile();
		} catch (IOException e) {
			throw new SystemException("Could not create a temporary directory", e);
		}
	}

	/**
	 * The directory's files zipped with paths relative to it (package.xml at the root); a file (a
	 * package zip) is given as its bytes.
	 */
	public static byte[] createPackageZipBytes(File dir) {
		try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// A plain file is taken as an already-zipped package and its bytes are returned as
			// they are; the zip stream is then closed without entries.
			if (dir.isFile())
				return Files.readAllBytes(dir.toPath());
			Path root = dir.toPath();
			List<Path> files = new ArrayList<>();
			try (var stream = Files.walk(root)) {
				// Sorting fixes the entry order, so the same directory gives the same zip; only
				// regular files become entries, so empty directories are not kept.
				stream.filter(Files::isRegularFile).sorted().forEach(files::add);
			}
			for (Path file : files) {
				// Entry names use forward slashes whatever the OS separator, e.g. "classes/A.cls".
				zip.putNextEntry(new ZipEntry(root.relativize(file).toString().replace('\\', '/')));
				Files.copy(file, zip);
				zip.closeEntry();
			}
			// finish writes the central directory before the bytes are taken; without it the array
			// would be a truncated zip.
			zip.finish();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new SystemException("Could not zip " + dir, e);
		}
	}

	/**
	 * Copies the file at the relative path (a file or a bundle directory) and its -meta.xml
	 * companion, when there is one, from one metadata root to another.
	 */
	public static void copyMetadataFile(File sourceRoot, String path, File targetRoot) {
		try {
			File source = new File(sourceRoot, path);
			File target = new File(targetRoot, path);
			// Bundles and folders are copied as whole directories. A missing source copies
			// nothing, but its companion is still looked for.
			if (source.isDirectory()) {
				FileUtils.copyDirectory(source, target);
			} else if (source.exists()) {
				FileUtils.copyFile(source, target);
			}
			File meta = new File(sourceRoot, path + META_XML);
			// A path that is itself a companion is not given a second suffix.
			if (meta.exists() && !path.endsWith(META_XML)) {
				FileUtils.copyFile(meta, new File(targetRoot, path + META_XML));
			}
		} catch (IOException e) {
			throw new SystemException("Could not copy " + path, e);
		}
	}

	public static void copyMetadataFile(String sourceRoot, String targetRoot, String path) {
		// Adapts string arguments; here the path comes last, unlike in the File overload.
		copyMetadataFile(new File(sourceRoot), path, new File(targetRoot));
	}

	// ---- metadata XML

	/** Reads a metadata XML file (e.g. objects/Account.object) into its API class. */
	public static <T> T readFile(File file, Class<T> cls) {
		// cls needs a no-arg constructor both for the empty-file case and for parsing.
		try {
			// an empty file (e.g. a new package.xml) holds nothing yet: an empty object
			return file.length() == 0 ? cls.getDeclaredConstructor().newInstance() : read(Files.newInputStream(file.toPath()), cls);
		} catch (ReflectiveOperationException | IOException e) {
			throw new SystemException("Could not read " + file, e);
		}
	}

	/** Reads metadata XML text (e.g. a package.xml) into its API class. */
	public static <T> T readMetadata(String xml, Class<T> cls) {
		// Text is encoded as UTF-8 to match the charset that read declares.
		return read(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), cls);
	}

	private static <T> T read(InputStream in, Class<T> cls) {
		// The stream is always closed here, so callers hand over ownership of it.
		try (InputStream input = in) {
			XmlInputStream xin = new XmlInputStream();
			xin.setInput(input, "UTF-8");
			// cls must be an XMLizable API class; otherwise the cast fails and, like any parse
			// error, is wrapped in a BusinessException carrying the cause's message.
			T obj = cls.getDeclaredConstructor().newInstance();
			((XMLizable) obj).load(xin, new TypeMapper());
			return obj;
		} catch (Exception e) {
			throw new BusinessException("Could not read " + cls.getSimpleName() + " xml: " + e.getMessage(), e);
		}
	}

	/** Writes the metadata object as a metadata XML file, creating the directories. */
	public static File writeFile(File file, Object metadata) {
		// Serializes first, so a serialization failure leaves no file written.
		writeText(file, writeToString(metadata));
		return file;
	}

	/**
	 * The metadata object as metadata XML, with the API class name as the root element in the
	 * metadata namespace, e.g. &lt;CustomObject xmlns="http://soap.sforce.com/2006/04/metadata"&gt;.
	 */
	public static String writeToString(Object metadata) {
		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			XmlOutputStream xout = new XmlOutputStream(out, true);
			// The metadata namespace is the default, so elements carry no prefix; xsi is declared
			// for the type attributes the writer emits.
			xout.setPrefix("", METADATA_NS);
			xout.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			xout.startDocument();
			((XMLizable) metadata).write(new QName(METADATA_NS, metadata.getClass().getSimpleName()), xout,
					new TypeMapper());
			xout.endDocument();
			xout.close();
			// Bytes are decoded as UTF-8.
			String xml = out.toString(StandardCharsets.UTF_8);
			// Metadata files carry no type attributes; the root element names the type.
			return xml.replaceAll(" xsi:type=\"[^\"]*\"", "");
		} catch (IOException e) {
			throw new SystemException("Could not write " + metadata.getClass().getSimpleName() + " xml", e);
		}
	}

	// ---- names

	/**
	 * A developer (API) name for a label: letters, digits and single underscores, starting with a
	 * letter and not ending with an underscore, e.g. "My Reports (2019)" gives "My_Reports_2019".
	 */
	public static String convertLabelToDeveloperName(String label) {
		if (label == null)
			return null;
		// Each run of non-alphanumerics becomes one underscore, and the second replace merges
		// underscores already in the label, e.g. "a__b" gives "a_b".
		String name = label.trim().replaceAll("[^A-Za-z0-9]+", "_").replaceAll("_+", "_");
		// Leading and trailing underscores go, e.g. " (x) " becomes "_x_" and then "x".
		name = StringUtils.strip(name, "_");
		// A name starting with a digit gets an "X": "2nd try" gives "2nd_try" and then "X2nd_try".
		// A label with no letters or digits gives "".
		if (!name.isEmpty() && !Character.isLetter(name.charAt(0)))
			name = "X" + name;
		return name;
	}
}
