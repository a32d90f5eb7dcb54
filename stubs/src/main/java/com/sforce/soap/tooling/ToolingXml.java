/*
 * Stand-in for part of the Salesforce Tooling API client (force-tooling-api, package
 * com.sforce.soap.tooling; not served by Maven Central): the XML binding shared by the classes
 * of this package. Instead of generated per-field code, values are read into and written from
 * the fields of the bound classes by element name, over force-wsc's parser and writer.
 */
package com.sforce.soap.tooling;

import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.CalendarCodec;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

public final class ToolingXml {

	public static final String TOOLING_NS = "urn:tooling.soap.sforce.com";
	public static final String SOBJECT_NS = "urn:sobject.tooling.soap.sforce.com";
	public static final String FAULT_NS = "urn:fault.tooling.soap.sforce.com";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();

	private ToolingXml() {
	}

	/** One element as read off the wire: its name, text, xsi:nil and child elements in order. */
	public static final class Node {
		private final QName name;
		private final boolean nil;
		private final List<Node> children = new ArrayList<>();
		private String text = "";

		Node(QName name, boolean nil) {
			this.name = name;
			this.nil = nil;
		}

		public QName getName() {
			return name;
		}

		public String getText() {
			return text;
		}

		public boolean isNil() {
			return nil;
		}

		public List<Node> getChildren() {
			return children;
		}

		public List<Node> getChildren(String localName) {
			List<Node> found = new ArrayList<>();
			for (Node child : children) {
				if (child.name.getLocalPart().equals(localName)) {
					found.add(child);
				}
			}
			return found;
		}

		public Node getChild(String localName) {
			List<Node> found = getChildren(localName);
			return found.isEmpty() ? null : found.get(0);
		}
	}

