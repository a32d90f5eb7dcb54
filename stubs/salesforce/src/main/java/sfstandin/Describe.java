package sfstandin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describe answers of the stand-in org (REST describeGlobal and sobjects/X/describe, Tooling
 * describeSObject), computed from an object's schema in the org's data: what the data leaves out
 * takes the value a plain custom object or field of that type has.
 */
public class Describe {

	static String label(Map<String, Object> schema) {
		Object label = schema.get("label");
		return label != null ? (String) label : ((String) schema.get("name")).replace("__c", "").replace('_', ' ');
	}

	static Map<String, Object> urls(Map<String, Object> obj, String apiPath) {
		String base = apiPath + "/sobjects/" + obj.get("name");
		return Map.of("sobject", base, "describe", base + "/describe", "rowTemplate", base + "/{ID}");
	}

	static Map<String, Object> summary(Map<String, Object> obj, String apiPath) {
		Map<String, Object> s = new LinkedHashMap<>();
		boolean custom = ((String) obj.get("name")).endsWith("__c");
		s.put("activateable", false);
		s.put("createable", true);
		s.put("custom", custom);
		s.put("customSetting", false);
		s.put("deletable", true);
		s.put("deprecatedAndHidden", false);
		s.put("feedEnabled", false);
		s.put("hasSubtypes", false);
		s.put("isSubtype", false);
		s.put("keyPrefix", obj.get("keyPrefix"));
		s.put("label", label(obj));
		s.put("labelPlural", obj.getOrDefault("labelPlural", label(obj) + "s"));
		s.put("layoutable", true);
		// Every object reports mergeable false here, while Salesforce reports true for Account,
		// Contact and Lead, whose records can be merged.
		s.put("mergeable", false);
		s.put("mruEnabled", true);
		s.put("name", obj.get("name"));
		s.put("queryable", true);
		s.put("replicateable", true);
		s.put("retrieveable", true);
		s.put("searchable", true);
		s.put("triggerable", true);
		s.put("undeletable", true);
		s.put("updateable", true);
		s.put("urls", urls(obj, apiPath));
		return s;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> field(Map<String, Object> f) {
		String name = (String) f.get("name");
		String type = (String) f.get("type");
		boolean system = List.of("Id", "IsDeleted", "CreatedDate", "CreatedById", "LastModifiedDate", "LastModifiedById", "SystemModstamp").contains(name);
		Map<String, Object> d = new LinkedHashMap<>();
		d.put("aggregatable", !type.equals("textarea"));
		d.put("autoNumber", false);
		d.put("byteLength", ((Number) f.getOrDefault("length", type.equals("id") || type.equals("reference") ? 18 : 0)).intValue() * 3);
		d.put("calculated", f.containsKey("formula"));
		d.put("calculatedFormula", f.get("formula"));
		d.put("cascadeDelete", false);
		d.put("caseSensitive", false);
		d.put("controllerName", null);
		d.put("createable", !system && !f.containsKey("formula"));
		d.put("custom", name.endsWith("__c"));
		d.put("defaultValue", f.get("defaultValue"));
		d.put("defaultValueFormula", null);
		d.put("defaultedOnCreate", system || type.equals("boolean"));
		d.put("dependentPicklist", false);
		d.put("deprecatedAndHidden", false);
		d.put("digits", 0);
		d.put("encrypted", false);
		d.put("externalId", Boolean.TRUE.equals(f.get("externalId")));
		d.put("filterable", !type.equals("textarea"));
		d.put("groupable", !List.of("textarea", "double", "currency", "datetime").contains(type));
		d.put("htmlFormatted", false);
		d.put("idLookup", name.equals("Id") || Boolean.TRUE.equals(f.get("externalId")));
		d.put("inlineHelpText", f.get("helpText"));
		d.put("label", label(f).replace(" Id", "").replace("Id", "Id"));
		d.put("length", ((Number) f.getOrDefault("length", type.equals("id") || type.equals("reference") ? 18 : 0)).intValue());
		d.put("name", name);
		d.put("nameField", name.equals("Name"));
		d.put("namePointing", false);
		d.put("nillable", !system && !Boolean.TRUE.equals(f.get("required")) && !type.equals("boolean"));
		d.put("permissionable", !system && !Boolean.TRUE.equals(f.get("required")));
		List<Map<String, Object>> values = new ArrayList<>();
		for (Object v : (List<Object>) f.getOrDefault("picklistValues", List.of())) {
			values.add(Map.of("active", true, "defaultValue", false, "label", v, "value", v));
		}
		d.put("picklistValues", values);
		d.put("precision", f.getOrDefault("precision", 0));
		d.put("referenceTo", f.getOrDefault("referenceTo", List.of()));
		d.put("relationshipName", f.get("relationshipName"));
		d.put("restrictedPicklist", false);
		d.put("scale", f.getOrDefault("scale", 0));
		d.put("soapType", soapType(type));
		d.put("sortable", !type.equals("textarea"));
		d.put("type", type);
		d.put("unique", Boolean.TRUE.equals(f.get("unique")));
		d.put("updateable", !system && !f.containsKey("formula"));
		return d;
	}

	static String soapType(String type) {
		switch (type) {
			case "id": case "reference": return "tns:ID";
			case "boolean": return "xsd:boolean";
			case "int": return "xsd:int";
			case "double": case "currency": case "percent": return "xsd:double";
			case "date": return "xsd:date";
			case "base64": return "xsd:base64Binary";
			case "datetime": return "xsd:dateTime";
			default: return "xsd:string";
		}
	}

	/**
	 * The values of FieldPermissions.Field: Object.Field for each permissionable field, as the
	 * schema now stands, of the objects its SobjectType picklist names.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> permissionableFields(Org org, Map<String, Object> fieldPermissions) {
		List<Map<String, Object>> values = new ArrayList<>();
		for (Object name : (List<Object>) org.field(fieldPermissions, "SobjectType").get("picklistValues")) {
			Map<String, Object> obj = org.object((String) name);
			for (Map<String, Object> f : obj == null ? List.<Map<String, Object>>of() : org.fields(obj)) {
				if (Boolean.TRUE.equals(field(f).get("permissionable"))) {
					String value = obj.get("name") + "." + f.get("name");
					values.add(Map.of("active", true, "defaultValue", false, "label", value, "value", value));
				}
			}
		}
		return values;
	}

	static Map<String, Object> object(Org org, Map<String, Object> obj, String apiPath) {
		Map<String, Object> d = summary(obj, apiPath);
		List<Map<String, Object>> fields = new ArrayList<>();
		for (Map<String, Object> f : org.fields(obj)) {
			fields.add(field(f));
			if (obj.get("name").equals("FieldPermissions") && f.get("name").equals("Field")) {
				fields.get(fields.size() - 1).put("picklistValues", permissionableFields(org, obj));
			}
		}
		d.put("childRelationships", org.childRelationships(obj));
		d.put("fields", fields);
		d.put("recordTypeInfos", List.of(Map.of("active", true, "available", true, "defaultRecordTypeMapping", true,
				"developerName", "Master", "master", true, "name", "Master", "recordTypeId", "012000000000000AAA")));
		return d;
	}
}
