/*
 * Reads the files of one metadata component from a folder in the Metadata API file layout, copies
 * chosen components between two such folders, and trims a deploy folder. Reading picks one of four
 * shapes. A child is found as an element of its parent's XML file through CHILD_ELEMENTS, and a
 * folder type gives only its -meta.xml. A bundle directory gives all its files, and anything else
 * gives its file plus its -meta.xml. File contents come back as UTF-8 text, or as bytes when the
 * extension is in BINARY_EXTENSIONS. I/O and XML failures are rethrown as SystemException.
 */
package com.raldefen.common.sfdc.internal;

import com.raldefen.common.core.exception.SystemException;
import com.raldefen.common.sfdc.model.DeployTransformation;
import com.raldefen.common.sfdc.model.MetadataComponentContent;
import com.raldefen.common.sfdc.model.MetadataResource;
import com.raldefen.common.sfdc.model.MetadataType;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and copies the files of metadata components in the Metadata API file layout. Child
 * components (e.g. a CustomField) are stored as an element of their parent's file; their content
 * is that element.
 */
public class MetadataCopier {

	/** Element of the parent file that holds each child type. */
	static final Map<MetadataType, String> CHILD_ELEMENTS = new HashMap<>();
	static {
		// Each value is the local name of a direct child of the parent file's root element; for
		// example, every CustomField of an object file is a "fields" element. A type missing here
		// reads as having no children.
		CHILD_ELEMENTS.put(MetadataType.CustomField, "fields");
		CHILD_ELEMENTS.put(MetadataType.ListView, "listViews");
		CHILD_ELEMENTS.put(MetadataType.ValidationRule, "validationRules");
		CHILD_ELEMENTS.put(MetadataType.RecordType, "recordTypes");
		CHILD_ELEMENTS.put(MetadataType.WebLink, "webLinks");
		CHILD_ELEMENTS.put(MetadataType.FieldSet, "fieldSets");
		CHILD_ELEMENTS.put(MetadataType.CompactLayout, "compactLayouts");
		CHILD_ELEMENTS.put(MetadataType.BusinessProcess, "businessProcesses");
		CHILD_ELEMENTS.put(MetadataType.SharingReason, "sharingReasons");
		CHILD_ELEMENTS.put(MetadataType.Index, "indexes");
		CHILD_ELEMENTS.put(MetadataType.WorkflowAlert, "alerts");
		CHILD_ELEMENTS.put(MetadataType.WorkflowFieldUpdate, "fieldUpdates");
		CHILD_ELEMENTS.put(MetadataType.WorkflowRule, "rules");
		CHILD_ELEMENTS.put(MetadataType.WorkflowTask, "tasks");
		CHILD_ELEMENTS.put(MetadataType.WorkflowOutboundMessage, "outboundMessages");
		CHILD_ELEMENTS.put(MetadataType.WorkflowSend, "send");
		CHILD_ELEMENTS.put(MetadataType.WorkflowFlowAction, "flowActions");
		CHILD_ELEMENTS.put(MetadataType.WorkflowKnowledgePublish, "knowledgePublishes");
		CHILD_ELEMENTS.put(MetadataType.CustomLabel, "labels");
		CHILD_ELEMENTS.put(MetadataType.SharingCriteriaRule, "sharingCriteriaRules");
		CHILD_ELEMENTS.put(MetadataType.SharingOwnerRule, "sharingOwnerRules");
		CHILD_ELEMENTS.put(MetadataType.SharingTerritoryRule, "sharingTerritoryRules");
		CHILD_ELEMENTS.put(MetadataType.SharingGuestRule, "sharingGuestRules");
		CHILD_ELEMENTS.put(MetadataType.AssignmentRule, "assignmentRule");
		CHILD_ELEMENTS.put(MetadataType.AutoResponseRule, "autoResponseRule");
		CHILD_ELEMENTS.put(MetadataType.EscalationRule, "escalationRule");
		CHILD_ELEMENTS.put(MetadataType.MatchingRule, "matchingRules");
		CHILD_ELEMENTS.put(MetadataType.BotVersion, "botVersions");
		CHILD_ELEMENTS.put(MetadataType.CustomValue, "customValue");
		CHILD_ELEMENTS.put(MetadataType.Territory2Rule, "territory2Rules");
	}