	/**
	 * Reads the element whose start tag the parser has just peeked (as force-wsc leaves it before
	 * calling {@link XMLizable#load}), up to and including its end tag.
	 */
	public static Node read(XmlInputStream in) throws IOException, ConnectionException {
		in.consumePeeked();
		if (in.getEventType() != XmlInputStream.START_TAG) {
			throw new ConnectionException("Expected a start tag but found " + in.getPositionDescription());
		}
		Node node = new Node(new QName(in.getNamespace(), in.getName()),
				"true".equals(in.getAttributeValue(XSI_NS, "nil")));
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = in.peek();
			if (event == XmlInputStream.START_TAG) {
				node.children.add(read(in));
			} else if (event == XmlInputStream.END_TAG) {
				in.consumePeeked();
				break;
			} else if (event == XmlInputStream.END_DOCUMENT) {
				throw new ConnectionException("Unexpected end of document in " + node.name);
			} else {
				in.consumePeeked();
				if (event == XmlInputStream.TEXT && in.getText() != null) {
					text.append(in.getText());
				}
			}
		}
		node.text = text.toString();
		return node;
	}

	/** The bean's instance fields (its own and inherited), keyed by lower-case name, in declaration order. */
	public static Map<String, Field> fields(Class<?> type) {
		return FIELDS.computeIfAbsent(type, t -> {
			List<Class<?>> chain = new ArrayList<>();
			for (Class<?> c = t; c != null && c != Object.class && c != Throwable.class; c = c.getSuperclass()) {
				chain.add(0, c);
			}
			Map<String, Field> map = new LinkedHashMap<>();
			for (Class<?> c : chain) {
				if (!c.getName().startsWith("com.sforce.soap.tooling")) {
					continue;
				}
				for (Field f : c.getDeclaredFields()) {
					int mod = f.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()) {
						continue;
					}
					f.setAccessible(true);
					map.put(f.getName().toLowerCase(), f);
				}
			}
			return map;
		});
	}

	/** Sets the bean's fields from the element's children, matched by name; unknown elements are skipped. */
	public static void bind(Object bean, Node node) throws ConnectionException {
		Map<String, Field> fields = fields(bean.getClass());
		Map<Field, List<Object>> arrays = new LinkedHashMap<>();
		for (Node child : node.children) {
			// Fields are found by the element's local name, lower-cased, so case and namespace are
			// ignored and unmatched elements are skipped; the generated tooling classes check each
			// expected element by namespace and exact name.
			Field f = fields.get(child.name.getLocalPart().toLowerCase());
			if (f == null) {
				continue;
			}
			try {
				if (f.getType().isArray() && f.getType() != byte[].class) {
					// an array is the run of its repeated elements; a nil one adds no entry
					List<Object> values = arrays.computeIfAbsent(f, k -> new ArrayList<>());
					if (!child.nil) {
						values.add(convert(child, f.getType().getComponentType()));
					}
				} else {
					Object value = convert(child, f.getType());
					if (value != null || !f.getType().isPrimitive()) {
						f.set(bean, value);
					}
				}
			} catch (IllegalAccessException | RuntimeException e) {
				throw new ConnectionException("Could not read " + child.name + " into " + bean.getClass().getName(), e);
			}
		}
		for (Map.Entry<Field, List<Object>> e : arrays.entrySet()) {
			List<Object> values = e.getValue();
			Object array = Array.newInstance(e.getKey().getType().getComponentType(), values.size());
			for (int i = 0; i < values.size(); i++) {
				Array.set(array, i, values.get(i));
			}
			try {
				e.getKey().set(bean, array);
			} catch (IllegalAccessException ex) {
				throw new ConnectionException("Could not set " + e.getKey(), ex);
			}
		}
	}

	static Object convert(Node node, Class<?> type) throws ConnectionException {
		if (node.nil) {
			return null;
		}
		String text = node.text.trim();
		if (type == String.class) {
			return node.text;
		}
		if (type == Object.class) {
			// xsd:anyType (e.g. a field's default value): the text as sent
			return node.text;
		}
		if (type == boolean.class || type == Boolean.class) {
			return Boolean.valueOf(text);
		}
		if (type == int.class || type == Integer.class) {
			return text.isEmpty() ? null : Integer.valueOf(text);
		}
		if (type == long.class || type == Long.class) {
			return text.isEmpty() ? null : Long.valueOf(text);
		}
		if (type == double.class || type == Double.class) {
			return text.isEmpty() ? null : Double.valueOf(text);
		}
		if (type == Calendar.class) {
			return text.isEmpty() ? null : new CalendarCodec().deserialize(text);
		}
		if (type == byte[].class) {
			return Base64.getMimeDecoder().decode(text);
		}
		if (XMLizable.class.isAssignableFrom(type)) {
			try {
				Object bean = type.getDeclaredConstructor().newInstance();
				bind(bean, node);
				return bean;
			} catch (ReflectiveOperationException e) {
				throw new ConnectionException("Could not create " + type.getName(), e);
			}
		}
		throw new ConnectionException("Unsupported field type " + type.getName() + " for " + node.name);
	}

	/** The text form of a simple value as the Salesforce SOAP schema types expect it. */
	public static String toXmlText(Object value) {
		if (value instanceof Calendar) {
			return new CalendarCodec().getValueAsString(value);
		}
		if (value instanceof Date) {
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
			cal.setTime((Date) value);
			return new CalendarCodec().getValueAsString(cal);
		}
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		if (value instanceof Double || value instanceof Float) {
			return new BigDecimal(value.toString()).toPlainString();
		}
		return String.valueOf(value);
	}

	/** Writes {@code <name>text</name>} for each value (arrays give one element per entry); nulls are left out. */
	public static void writeElement(XmlOutputStream out, String ns, String name, Object value) throws IOException {
		if (value == null) {
			return;
		}
		if (value.getClass().isArray() && !(value instanceof byte[])) {
			for (int i = 0; i < Array.getLength(value); i++) {
				writeElement(out, ns, name, Array.get(value, i));
			}
			return;
		}
		out.writeStringElement(ns, name, toXmlText(value));
	}

	/** A generated-style toString: {@code [Type  name='value' ...]}. */
	public static String toString(Object bean) {
		StringBuilder sb = new StringBuilder("[").append(bean.getClass().getSimpleName()).append(' ');
		for (Field f : fields(bean.getClass()).values()) {
			Object v;
			try {
				v = f.get(bean);
			} catch (IllegalAccessException e) {
				v = "?";
			}
			sb.append(' ').append(f.getName()).append("='");
			if (v != null && v.getClass().isArray() && !(v instanceof byte[])) {
				List<Object> list = new ArrayList<>();
				for (int i = 0; i < Array.getLength(v); i++) {
					list.add(Array.get(v, i));
				}
				sb.append(list);
			} else {
				sb.append(v instanceof Calendar ? toXmlText(v) : v);
			}
			sb.append("'\n");
		}
		return sb.append("]\n").toString();
	}
}
