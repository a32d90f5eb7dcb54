/*
 * Turns deployed metadata files into changes to the org's records and schema, and renders records
 * back as metadata components. XML is parsed namespace-aware into DOM elements, and child
 * components are keyed as Parent.Child. Validation rules, Apex code, flows and list views each map
 * onto their records in the shared Org.
 */
package sfstandin;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * How the metadata the stand-in org serves and takes stands in its data: validation rules are the
 * ValidationRule records; an object file's validation rules, list views and fields, and a workflow
 * file's rules, are child components of their own; a deployed trigger or class changes its record
 * (body, and the status of its -meta.xml); a flow definition's active version number picks the
 * active Flow; list view renames, relabels and deletes also change the object's list views and
 * their ListView records.
 */
public class OrgMetadata {
	private final Org org;

	OrgMetadata(Org org) {
		this.org = org;
	}

	static Element parse(String xml) {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw new IllegalArgumentException("Unreadable metadata file: " + e.getMessage(), e);
		}
	}

	/** A node's XML text; a child element without the XML declaration. */
	static String serialize(Node node) {
		try {
			var t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, node.getParentNode() instanceof Element ? "yes" : "no");
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter out = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static List<Element> children(Element parent, String name) {
		return ToolingSoap.children(parent, name);
	}

	static String text(Element parent, String name) {
		return Org.text(parent, name);
	}

	/** A file of one child element in its parent type's root, e.g. one list view in a CustomObject. */
	static String wrap(String rootType, String childXml) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + rootType + " xmlns=\"" + SoapApis.METADATA + "\">\n    " + childXml + "\n</" + rootType + ">\n";
	}

	private static String element(String name, Object value) {
		return value == null ? "" : "<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	/** The ValidationRule components: one per ValidationRule record, in its object's file. */
	List<Map<String, Object>> validationRules() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> rule : org.records("ValidationRule")) {
			if (Boolean.TRUE.equals(rule.get("IsDeleted"))) {
				continue;
			}
			Map<String, Object> c = new LinkedHashMap<>();
			c.put("type", "ValidationRule");
			c.put("fullName", rule.get("EntityDefinitionId") + "." + rule.get("ValidationName"));
			c.put("fileName", "objects/" + rule.get("EntityDefinitionId") + ".object");
			c.put("id", rule.get("Id"));
			c.put("lastModifiedDate", rule.get("LastModifiedDate"));
			c.put("content", wrap("CustomObject", "<validationRules>" + element("fullName", rule.get("ValidationName")) + element("active", rule.get("Active"))
					+ element("description", rule.get("Description")) + element("errorConditionFormula", rule.get("ErrorConditionFormula"))
					+ element("errorDisplayField", rule.get("ErrorDisplayField")) + element("errorMessage", rule.get("ErrorMessage")) + "</validationRules>"));
			list.add(c);
		}
		return list;
	}

	/** The record of an Apex class or trigger, by name. */
	private Map<String, Object> codeRecord(String type, String name) {
		return org.records(type).stream().filter(r -> name.equalsIgnoreCase((String) r.get("Name")) && !Boolean.TRUE.equals(r.get("IsDeleted")))
				.findFirst().orElse(null);
	}

	/** The -meta.xml of an Apex class or trigger (or other code component), with its record's status. */
	String metaXml(String type, String fullName) {
		Map<String, Object> rec = org.object(type) == null ? null : codeRecord(type, fullName);
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + type + " xmlns=\"" + SoapApis.METADATA + "\">\n    <apiVersion>"
				+ (rec == null || rec.get("ApiVersion") == null ? SalesforceStandIn.API : rec.get("ApiVersion")) + "</apiVersion>\n    <status>"
				+ (rec == null || rec.get("Status") == null ? "Active" : rec.get("Status")) + "</status>\n</" + type + ">\n";
	}

	/**
	 * The child components a deployed file holds (ListView, ValidationRule, WorkflowRule), each
	 * named Parent.Child, as full name to its element.
	 */
	static Map<String, Element> childComponents(String parentName, String xml, String element) {
		Map<String, Element> found = new LinkedHashMap<>();
		for (Element child : children(parse(xml), element)) {
			found.put(parentName + "." + text(child, "fullName"), child);
		}
		return found;
	}

	/**
	 * A deployed object file's validation rules become ValidationRule records (new or changed),
	 * and its list views change the object's list views and their records.
	 */
	void deployObjectChildren(String objectName, String xml, String userId) {
		for (var e : childComponents(objectName, xml, "validationRules").entrySet()) {
			Element def = e.getValue();
			Map<String, Object> rule = org.records("ValidationRule").stream()
					.filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted")) && e.getKey().equalsIgnoreCase(r.get("EntityDefinitionId") + "." + r.get("ValidationName")))
					.findFirst().orElse(null);
			if (rule == null) {
				rule = org.insert("ValidationRule", new LinkedHashMap<>(Map.of("ValidationName", text(def, "fullName"), "EntityDefinitionId", objectName,
						"ManageableState", "unmanaged")), userId);
			}
			rule.put("Active", Boolean.valueOf(text(def, "active")));
			for (String[] f : new String[][] { { "Description", "description" }, { "ErrorConditionFormula", "errorConditionFormula" },
					{ "ErrorDisplayField", "errorDisplayField" }, { "ErrorMessage", "errorMessage" } }) {
				rule.put(f[0], text(def, f[1]));
			}
			rule.put("LastModifiedDate", Org.now());
			rule.put("LastModifiedById", userId);
		}
		for (var e : childComponents(objectName, xml, "listViews").entrySet()) {
			listViewChanged(e.getKey(), e.getKey(), text(e.getValue(), "label"), false);
		}
	}

	/** A deployed class or trigger (with its -meta.xml, when the zip has one) changes or adds its record. */
	void deployCode(String type, String name, String body, String metaXml, String userId) {
		Map<String, Object> rec = codeRecord(type, name);
		if (rec == null) {
			Map<String, Object> values = new LinkedHashMap<>(Map.of("Name", name, "Status", "Active", "Body", body));
			if (type.equals("ApexTrigger")) {
				// TableEnumOrId is taken from the object name in the trigger header; a real org
				// stores the name only for standard objects and the custom object's Id for custom
				// ones.
				values.put("TableEnumOrId", body.replaceAll("(?s).*?\\btrigger\\s+\\w+\\s+on\\s+(\\w+).*", "$1"));
			}
			rec = org.insert(type, values, userId);
		}
		// The body is stored as sent, without compiling; a real deploy compiles Apex and fails the
		// deployment on a compile error.
		rec.put("Body", body);
		if (metaXml != null) {
			Element meta = parse(metaXml);
			if (text(meta, "status") != null) {
				rec.put("Status", text(meta, "status"));
			}
			if (text(meta, "apiVersion") != null) {
				rec.put("ApiVersion", Double.valueOf(text(meta, "apiVersion")));
			}
		}
		rec.put("LastModifiedDate", Org.now());
		rec.put("LastModifiedById", userId);
		Org.derive(org.object(type), rec);
	}

	/**
	 * A deployed flow definition activates the Flow of its active version number (the active one
	 * before becomes obsolete), or none when it names no active version.
	 */
	void deployFlowDefinition(String name, String xml) {
		Map<String, Object> definition = org.records("FlowDefinition").stream().filter(r -> name.equalsIgnoreCase((String) r.get("DeveloperName")))
				.findFirst().orElse(null);
		if (definition == null) {
			return;
		}
		String version = text(parse(xml), "activeVersionNumber");
		Map<String, Object> active = null;
		for (Map<String, Object> flow : org.records("Flow")) {
			if (!Org.sameId((String) flow.get("DefinitionId"), (String) definition.get("Id"))) {
				continue;
			}
			if (version != null && Integer.parseInt(version) == ((Number) flow.get("VersionNumber")).intValue()) {
				active = flow;
				flow.put("Status", "Active");
			} else if ("Active".equals(flow.get("Status"))) {
				flow.put("Status", "Obsolete");
			}
		}
		definition.put("ActiveVersionId", active == null ? null : active.get("Id"));
		definition.put("LastModifiedDate", Org.now());
	}

	/** A deleted ValidationRule leaves the records; a deleted list view leaves the object's list views. */
	void deleted(String type, String fullName) {
		if (type.equalsIgnoreCase("ValidationRule")) {
			org.records("ValidationRule").stream().filter(r -> fullName.equalsIgnoreCase(r.get("EntityDefinitionId") + "." + r.get("ValidationName")))
					.forEach(r -> r.put("IsDeleted", true));
		} else if (type.equalsIgnoreCase("ListView")) {
			listViewChanged(fullName, null, null, true);
		} else if (List.of("ApexClass", "ApexTrigger").contains(type) && codeRecord(type, fullName) != null) {
			codeRecord(type, fullName).put("IsDeleted", true);
		}
	}

	/**
	 * A list view (Object.DeveloperName) renamed, relabelled or deleted: the object's list views
	 * (served by the REST list views) and the ListView records follow.
	 */
	@SuppressWarnings("unchecked")
	void listViewChanged(String fullName, String newFullName, String label, boolean deleted) {
		Map<String, Object> obj = org.object(fullName.substring(0, Math.max(0, fullName.indexOf('.'))));
		if (obj == null) {
			return;
		}
		String developerName = fullName.substring(fullName.indexOf('.') + 1);
		List<Map<String, Object>> views = (List<Map<String, Object>>) obj.computeIfAbsent("listViews", k -> new ArrayList<>());
		Map<String, Object> view = views.stream().filter(v -> developerName.equalsIgnoreCase((String) v.get("developerName"))).findFirst().orElse(null);
		Map<String, Object> rec = org.records("ListView").stream().filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted"))
				&& developerName.equalsIgnoreCase((String) r.get("DeveloperName")) && obj.get("name").toString().equalsIgnoreCase((String) r.get("SobjectType")))
				.findFirst().orElse(null);
		if (deleted) {
			views.remove(view);
			if (rec != null) {
				rec.put("IsDeleted", true);
			}
			return;
		}
		String newName = newFullName.substring(newFullName.indexOf('.') + 1);
		if (rec == null) {
			rec = org.insert("ListView", new LinkedHashMap<>(Map.of("Name", label == null ? newName : label, "DeveloperName", newName,
					"SobjectType", obj.get("name"), "IsSoqlCompatible", true)), org.adminId());
		}
		if (view == null) {
			view = new LinkedHashMap<>(Map.of("id", rec.get("Id"), "columns", List.of("Id")));
			views.add(view);
		}
		view.put("developerName", newName);
		rec.put("DeveloperName", newName);
		if (label != null) {
			view.put("label", label);
			rec.put("Name", label);
		}
		rec.put("LastModifiedDate", Org.now());
	}
}
