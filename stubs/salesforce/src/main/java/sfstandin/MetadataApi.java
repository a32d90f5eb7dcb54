package sfstandin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.sforce.soap.metadata.*;
import com.sforce.ws.parser.XmlInputStream;
import com.sun.net.httpserver.HttpExchange;

/**
 * Metadata SOAP of the stand-in org: describeMetadata, listMetadata, readMetadata, create, update,
 * delete and rename, retrieve with checkRetrieveStatus (a zip of the components asked for, with a
 * package.xml), deploy with checkDeployStatus (storing what a deploy brings), cancelDeploy and
 * deployRecentValidation. Components are the org data's metadata list plus one CustomObject per
 * object of its schema.
 */
public class MetadataApi {
	private final SoapApis soap;
	private final Org org;
	/** Async id to its finished result (RetrieveResult or DeployResult). */
	private final Map<String, Object> jobs = new ConcurrentHashMap<>();
	/** Validated (check-only) deploy id to the files it would deploy. */
	private final Map<String, Map<String, byte[]>> validations = new ConcurrentHashMap<>();
	private final OrgMetadata orgMetadata;

	MetadataApi(SoapApis soap) {
		this.soap = soap;
		this.org = soap.org;
		this.orgMetadata = new OrgMetadata(org);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> types() {
		return (List<Map<String, Object>>) org.data.get("metadataTypes");
	}

	private Map<String, Object> type(String name) {
		return types().stream().filter(t -> ((String) t.get("xmlName")).equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	/**
	 * Every component of a type: the stored ones, for CustomObject one per schema object, and for
	 * ValidationRule one per ValidationRule record.
	 */
	private List<Map<String, Object>> components(String type) {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> c : org.metadata) {
			if (((String) c.get("type")).equalsIgnoreCase(type) && !Boolean.TRUE.equals(c.get("deleted"))) {
				list.add(c);
			}
		}
		if (type.equalsIgnoreCase("ValidationRule")) {
			list.addAll(orgMetadata.validationRules());
		}
		if (type.equalsIgnoreCase("CustomObject")) {
			for (Map<String, Object> obj : org.objects.values()) {
				if (!Boolean.TRUE.equals(obj.get("toolingOnly"))) {
					Map<String, Object> c = new LinkedHashMap<>();
					c.put("type", "CustomObject");
					c.put("fullName", obj.get("name"));
					c.put("fileName", "objects/" + obj.get("name") + ".object");
					c.put("content", objectXml(obj));
					if (Boolean.TRUE.equals(Describe.summary(obj, "").get("custom"))) {
						// a custom object's id (01I), stable per key prefix
						c.put("id", "01I5g0000000" + obj.get("keyPrefix") + "AAA");
					}
					list.add(c);
				}
			}
		}
		return list;
	}

	private String objectXml(Map<String, Object> obj) {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<CustomObject xmlns=\"" + SoapApis.METADATA + "\">\n");
		for (Map<String, Object> f : org.fields(obj)) {
			if (((String) f.get("name")).endsWith("__c")) {
				x.append("    <fields>\n        <fullName>").append(f.get("name")).append("</fullName>\n        <label>")
						.append(Describe.label(f)).append("</label>\n        <type>").append(f.get("type")).append("</type>\n    </fields>\n");
			}
		}
		x.append("    <label>").append(Describe.label(obj)).append("</label>\n");
		x.append("    <pluralLabel>").append(obj.getOrDefault("labelPlural", Describe.label(obj) + "s")).append("</pluralLabel>\n");
		return x.append("</CustomObject>\n").toString();
	}

	private FileProperties properties(Map<String, Object> c) {
		FileProperties p = new FileProperties();
		String adminId = org.adminId();
		p.setCreatedById(adminId);
		p.setCreatedByName("Admin User");
		p.setCreatedDate(SoapApis.calendar(c.getOrDefault("lastModifiedDate", Org.now())));
		p.setFileName((String) c.get("fileName"));
		p.setFullName((String) c.get("fullName"));
		p.setId((String) c.getOrDefault("id", ""));
		p.setLastModifiedById(adminId);
		p.setLastModifiedByName("Admin User");
		p.setLastModifiedDate(SoapApis.calendar(c.getOrDefault("lastModifiedDate", Org.now())));
		p.setManageableState(ManageableState.unmanaged);
		p.setType((String) c.get("type"));
		return p;
	}

	void handle(HttpExchange ex, SoapApis.Request req) throws Exception {
		String ns = SoapApis.METADATA;
		switch (req.op) {
			case "describeMetadata" -> {
				DescribeMetadataResult r = new DescribeMetadataResult();
				List<DescribeMetadataObject> objects = new ArrayList<>();
				for (Map<String, Object> t : types()) {
					DescribeMetadataObject o = new DescribeMetadataObject();
					o.setChildXmlNames(new String[0]);
					o.setDirectoryName((String) t.get("directoryName"));
					o.setInFolder(Boolean.TRUE.equals(t.get("inFolder")));
					o.setMetaFile(Boolean.TRUE.equals(t.get("metaFile")));
					o.setSuffix((String) t.get("suffix"));
					o.setXmlName((String) t.get("xmlName"));
					objects.add(o);
				}
				r.setMetadataObjects(objects.toArray(new DescribeMetadataObject[0]));
				r.setOrganizationNamespace("");
				r.setPartialSaveAllowed(true);
				r.setTestRequired(false);
				soap.respond(ex, ns, req.op, null, soap.results(ns, new Object[] { r }));
			}
			case "listMetadata" -> {
				List<FileProperties> result = new ArrayList<>();
				for (ListMetadataQuery q : soap.load(req, ListMetadata_element.class).getQueries()) {
					for (Map<String, Object> c : components(q.getType())) {
						result.add(properties(c));
					}
				}
				soap.respond(ex, ns, req.op, null, soap.results(ns, result.toArray()));
			}
			case "readMetadata" -> {
				ReadMetadata_element e = soap.load(req, ReadMetadata_element.class);
				List<Metadata> records = new ArrayList<>();
				for (String name : e.getFullNames()) {
					for (Map<String, Object> c : components(e.getType())) {
						if (((String) c.get("fullName")).equalsIgnoreCase(name)) {
							records.add(read(e.getType(), c));
						}
					}
				}
				ReadResult r = new ReadResult();
				r.setRecords(records.toArray(new Metadata[0]));
				soap.respond(ex, ns, req.op, null, soap.results(ns, new Object[] { r }));
			}
			case "createMetadata", "updateMetadata" -> {
				// Every item is reported as a success: create overwrites a name that already
				// exists, and update adds a name that is missing, where Salesforce returns an
				// unsuccessful SaveResult for both.
				Metadata[] items = req.op.equals("createMetadata") ? soap.load(req, CreateMetadata_element.class).getMetadata()
						: soap.load(req, UpdateMetadata_element.class).getMetadata();
				List<SaveResult> results = new ArrayList<>();
				for (Metadata m : items) {
					String type = m.getClass().getSimpleName();
					Map<String, Object> c = find(type, m.getFullName());
					if (c == null) {
						c = new LinkedHashMap<>();
						c.put("type", type);
						c.put("fullName", m.getFullName());
						Map<String, Object> t = type(type);
						c.put("fileName", (t == null ? type : t.get("directoryName")) + "/" + m.getFullName() + (t == null ? "" : "." + t.get("suffix")));
						org.metadata.add(c);
					}
					c.put("content", m.toString());
					c.put("lastModifiedDate", Org.now());
					SaveResult r = new SaveResult();
					r.setFullName(m.getFullName());
					r.setSuccess(true);
					results.add(r);
				}
				soap.respond(ex, ns, req.op, null, soap.results(ns, results.toArray()));
			}
			case "deleteMetadata" -> {
				DeleteMetadata_element e = soap.load(req, DeleteMetadata_element.class);
				List<DeleteResult> results = new ArrayList<>();
				for (String name : e.getFullNames()) {
					Map<String, Object> c = find(e.getType(), name);
					DeleteResult r = new DeleteResult();
					r.setFullName(name);
					r.setSuccess(c != null);
					if (c != null) {
						c.put("deleted", true);
					}
					results.add(r);
				}
				soap.respond(ex, ns, req.op, null, soap.results(ns, results.toArray()));
			}
			case "renameMetadata" -> {
				RenameMetadata_element e = soap.load(req, RenameMetadata_element.class);
				Map<String, Object> c = find(e.getType(), e.getOldFullName());
				SaveResult r = new SaveResult();
				r.setFullName(e.getNewFullName());
				r.setSuccess(c != null);
				if (c != null) {
					c.put("fileName", ((String) c.get("fileName")).replace(e.getOldFullName(), e.getNewFullName()));
					c.put("fullName", e.getNewFullName());
					// a child component's own name (after the parent's) is in its content too
					String oldName = e.getOldFullName().substring(e.getOldFullName().indexOf('.') + 1);
					c.put("content", String.valueOf(c.get("content")).replace("<fullName>" + oldName + "</fullName>",
							"<fullName>" + e.getNewFullName().substring(e.getNewFullName().indexOf('.') + 1) + "</fullName>"));
					if (e.getType().equalsIgnoreCase("ListView")) {
						orgMetadata.listViewChanged(e.getOldFullName(), e.getNewFullName(), null, false);
					}
				}
				soap.respond(ex, ns, req.op, null, soap.results(ns, new Object[] { r }));
			}
			case "retrieve" -> {
				RetrieveRequest request = soap.load(req, Retrieve_element.class).getRetrieveRequest();
				String id = asyncId();
				// The whole retrieve runs here, so the job is finished before its id is returned,
				// even though the AsyncResult says Queued; Salesforce works asynchronously, and
				// its checkRetrieveStatus can report a job that is still in progress.
				jobs.put(key(id), retrieve(request));
				soap.respond(ex, ns, req.op, null, soap.results(ns, new Object[] { async(id) }));
			}
			case "checkRetrieveStatus" -> {
				CheckRetrieveStatus_element e = soap.load(req, CheckRetrieveStatus_element.class);
				RetrieveResult r = (RetrieveResult) jobs.get(key(e.getAsyncProcessId()));
				if (r == null) {
					throw new SoapApis.Fault("INVALID_ID_FIELD", "Invalid id " + e.getAsyncProcessId());
				}
				r.setId(e.getAsyncProcessId());
				soap.respond(ex, ns, req.op, null, soap.results(ns, new Object[] { r }));
			}
			case "deploy" -> {
				Deploy_element e = soap.load(req, Deploy_element.class);
				String id = asyncId();
				jobs.put(key(id), deploy(id, unzip(e.getZipFile()), e.getDeployOptions().getCheckOnly()));
				soap.respond(ex, ns, req.op, null, soap.results(ns, new Object[] { async(id) }));
			}
			case "checkDeployStatus" -> {
				CheckDeployStatus_element e = soap.load(req, CheckDeployStatus_element.class);
				DeployResult r = (DeployResult) jobs.get(key(e.getAsyncProcessId()));
				if (r == null) {
					throw new SoapApis.Fault("INVALID_ID_FIELD", "Invalid id " + e.getAsyncProcessId());
				}
				soap.respond(ex, ns, req.op, null, soap.results(ns, new Object[] { r }));
			}
			case "cancelDeploy" -> {
				String id = soap.load(req, CancelDeploy_element.class).getString();
				CancelDeployResult r = new CancelDeployResult();
				r.setId(id);
				// Nothing is cancelled, because every job is finished when it is created; a known
				// id simply reports done.
				r.setDone(jobs.containsKey(key(id)));
				soap.respond(ex, ns, req.op, null, soap.results(ns, new Object[] { r }));
			}
			case "deployRecentValidation" -> {
				String validated = soap.load(req, DeployRecentValidation_element.class).getValidationId();
				Map<String, byte[]> files = validations.remove(key(validated));
				if (files == null) {
					throw new SoapApis.Fault("INVALID_ID_FIELD", "No validated deployment with id " + validated);
				}
				String id = asyncId();
				jobs.put(key(id), deploy(id, files, false));
				soap.respond(ex, ns, req.op, null, out -> out.writeStringElement(ns, "result", id));
			}
			default -> throw new SoapApis.Fault("UNKNOWN_EXCEPTION", "Operation " + req.op + " is not served by the stand-in org");
		}
	}

	/** A new async id, in the 18-character form. */
	private static String asyncId() {
		return "09S" + UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase() + "AAA";
	}

	/** Jobs are kept under the 15-character form of their id, so either form the client sends finds them. */
	private static String key(String id) {
		return id == null ? "" : id.substring(0, Math.min(15, id.length()));
	}

	private AsyncResult async(String id) {
		AsyncResult r = new AsyncResult();
		r.setDone(false);
		r.setId(id);
		r.setState(AsyncRequestState.Queued);
		return r;
	}

	private Map<String, Object> find(String type, String fullName) {
		for (Map<String, Object> c : components(type)) {
			if (((String) c.get("fullName")).equalsIgnoreCase(fullName)) {
				return c;
			}
		}
		return null;
	}

	private Metadata read(String type, Map<String, Object> c) throws Exception {
		if (type.equalsIgnoreCase("CustomObject")) {
			Map<String, Object> obj = org.object((String) c.get("fullName"));
			CustomObject o = new CustomObject();
			o.setFullName((String) obj.get("name"));
			o.setLabel(Describe.label(obj));
			o.setPluralLabel((String) obj.getOrDefault("labelPlural", Describe.label(obj) + "s"));
			List<CustomField> fields = new ArrayList<>();
			for (Map<String, Object> f : org.fields(obj)) {
				CustomField cf = new CustomField();
				cf.setFullName((String) f.get("name"));
				cf.setLabel(Describe.label(f));
				cf.setDescription((String) f.get("description"));
				cf.setInlineHelpText((String) f.get("helpText"));
				fields.add(cf);
			}
			o.setFields(fields.toArray(new CustomField[0]));
			return o;
		}
		String className = (String) c.get("type");
		Metadata m = (Metadata) Class.forName("com.sforce.soap.metadata." + className).getDeclaredConstructor().newInstance();
		if (m instanceof MetadataWithContent mc && c.get("content") != null) {
			mc.setContent(((String) c.get("content")).getBytes(StandardCharsets.UTF_8));
		} else if (c.get("content") != null) {
			// an XML file of the type (CustomLabels, Translations, Layout ...) is read into its metadata class;
			// a child component (ListView, WorkflowRule ...) is the one element in its parent's file
			String xml = (String) c.get("content");
			org.w3c.dom.Element root = OrgMetadata.parse(xml);
			if (!root.getLocalName().equals(className)) {
				xml = OrgMetadata.serialize(OrgMetadata.children(root, null).get(0));
			}
			XmlInputStream in = new XmlInputStream();
			in.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), "UTF-8");
			m.load(in, soap.typeMapper);
		}
		m.setFullName((String) c.get("fullName"));
		return m;
	}

	/** The zip of the components asked for (members or *), with the package.xml of the request. */
	private RetrieveResult retrieve(RetrieveRequest request) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		List<FileProperties> props = new ArrayList<>();
		StringBuilder pkg = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Package xmlns=\"" + SoapApis.METADATA + "\">\n");
		// a single package has its files at the zip's root, as the org sends it; else under unpackaged/
		String root = request.isSinglePackage() ? "" : "unpackaged/";
		// components that share a file (an object's list views, validation rules ...) are merged into it
		Map<String, org.w3c.dom.Element> merged = new LinkedHashMap<>();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (PackageTypeMembers t : request.getUnpackaged() == null ? new PackageTypeMembers[0] : request.getUnpackaged().getTypes()) {
				pkg.append("    <types>\n");
				for (String member : t.getMembers()) {
					pkg.append("        <members>").append(member).append("</members>\n");
				}
				pkg.append("        <name>").append(t.getName()).append("</name>\n    </types>\n");
				Map<String, Object> type = type(t.getName());
				for (Map<String, Object> c : components(t.getName())) {
					boolean wanted = List.of(t.getMembers()).stream().anyMatch(mb -> mb.equals("*") || mb.equalsIgnoreCase((String) c.get("fullName")));
					if (!wanted) {
						continue;
					}
					String file = root + c.get("fileName");
					String content = String.valueOf(c.get("content"));
					if (content.startsWith("<?xml")) {
						org.w3c.dom.Element into = merged.get(file);
						if (into == null) {
							merged.put(file, OrgMetadata.parse(content));
						} else {
							for (org.w3c.dom.Element child : OrgMetadata.children(OrgMetadata.parse(content), null)) {
								into.appendChild(into.getOwnerDocument().importNode(child, true));
							}
						}
					} else {
						zip.putNextEntry(new ZipEntry(file));
						zip.write(content.getBytes(StandardCharsets.UTF_8));
						zip.closeEntry();
					}
					if (type != null && Boolean.TRUE.equals(type.get("metaFile"))) {
						zip.putNextEntry(new ZipEntry(file + "-meta.xml"));
						zip.write(orgMetadata.metaXml(t.getName(), (String) c.get("fullName")).getBytes(StandardCharsets.UTF_8));
						zip.closeEntry();
					}
					props.add(properties(c));
				}
			}
			for (var file : merged.entrySet()) {
				zip.putNextEntry(new ZipEntry(file.getKey()));
				zip.write(OrgMetadata.serialize(file.getValue().getOwnerDocument()).getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
			pkg.append("    <version>").append(SalesforceStandIn.API).append("</version>\n</Package>\n");
			zip.putNextEntry(new ZipEntry(root + "package.xml"));
			zip.write(pkg.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		RetrieveResult r = new RetrieveResult();
		r.setDone(true);
		r.setFileProperties(props.toArray(new FileProperties[0]));
		r.setStatus(RetrieveStatus.Succeeded);
		r.setSuccess(true);
		r.setZipFile(bytes.toByteArray());
		return r;
	}

	private static Map<String, byte[]> unzip(byte[] zipFile) throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipFile))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (!e.isDirectory()) {
					files.put(e.getName(), zip.readAllBytes());
				}
			}
		}
		return files;
	}

	/** Stores a deployed component's file: a new component, or the new content of one. */
	private Map<String, Object> store(String type, String fullName, String path, String content) {
		Map<String, Object> c = find(type, fullName);
		if (c == null) {
			c = new LinkedHashMap<>();
			c.put("type", type);
			c.put("fullName", fullName);
			c.put("fileName", path);
			org.metadata.add(c);
		}
		c.put("content", content);
		c.put("lastModifiedDate", Org.now());
		return c;
	}

	/** Stores each child element of a deployed file (a list view, a workflow rule) as its own component, Parent.Child. */
	private void storeChildren(String parentName, String path, String content, String element, String childType, String rootType) {
		for (var child : OrgMetadata.childComponents(parentName, content, element).entrySet()) {
			store(childType, child.getKey(), path, OrgMetadata.wrap(rootType, OrgMetadata.serialize(child.getValue())));
		}
	}

	/**
	 * Deletes the members a destructive changes file of the zip names: a CustomField leaves its
	 * object's schema, any other component leaves the org's metadata.
	 */
	private void destroy(Map<String, byte[]> files, String name, boolean checkOnly, List<DeployMessage> successes, List<DeployMessage> failures)
			throws Exception {
		List<DeployMessage> messages = new ArrayList<>();
		for (var file : files.entrySet()) {
			if (!file.getKey().equals(name) && !file.getKey().endsWith("/" + name)) {
				continue;
			}
			org.w3c.dom.NodeList types = OrgMetadata.parse(new String(file.getValue(), StandardCharsets.UTF_8)).getElementsByTagNameNS("*", "types");
			for (int i = 0; i < types.getLength(); i++) {
				org.w3c.dom.Element t = (org.w3c.dom.Element) types.item(i);
				String type = t.getElementsByTagNameNS("*", "name").item(0).getTextContent().trim();
				org.w3c.dom.NodeList members = t.getElementsByTagNameNS("*", "members");
				for (int j = 0; j < members.getLength(); j++) {
					String member = members.item(j).getTextContent().trim();
					boolean found = type.equalsIgnoreCase("CustomField") ? org.hasCustomField(member) : find(type, member) != null;
					DeployMessage m = new DeployMessage();
					m.setFileName(file.getKey());
					m.setFullName(member);
					m.setComponentType(type);
					m.setDeleted(found);
					m.setSuccess(found);
					if (!found) {
						m.setProblem("No " + type + " named: " + member + " found");
						m.setProblemType(DeployProblemType.Error);
					}
					messages.add(m);
				}
			}
		}
		// the deletions are made only when every member to delete was found
		boolean allFound = messages.stream().allMatch(DeployMessage::isSuccess);
		for (DeployMessage m : messages) {
			if (!m.isSuccess()) {
				failures.add(m);
				continue;
			}
			successes.add(m);
			if (!checkOnly && allFound && m.getComponentType().equalsIgnoreCase("CustomField")) {
				org.deleteCustomField(m.getFullName());
			} else if (!checkOnly && allFound) {
				find(m.getComponentType(), m.getFullName()).put("deleted", true);
				orgMetadata.deleted(m.getComponentType(), m.getFullName());
			}
		}
	}

	/** Stores each component file of the zip (by its folder's type), or keeps a check-only one for later. */
	private DeployResult deploy(String id, Map<String, byte[]> files, boolean checkOnly) throws Exception {
		List<DeployMessage> successes = new ArrayList<>();
		List<DeployMessage> failures = new ArrayList<>();
		destroy(files, "destructiveChangesPre.xml", checkOnly, successes, failures);
		// Each component is stored as soon as its file is read, and it stays stored even when
		// another file or a destructive change fails; Salesforce, with rollbackOnError set as
		// production orgs require, saves nothing from a failed deploy.
		for (var file : files.entrySet()) {
			String path = file.getKey().replaceFirst("^[^/]*/(?=[^/]+/)", "");
			if (path.endsWith("package.xml") || path.endsWith("-meta.xml") || path.matches("(.*/)?destructiveChanges(Pre|Post)?\\.xml")) {
				continue;
			}
			String dir = path.contains("/") ? path.substring(0, path.indexOf('/')) : "";
			String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", "");
			Map<String, Object> type = types().stream().filter(t -> dir.equals(t.get("directoryName"))).findFirst().orElse(null);
			DeployMessage m = new DeployMessage();
			m.setFileName(path);
			m.setFullName(name);
			if (type == null) {
				m.setSuccess(false);
				m.setProblem("Unknown type name for folder " + dir);
				m.setProblemType(DeployProblemType.Error);
				failures.add(m);
				continue;
			}
			m.setComponentType((String) type.get("xmlName"));
			Map<String, Object> c = find((String) type.get("xmlName"), name);
			m.setCreated(c == null);
			m.setChanged(c != null);
			m.setSuccess(true);
			String content = new String(file.getValue(), StandardCharsets.UTF_8);
			if (checkOnly) {
				successes.add(m);
				continue;
			}
			switch ((String) type.get("xmlName")) {
				case "CustomObject" -> {
					org.deployObjectFile(name, content);
					storeChildren(name, path, content, "listViews", "ListView", "CustomObject");
					orgMetadata.deployObjectChildren(name, content, org.adminId());
				}
				case "Workflow" -> storeChildren(name, path, content, "rules", "WorkflowRule", "Workflow");
				case "ApexClass", "ApexTrigger" -> {
					store((String) type.get("xmlName"), name, path, content);
					byte[] meta = files.get(file.getKey() + "-meta.xml");
					orgMetadata.deployCode((String) type.get("xmlName"), name, content, meta == null ? null : new String(meta, StandardCharsets.UTF_8),
							org.adminId());
				}
				case "FlowDefinition" -> {
					store((String) type.get("xmlName"), name, path, content);
					orgMetadata.deployFlowDefinition(name, content);
				}
				default -> store((String) type.get("xmlName"), name, path, content);
			}
			successes.add(m);
		}
		destroy(files, "destructiveChanges.xml", checkOnly, successes, failures);
		destroy(files, "destructiveChangesPost.xml", checkOnly, successes, failures);
		if (checkOnly && failures.isEmpty()) {
			validations.put(key(id), files);
		}
		DeployDetails details = new DeployDetails();
		details.setComponentSuccesses(successes.toArray(new DeployMessage[0]));
		details.setComponentFailures(failures.toArray(new DeployMessage[0]));
		DeployResult r = new DeployResult();
		r.setId(id);
		r.setCheckOnly(checkOnly);
		r.setDone(true);
		r.setDetails(details);
		r.setNumberComponentsTotal(successes.size() + failures.size());
		r.setNumberComponentsDeployed(successes.size());
		r.setNumberComponentErrors(failures.size());
		r.setStatus(failures.isEmpty() ? DeployStatus.Succeeded : DeployStatus.Failed);
		r.setSuccess(failures.isEmpty());
		r.setCreatedDate(SoapApis.calendar(null));
		r.setStartDate(SoapApis.calendar(null));
		r.setCompletedDate(SoapApis.calendar(null));
		r.setLastModifiedDate(SoapApis.calendar(null));
		r.setCreatedByName("Admin User");
		return r;
	}
}
