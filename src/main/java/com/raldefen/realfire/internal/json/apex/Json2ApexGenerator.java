/*
 * Turns a JSON sample into the source of an Apex class. generate parses the text with Jackson;
 * fieldsOf walks each object's keys and asks typeOf for the Apex type of every value. typeOf
 * recurses into arrays and objects, and registers each object as an inner class under a name that
 * uniqueName reserves. innerClasses and usedNames carry that state through the recursion and are
 * cleared at the start of every generate call, so an instance can be reused but not shared by two
 * threads.
 */
package com.raldefen.realfire.internal.json.apex;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds an Apex class that System.JSON.deserialize can fill from the given JSON sample. Nested
 * objects become inner classes of the outer class (Apex allows one level of nesting only) and
 * arrays become Lists of the type of their first element.
 */
public class Json2ApexGenerator {
	private final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Inner class name mapped to its field declarations; the map's insertion order is the order in
	 * which the classes are written out.
	 */
	private final Map<String, List<String>> innerClasses = new LinkedHashMap<>();
	/**
	 * Case-insensitive, so "Address" and "address" count as one name, as Apex identifiers ignore
	 * case.
	 */
	private final Set<String> usedNames = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	public String generate(String json, String className) throws Exception {
		innerClasses.clear();
		usedNames.clear();
		JsonNode root = mapper.readTree(json);
		String outer = StringUtils.defaultIfBlank(className, "JSON2Apex").trim();
		usedNames.add(outer);

		List<String> rootFields;
		String parseType;
		if (root.isArray()) {
			// A top-level array gives an outer class with no fields and a parse method returning
			// List<X>, with X taken from the first element. An empty array gives List<Object>.
			String itemType = typeOf(root.size() > 0 ? root.get(0) : null, "Item");
			rootFields = new ArrayList<>();
			parseType = "List<" + itemType + ">";
		} else if (root.isObject()) {
			rootFields = fieldsOf(root);
			parseType = outer;
		} else {
			throw new IllegalArgumentException("The JSON must be an object or an array");
		}

		StringBuilder sb = new StringBuilder();
		sb.append("public class ").append(outer).append(" {\n");
		for (String field : rootFields) {
			sb.append("\t").append(field).append("\n");
		}
		for (Map.Entry<String, List<String>> inner : innerClasses.entrySet()) {
			sb.append("\n\tpublic class ").append(inner.getKey()).append(" {\n");
			for (String field : inner.getValue()) {
				sb.append("\t\t").append(field).append("\n");
			}
			sb.append("\t}\n");
		}
		sb.append("\n\tpublic static ").append(parseType).append(" parse(String json) {\n");
		sb.append("\t\treturn (").append(parseType).append(") System.JSON.deserialize(json, ").append(parseType)
				.append(".class);\n");
		sb.append("\t}\n");
		sb.append("}\n");
		return sb.toString();
	}

	private List<String> fieldsOf(JsonNode object) {
		List<String> fields = new ArrayList<>();
		Iterator<Map.Entry<String, JsonNode>> it = object.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> e = it.next();
			// For example, the key "first-name" becomes first_name and "1st" becomes f1st. The raw
			// key is still what typeOf uses to name an inner class.
			String field = e.getKey().replaceAll("[^A-Za-z0-9_]", "_");
			if (field.isEmpty() || !Character.isLetter(field.charAt(0))) {
				field = "f" + field;
			}
			fields.add("public " + typeOf(e.getValue(), e.getKey()) + " " + field + ";");
		}
		return fields;
	}

	private String typeOf(JsonNode node, String fieldName) {
		if (node == null || node.isNull() || node.isMissingNode()) {
			return "Object";
		}
		if (node.isTextual()) {
			return "String";
		}
		if (node.isBoolean()) {
			return "Boolean";
		}
		// Jackson's IntNode holds values that fit an int. A value such as 3000000000 is read as a
		// long node and maps to Long, and any value with a fraction maps to Decimal.
		if (node.isInt()) {
			return "Integer";
		}
		if (node.isIntegralNumber()) {
			return "Long";
		}
		if (node.isNumber()) {
			return "Decimal";
		}
		if (node.isArray()) {
			return "List<" + typeOf(node.size() > 0 ? node.get(0) : null, fieldName) + ">";
		}
		// An object: a new inner class named after the field
		String name = uniqueName(StringUtils.capitalize(fieldName.replaceAll("[^A-Za-z0-9_]", "_")));
		// The empty list is put first so that this class takes its place in the LinkedHashMap
		// before fieldsOf registers the classes nested inside it. The second put keeps that place,
		// so a parent class is written before its children.
		innerClasses.put(name, new ArrayList<>());
		innerClasses.put(name, fieldsOf(node));
		return name;
	}

	private String uniqueName(String base) {
		String name = StringUtils.defaultIfBlank(base, "Item");
		// For example, "_id" (capitalize leaves it unchanged) becomes "C_id".
		if (!Character.isLetter(name.charAt(0))) {
			name = "C" + name;
		}
		String candidate = name;
		int i = 1;
		// For example, with "Address" already taken, "address" yields Address1, and the next one
		// yields Address2.
		while (usedNames.contains(candidate)) {
			candidate = name + (i++);
		}
		usedNames.add(candidate);
		return candidate;
	}
}
