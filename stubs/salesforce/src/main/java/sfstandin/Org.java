/*
 * Loads an org's schema, records, logins and metadata components from a JSON file into maps keyed
 * by lower-case object name, then answers lookups, inserts and schema changes from memory. Records
 * are plain field-name maps, and Ids come from one shared counter. The methods that change the
 * shared lists are synchronized on the org.
 */
package sfstandin;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in Salesforce org: the data of the org that the stand-in server serves, loaded from a JSON
 * file (stubs/salesforce/org.json). It holds the objects' schema, their records, the logins, and
 * the metadata components; every answer of the server is computed from it. Changes (DML, deploys,
 * trace flags) live in memory for the life of the server.
 */
public class Org {
	static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'+0000'").withZone(ZoneOffset.UTC);

	final Map<String, Object> data;
	/** Object name (lower case) to its schema: name, label, keyPrefix, custom, tooling, fields. */
	final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
	/** Object name (lower case) to its records, each a map from field name to value. */
	final Map<String, List<Map<String, Object>>> records = new LinkedHashMap<>();
	/** Metadata components: type, fullName, fileName, content, lastModifiedDate. */
	final List<Map<String, Object>> metadata;
	final String orgId;
	final String orgName;
	/** The first login's user, who owns what the org's data and deploys bring. */
	private final String adminId;
	final long startedAt = System.currentTimeMillis();
	volatile long schemaModifiedAt = startedAt;
	private final AtomicLong idCounter = new AtomicLong(100);

	@SuppressWarnings("unchecked")
	public Org(File file) throws Exception {
		data = new ObjectMapper().readValue(file, Map.class);
		orgId = (String) data.get("orgId");
		orgName = (String) data.get("orgName");
		for (Map<String, Object> obj : (List<Map<String, Object>>) data.get("objects")) {
			List<Map<String, Object>> fields = new ArrayList<>();
			fields.add(field("Id", "id"));
			fields.add(field("IsDeleted", "boolean"));
			fields.addAll((List<Map<String, Object>>) obj.getOrDefault("fields", List.of()));
			for (String audit : List.of("CreatedDate", "LastModifiedDate", "SystemModstamp")) {
				fields.add(field(audit, "datetime"));
			}
			for (String audit : List.of("CreatedById", "LastModifiedById")) {
				Map<String, Object> f = field(audit, "reference");
				f.put("referenceTo", List.of("User"));
				f.put("relationshipName", audit.replace("Id", ""));
				fields.add(f);
			}
			obj.put("fields", fields);
			objects.put(key(obj), obj);
			records.put(key(obj), new ArrayList<>());
		}
		Map<String, List<Map<String, Object>>> given = (Map<String, List<Map<String, Object>>>) data.get("records");
		adminId = (String) ((Map<String, Object>) ((List<?>) data.get("logins")).get(0)).get("userId");
		for (var entry : given.entrySet()) {
			for (Map<String, Object> rec : entry.getValue()) {
				insert(entry.getKey(), new LinkedHashMap<>(rec), adminId);
			}
		}
		metadata = (List<Map<String, Object>>) data.get("metadata");
		profilePermissions();
		addDefinitions(adminId);
	}

	/**
	 * A profile's system permissions are those of the permission set it owns: Profile gets the
	 * Permissions* fields of PermissionSet, and each profile the values of its own set.
	 */
	private void profilePermissions() {
		fields(object("Profile")).addAll(fields(object("PermissionSet")).stream().filter(f -> ((String) f.get("name")).startsWith("Permissions")).toList());
		for (Map<String, Object> set : records("PermissionSet")) {
			copyPermissions(set);
		}
	}