	/**
	 * Lowercase extensions whose files are returned as bytes. readContent compares the lowercased
	 * extension, so "LOGO.PNG" counts as png.
	 */
	private static final List<String> BINARY_EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "ico",
			"zip", "jar", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "resource", "crt", "woff", "woff2",
			"ttf", "eot", "mp3", "mp4");

	/**
	 * The files of the component under the metadata root, each as (name, content): text, or bytes
	 * for binary files. Bundles give every file of their directory; child components the XML of
	 * their element. Empty when nothing is found.
	 */
	public MetadataComponentContent readMetadataComponent(File root, MetadataResource component) {
		MetadataComponentContent content = new MetadataComponentContent();
		MetadataType type = component.getType();
		// The component's own file name wins; otherwise the path is derived from the type and the
		// full name.
		String path = component.getFileName() != null ? component.getFileName()
				: MetadataUtils.getFileName(type, component.getFullName());
		File file = new File(root, path);

		// For a child, file is its parent's file. The item name joins the file name and the child
		// name: Account.object and Rating give "Account.object [Rating]". When no element matches,
		// the content stays empty.
		if (type.isChild()) {
			String xml = readChildElement(file, type, component.getName());
			if (xml != null)
				content.addItem(file.getName() + " [" + component.getName() + "]", xml);
			return content;
		}
		// A folder type yields only the folder's -meta.xml, never the components stored in the
		// folder.
		if (type.isFolderType()) {
			File meta = new File(root, path + "-meta.xml");
			if (meta.exists())
				content.addItem(meta.getName(), readText(meta));
			return content;
		}
		// A bundle directory yields every file below it in path order, each named relative to the
		// bundle. Backslashes are replaced, so a nested file is named like "__tests__/x.test.js"
		// whatever the platform separator.
		if (file.isDirectory()) {
			for (File f : listFilesSorted(file))
				content.addItem(file.toPath().relativize(f.toPath()).toString().replace('\\', '/'), readContent(f));
			return content;
		}
		// The main file and the -meta.xml are read independently, and either may be absent; a
		// missing main file still yields the metadata item.
		if (file.exists())
			content.addItem(file.getName(), readContent(file));
		File meta = new File(root, path + "-meta.xml");
		if (meta.exists())
			content.addItem(meta.getName(), readText(meta));
		return content;
	}

	/**
	 * Copies the files of the components (bundles whole, children by their parent's file, with
	 * -meta.xml companions) from one metadata root to another.
	 */
	public void copyMetadataComponents(File sourceDir, File targetDir, List<MetadataResource> components) {
		for (MetadataResource r : components) {
			// Children always use the derived path, the same parent-file path
			// readMetadataComponent reads them from; other types prefer their own file name.
			String path = r.getType().isChild() || r.getFileName() == null
					? MetadataUtils.getFileName(r.getType(), r.getFullName())
					: r.getFileName();
			// A "*" member copies the type's whole directory. A type with no directory, or a
			// directory absent from the source, copies nothing.
			if ("*".equals(r.getFullName())) {
				String folder = r.getType().getFolder();
				if (folder != null && new File(sourceDir, folder).exists())
					copyDir(new File(sourceDir, folder), new File(targetDir, folder));
				continue;
			}
			MetadataUtils.copyMetadataFile(sourceDir, path, targetDir);
		}
	}

	private void copyDir(File from, File to) {
		try {
			FileUtils.copyDirectory(from, to);
		} catch (IOException e) {
			throw new SystemException("Could not copy " + from, e);
		}
	}

	/**
	 * Applies the transformations to the files of a deploy directory. profilespermsets_only keeps
	 * only the profiles and permission sets (files and package.xml members).
	 */
	public void applyTransformations(File dir, List<DeployTransformation> transformations) {
		// A null list leaves the directory untouched, and values other than profilespermsets_only
		// are ignored.
		if (transformations == null)
			return;
		for (DeployTransformation t : transformations) {
			if (t == DeployTransformation.profilespermsets_only)
				keepOnly(dir, Arrays.asList(MetadataType.Profile, MetadataType.PermissionSet));
		}
	}

	private void keepOnly(File dir, List<MetadataType> types) {
		List<String> keepFolders = new ArrayList<>();
		types.forEach(t -> keepFolders.add(t.getFolder()));
		File[] children = dir.listFiles();
		// listFiles returns null when dir is not a readable directory, and then nothing is
		// deleted. Only directories are removed, so top-level files such as package.xml stay;
		// deleteQuietly ignores deletion failures.
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory() && !keepFolders.contains(child.getName()))
					FileUtils.deleteQuietly(child);
			}
		}
		File packageXml = new File(dir, "package.xml");
		if (packageXml.exists()) {
			com.sforce.soap.metadata.Package pkg = MetadataUtils.readFile(packageXml,
					com.sforce.soap.metadata.Package.class);
			Map<String, List<String>> kept = new LinkedHashMap<>();
			if (pkg.getTypes() != null) {
				// Keeps only the type entries whose name exactly equals a kept enum name, such as
				// "Profile" or "PermissionSet". If a name appears in two entries, the later
				// entry's members are kept.
				Arrays.stream(pkg.getTypes()).filter(ptm -> types.stream().anyMatch(t -> t.name().equals(ptm.getName())))
						.forEach(ptm -> kept.put(ptm.getName(), Arrays.asList(ptm.getMembers())));
			}
			try {
				// The version is carried over as a number. A non-numeric version makes
				// Double.valueOf throw NumberFormatException before the file is written.
				FileUtils.writeStringToFile(packageXml, MetadataUtils.createPackageXml(kept,
						pkg.getVersion() == null ? null : Double.valueOf(pkg.getVersion())), StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new SystemException("Could not write " + packageXml, e);
			}
		}
	}

	/** Full names ("Parent.Child") of the child components of the type found in the parent file. */
	List<String> listChildNames(File parentFile, MetadataType childType, String parentName) {
		List<String> names = new ArrayList<>();
		for (Element e : childElements(parentFile, childType)) {
			String name = fullNameOf(e);
			// CustomLabel names stay bare. Other names get the parent prefix, so parent Account
			// and element fullName Industry give "Account.Industry". Elements without a fullName
			// are skipped.
			if (name != null)
				names.add(childType == MetadataType.CustomLabel ? name : parentName + "." + name);
		}
		return names;
	}

	private String readChildElement(File parentFile, MetadataType type, String name) {
		for (Element e : childElements(parentFile, type)) {
			// The first element whose trimmed fullName exactly equals name wins; a null name never
			// matches, so the result is null.
			if (name != null && name.equals(fullNameOf(e)))
				return toXml(e);
		}
		return null;
	}

	private List<Element> childElements(File parentFile, MetadataType type) {
		List<Element> list = new ArrayList<>();
		String elementName = CHILD_ELEMENTS.get(type);
		// A type with no mapped element, or a parent file that is absent or is a directory, yields
		// an empty list without parsing; otherwise the file is parsed anew on each call.
		if (elementName == null || !parentFile.isFile())
			return list;
		Document doc = parse(parentFile);
		NodeList nodes = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			// Only direct children of the root element are taken, so deeper elements with the same
			// local name are ignored.
			if (n instanceof Element && elementName.equals(((Element) n).getLocalName()))
				list.add((Element) n);
		}
		return list;
	}

	private String fullNameOf(Element e) {
		NodeList nodes = e.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n instanceof Element && "fullName".equals(((Element) n).getLocalName()))
				return n.getTextContent().trim();
		}
		return null;
	}

	private Document parse(File file) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness makes getLocalName return the element name that the matching
			// above compares; without it, the parsed elements would have a null local name.
			factory.setNamespaceAware(true);
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			// Because DOCTYPE declarations are disallowed, a file containing one fails to parse
			// and surfaces as a SystemException.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(file);
		} catch (Exception e) {
			throw new SystemException("Could not parse " + file, e);
		}
	}

	private String toXml(Element e) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			// Writes the element and its subtree as a fragment, without an XML declaration.
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(e), new StreamResult(w));
			return w.toString();
		} catch (Exception ex) {
			throw new SystemException("Could not write xml element", ex);
		}
	}

	private List<File> listFilesSorted(File dir) {
		List<File> files = new ArrayList<>(FileUtils.listFiles(dir, null, true));
		// Plain String order on the full path, which is case-sensitive, so "B.js" sorts before
		// "a.js".
		files.sort((a, b) -> a.getPath().compareTo(b.getPath()));
		return files;
	}

	private Object readContent(File file) {
		String name = file.getName().toLowerCase();
		// The extension is the text after the last dot, lowercased. "logo.PNG" gives "png" and is
		// read as bytes, while "README" gives an empty extension and is read as text.
		String extn = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
		if (BINARY_EXTENSIONS.contains(extn)) {
			try {
				return Files.readAllBytes(file.toPath());
			} catch (IOException e) {
				throw new SystemException("Could not read " + file, e);
			}
		}
		return readText(file);
	}

	private String readText(File file) {
		try {
			return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SystemException("Could not read " + file, e);
		}
	}
}