	/** Copies a profile's or permission set's Permissions* values to its counterpart (the profile and the set it owns). */
	synchronized void copyPermissions(Map<String, Object> rec) {
		for (Map<String, Object> set : records("PermissionSet")) {
			Map<String, Object> profile = Boolean.TRUE.equals(set.get("IsOwnedByProfile")) ? findById((String) set.get("ProfileId")) : null;
			Map<String, Object> other = set == rec ? profile : profile == rec ? set : null;
			if (other != null) {
				rec.forEach((k, v) -> {
					if (k.startsWith("Permissions")) {
						other.put(k, v);
					}
				});
			}
		}
	}

	/**
	 * EntityDefinition and FieldDefinition, the org's own description of its objects and fields,
	 * computed from the schema of every other object.
	 */
	private void addDefinitions(String adminId) {
		List<Map<String, Object>> described = new ArrayList<>(objects.values());
		Map<String, Object> entity = new LinkedHashMap<>(Map.of("name", "EntityDefinition", "label", "Entity Definition", "keyPrefix", "4ie"));
		Map<String, Object> fieldDef = new LinkedHashMap<>(Map.of("name", "FieldDefinition", "label", "Field Definition", "keyPrefix", "4fd"));
		List<Map<String, Object>> entityFields = new ArrayList<>(List.of(field("Id", "id")));
		for (String f : List.of("QualifiedApiName", "DurableId", "MasterLabel", "KeyPrefix", "ExternalSharingModel", "InternalSharingModel")) {
			entityFields.add(field(f, "string"));
		}
		for (String f : List.of("IsAutoActivityCaptureEnabled", "IsEverCreatable", "IsEverDeletable", "IsEverUpdatable", "IsSearchLayoutable",
				"IsCompactLayoutable", "IsWorkflowEnabled", "IsCustomizable", "IsProcessEnabled")) {
			entityFields.add(field(f, "boolean"));
		}
		entity.put("fields", entityFields);
		List<Map<String, Object>> fieldFields = new ArrayList<>(List.of(field("Id", "id")));
		for (String f : List.of("DeveloperName", "QualifiedApiName", "MasterLabel", "DataType", "NamespacePrefix")) {
			fieldFields.add(field(f, "string"));
		}
		for (String f : List.of("IsCompactLayoutable", "IsFieldHistoryTracked", "IsIndexed", "IsListFilterable", "IsListSortable",
				"IsListVisible", "IsWorkflowFilterable")) {
			fieldFields.add(field(f, "boolean"));
		}
		Map<String, Object> ref = field("EntityDefinitionId", "reference");
		ref.put("referenceTo", List.of("EntityDefinition"));
		ref.put("relationshipName", "EntityDefinition");
		fieldFields.add(ref);
		fieldDef.put("fields", fieldFields);
		objects.put("entitydefinition", entity);
		objects.put("fielddefinition", fieldDef);
		records.put("entitydefinition", new ArrayList<>());
		records.put("fielddefinition", new ArrayList<>());
		for (Map<String, Object> obj : described) {
			String name = (String) obj.get("name");
			Map<String, Object> e = new LinkedHashMap<>();
			e.put("QualifiedApiName", name);
			e.put("DurableId", name);
			e.put("MasterLabel", obj.getOrDefault("label", name));
			e.put("KeyPrefix", obj.get("keyPrefix"));
			// Every object gets Private external and ReadWrite internal sharing here, whereas a
			// real org reports each object's own sharing settings.
			e.put("ExternalSharingModel", "Private");
			e.put("InternalSharingModel", "ReadWrite");
			for (String f : List.of("IsEverCreatable", "IsEverDeletable", "IsEverUpdatable", "IsSearchLayoutable", "IsCompactLayoutable",
					"IsWorkflowEnabled", "IsCustomizable", "IsProcessEnabled")) {
				e.put(f, true);
			}
			e.put("IsAutoActivityCaptureEnabled", false);
			insert("EntityDefinition", e, adminId);
			for (Map<String, Object> f : fields(obj)) {
				Map<String, Object> d = new LinkedHashMap<>();
				d.put("DeveloperName", ((String) f.get("name")).replace("__c", ""));
				d.put("QualifiedApiName", f.get("name"));
				d.put("MasterLabel", f.getOrDefault("label", f.get("name")));
				d.put("DataType", f.get("type"));
				d.put("IsCompactLayoutable", true);
				d.put("IsFieldHistoryTracked", false);
				// IsIndexed is true here only for Id and reference fields; a real org also reports
				// fields such as Name, CreatedDate and SystemModstamp as indexed.
				d.put("IsIndexed", "Id".equals(f.get("name")) || "reference".equals(f.get("type")));
				d.put("IsListFilterable", true);
				d.put("IsListSortable", true);
				d.put("IsListVisible", true);
				d.put("IsWorkflowFilterable", true);
				d.put("EntityDefinitionId", name);
				insert("FieldDefinition", d, adminId);
			}
		}
	}

	private static Map<String, Object> field(String name, String type) {
		Map<String, Object> f = new LinkedHashMap<>();
		f.put("name", name);
		f.put("type", type);
		return f;
	}

	/**
	 * Deployed object files join the schema: each field of a CustomObject file (or the CustomField
	 * it holds) is added to the object, which is created first when it is a new custom object.
	 */
	@SuppressWarnings("unchecked")
	synchronized void deployObjectFile(String objectName, String xml) {
		org.w3c.dom.Element root = OrgMetadata.parse(xml);
		Map<String, Object> obj = object(objectName);
		if (obj == null) {
			obj = new LinkedHashMap<>();
			obj.put("name", objectName);
			obj.put("label", Objects.requireNonNullElse(text(root, "label"), objectName));
			obj.put("labelPlural", Objects.requireNonNullElse(text(root, "pluralLabel"), objectName));
			obj.put("keyPrefix", "a" + String.format("%02d", objects.size() % 100));
			// A new custom object gets only Id and Name here, while one created in a real org also
			// has IsDeleted and audit fields such as CreatedDate, CreatedById, LastModifiedDate
			// and SystemModstamp.
			List<Map<String, Object>> fields = new ArrayList<>();
			fields.add(field("Id", "id"));
			Map<String, Object> name = field("Name", "string");
			name.put("length", 80);
			fields.add(name);
			obj.put("fields", fields);
			objects.put(key(obj), obj);
			records.put(key(obj), new ArrayList<>());
		}
		List<org.w3c.dom.Element> defs = new ArrayList<>();
		if (root.getLocalName().equals("CustomField")) {
			defs.add(root);
		} else {
			for (org.w3c.dom.Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof org.w3c.dom.Element && "fields".equals(n.getLocalName())) {
					defs.add((org.w3c.dom.Element) n);
				}
			}
		}
		List<Map<String, Object>> fields = (List<Map<String, Object>>) obj.get("fields");
		for (org.w3c.dom.Element def : defs) {
			String fullName = text(def, "fullName");
			String fieldName = fullName.substring(fullName.indexOf('.') + 1);
			// A field that already exists is left as it is, while a real deploy updates that
			// field's definition to match the file.
			if (fields.stream().anyMatch(f -> fieldName.equalsIgnoreCase((String) f.get("name")))) {
				continue;
			}
			String type = Objects.requireNonNullElse(text(def, "type"), "Text");
			Map<String, Object> f = field(fieldName, METADATA_TO_DESCRIBE_TYPES.getOrDefault(type, type.toLowerCase()));
			f.put("label", Objects.requireNonNullElse(text(def, "label"), fieldName));
			if (text(def, "length") != null) {
				f.put("length", Integer.valueOf(text(def, "length")));
			}
			if (text(def, "referenceTo") != null) {
				f.put("referenceTo", List.of(text(def, "referenceTo")));
			}
			for (String number : List.of("precision", "scale")) {
				if (text(def, number) != null) {
					f.put(number, Integer.valueOf(text(def, number)));
				}
			}
			List<String> values = new ArrayList<>();
			org.w3c.dom.NodeList valueSet = def.getElementsByTagNameNS("*", "valueSetDefinition");
			for (org.w3c.dom.Node n = valueSet.getLength() == 0 ? null : valueSet.item(0).getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof org.w3c.dom.Element value && "value".equals(n.getLocalName())) {
					values.add(text(value, "fullName"));
				}
			}
			if (!values.isEmpty()) {
				f.put("picklistValues", values);
			}
			fields.add(f);
		}
		schemaModifiedAt = System.currentTimeMillis();
	}

	/** Whether a custom field (Object.Field__c) is in the schema. */
	boolean hasCustomField(String fullName) {
		Map<String, Object> obj = object(fullName.substring(0, Math.max(0, fullName.indexOf('.'))));
		return obj != null && fullName.endsWith("__c") && field(obj, fullName.substring(fullName.indexOf('.') + 1)) != null;
	}

	/** A deleted custom field (Object.Field__c) leaves its object's schema. */
	synchronized void deleteCustomField(String fullName) {
		Map<String, Object> obj = object(fullName.substring(0, fullName.indexOf('.')));
		fields(obj).remove(field(obj, fullName.substring(fullName.indexOf('.') + 1)));
		schemaModifiedAt = System.currentTimeMillis();
	}

	private static final Map<String, String> METADATA_TO_DESCRIBE_TYPES = Map.ofEntries(Map.entry("Text", "string"),
			Map.entry("Number", "double"), Map.entry("Checkbox", "boolean"), Map.entry("DateTime", "datetime"),
			Map.entry("LongTextArea", "textarea"), Map.entry("Html", "textarea"), Map.entry("Lookup", "reference"),
			Map.entry("MasterDetail", "reference"), Map.entry("MultiselectPicklist", "multipicklist"),
			Map.entry("AutoNumber", "string"), Map.entry("EncryptedText", "encryptedstring"));

	/** The text of an element's first child element of that name, or null. */
	static String text(org.w3c.dom.Element parent, String name) {
		for (org.w3c.dom.Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof org.w3c.dom.Element && name.equals(n.getLocalName())) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}

	static String key(Map<String, Object> obj) {
		return ((String) obj.get("name")).toLowerCase();
	}

	public Map<String, Object> object(String name) {
		return name == null ? null : objects.get(name.toLowerCase());
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> fields(Map<String, Object> obj) {
		return (List<Map<String, Object>>) obj.get("fields");
	}

	public Map<String, Object> field(Map<String, Object> obj, String name) {
		for (Map<String, Object> f : fields(obj)) {
			if (((String) f.get("name")).equalsIgnoreCase(name)) {
				return f;
			}
		}
		return null;
	}

	/** The reference field whose relationship name is the given one, e.g. Account on Contact. */
	public Map<String, Object> relationship(Map<String, Object> obj, String relationshipName) {
		for (Map<String, Object> f : fields(obj)) {
			if (relationshipName.equalsIgnoreCase((String) f.get("relationshipName"))) {
				return f;
			}
		}
		return null;
	}

	/** Child relationships of an object, computed from the reference fields of every object. */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> childRelationships(Map<String, Object> parent) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map<String, Object> child : objects.values()) {
			for (Map<String, Object> f : fields(child)) {
				List<String> refs = (List<String>) f.get("referenceTo");
				if (refs != null && refs.stream().anyMatch(r -> r.equalsIgnoreCase((String) parent.get("name")))) {
					Map<String, Object> rel = new LinkedHashMap<>();
					rel.put("cascadeDelete", false);
					rel.put("childSObject", child.get("name"));
					rel.put("deprecatedAndHidden", false);
					rel.put("field", f.get("name"));
					rel.put("junctionIdListNames", List.of());
					rel.put("junctionReferenceTo", List.of());
					rel.put("relationshipName", f.get("childRelationshipName"));
					rel.put("restrictedDelete", false);
					result.add(rel);
				}
			}
		}
		return result;
	}

	public List<Map<String, Object>> records(String objectName) {
		if (objectName.equalsIgnoreCase("EntityLimit")) {
			entityLimits();
		}
		return records.get(objectName.toLowerCase());
	}

	/** Limit type, label and maximum of the EntityLimit rows, in that order. */
	private static final String[][] ENTITY_LIMITS = { { "CustomFields", "Custom Fields", "500" },
			{ "CustomRelationship", "Custom Relationship Fields", "40" }, { "ActiveValidationRules", "Active Validation Rules", "500" } };

	/**
	 * EntityLimit, computed again at each read from the schema and records as they stand: per
	 * described object, its custom fields, its custom relationship fields and its active
	 * validation rules against their maximum.
	 */
	private synchronized void entityLimits() {
		List<Map<String, Object>> rows = new ArrayList<>();
		int n = 0;
		for (Map<String, Object> entity : records.get("entitydefinition")) {
			Map<String, Object> obj = object((String) entity.get("QualifiedApiName"));
			n++;
			if (obj == null) {
				continue;
			}
			List<Map<String, Object>> custom = fields(obj).stream().filter(f -> ((String) f.get("name")).endsWith("__c")).toList();
			long rules = records.get("validationrule").stream().filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted"))
					&& Boolean.TRUE.equals(r.get("Active")) && obj.get("name").toString().equalsIgnoreCase((String) r.get("EntityDefinitionId"))).count();
			long[] used = { custom.size(), custom.stream().filter(f -> "reference".equals(f.get("type"))).count(), rules };
			for (int i = 0; i < ENTITY_LIMITS.length; i++) {
				Map<String, Object> row = new LinkedHashMap<>();
				row.put("Id", "4el" + String.format("%09d%03d", n, i) + "AAA");
				row.put("IsDeleted", false);
				row.put("Label", ENTITY_LIMITS[i][1]);
				row.put("Type", ENTITY_LIMITS[i][0]);
				// The maximums are the same fixed numbers for every object here; in a real org
				// they depend on the edition and its licences.
				row.put("Max", Integer.parseInt(ENTITY_LIMITS[i][2]));
				row.put("Remaining", Integer.parseInt(ENTITY_LIMITS[i][2]) - used[i]);
				row.put("EntityDefinitionId", entity.get("Id"));
				rows.add(row);
			}
		}
		records.put("entitylimit", rows);
	}

	public Map<String, Object> findById(String id) {
		if (id == null || id.length() < 15) {
			// an EntityDefinition is referred to by its DurableId, a standard object's name
			return id == null ? null : records.getOrDefault("entitydefinition", List.of()).stream().filter(e -> id.equals(e.get("DurableId"))).findFirst().orElse(null);
		}
		for (var entry : objects.entrySet()) {
			// objects without records of their own (AggregateResult) have no key prefix
			if (entry.getValue().get("keyPrefix") != null && id.startsWith((String) entry.getValue().get("keyPrefix"))) {
				for (Map<String, Object> rec : records.get(entry.getKey())) {
					if (sameId(id, (String) rec.get("Id"))) {
						return rec;
					}
				}
			}
		}
		return null;
	}

	public Map<String, Object> objectOfId(String id) {
		for (Map<String, Object> obj : objects.values()) {
			if (id != null && obj.get("keyPrefix") != null && id.startsWith((String) obj.get("keyPrefix"))) {
				return obj;
			}
		}
		return null;
	}

	static boolean sameId(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		return a.substring(0, Math.min(15, a.length())).equals(b.substring(0, Math.min(15, b.length())));
	}

	public synchronized String newId(Map<String, Object> obj) {
		String prefix = (String) obj.get("keyPrefix");
		// Id bodies are base 36 in upper case, drawn from one counter for all objects, while real
		// Ids use case-sensitive base-62 characters.
		String body = Long.toString(idCounter.incrementAndGet(), 36).toUpperCase();
		String id = prefix + "0".repeat(12 - body.length()) + body;
		// The last three characters are always AAA here; in a real 18-character Id they are a
		// checksum computed from the case of the first 15 characters, so they vary.
		return id + "AAA";
	}

	String adminId() {
		return adminId;
	}

	public static String now() {
		return DATETIME.format(Instant.now());
	}

	/** Adds a record with its Id and audit fields (and a User's UserType); field names take the schema's spelling. */
	public synchronized Map<String, Object> insert(String objectName, Map<String, Object> values, String userId) {
		Map<String, Object> obj = object(objectName);
		Map<String, Object> rec = new LinkedHashMap<>();
		for (var entry : values.entrySet()) {
			Map<String, Object> f = field(obj, entry.getKey());
			// Names that match no field are kept as given, and required fields are not checked; a
			// real insert rejects a field the object does not have.
			rec.put(f == null ? entry.getKey() : (String) f.get("name"), entry.getValue());
		}
		rec.putIfAbsent("Id", newId(obj));
		rec.putIfAbsent("IsDeleted", false);
		String now = now();
		rec.putIfAbsent("CreatedDate", now);
		rec.putIfAbsent("LastModifiedDate", now);
		rec.putIfAbsent("SystemModstamp", now);
		rec.putIfAbsent("CreatedById", userId);
		rec.putIfAbsent("LastModifiedById", userId);
		if (obj.get("name").equals("User")) {
			rec.putIfAbsent("UserType", "Standard");
		}
		derive(obj, rec);
		records(objectName).add(rec);
		return rec;
	}

	private static final java.util.regex.Pattern TRIGGER = java.util.regex.Pattern.compile("(?is)\\btrigger\\s+\\w+\\s+on\\s+\\w+\\s*\\(([^)]*)\\)");

	/**
	 * Fields the org computes from others: the Name of a User or Contact (first and last name);
	 * from a record's Body, an Attachment's BodyLength (the size of its base64 Body), an
	 * ApexTrigger's Usage* flags (the events its header names) and its length without comments.
	 */
	static void derive(Map<String, Object> obj, Map<String, Object> rec) {
		if (List.of("User", "Contact").contains(obj.get("name")) && rec.get("LastName") != null) {
			rec.put("Name", (rec.get("FirstName") == null ? "" : rec.get("FirstName") + " ") + rec.get("LastName"));
		}
		if (rec.get("Body") == null) {
			return;
		}
		String body = String.valueOf(rec.get("Body"));
		if (obj.get("name").equals("Attachment")) {
			rec.put("BodyLength", java.util.Base64.getMimeDecoder().decode(body).length);
		} else if (obj.get("name").equals("ApexTrigger")) {
			java.util.regex.Matcher m = TRIGGER.matcher(body);
			String events = m.find() ? m.group(1).toLowerCase().replaceAll("\\s+", " ") : "";
			for (String usage : List.of("UsageBeforeInsert", "UsageAfterInsert", "UsageBeforeUpdate", "UsageAfterUpdate", "UsageBeforeDelete",
					"UsageAfterDelete", "UsageAfterUndelete")) {
				rec.put(usage, events.contains(usage.substring(5).replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase()));
			}
			rec.put("UsageIsBulk", true);
			// IsValid is always true and the body is never compiled here, unlike a real org, which
			// compiles the trigger.
			rec.put("IsValid", true);
			rec.put("LengthWithoutComments", body.replaceAll("(?s)/\\*.*?\\*/|//[^\\n]*", "").length());
		}
	}

	/** Sorted copy of a record's fields, for a single-record answer. */
	public static Map<String, Object> sorted(Map<String, Object> rec) {
		return new TreeMap<>(rec);
	}
}
