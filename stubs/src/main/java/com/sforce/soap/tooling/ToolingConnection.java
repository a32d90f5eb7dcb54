/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.ToolingConnection
 * (force-tooling-api; not served by Maven Central): only the calls this project makes
 * (describeGlobal, describeSObject, create, update, delete), sent as SOAP requests to the
 * configured Tooling endpoint (/services/Soap/T/<version>) through force-wsc's SoapConnection,
 * with the SessionHeader and CallOptions headers, like the served partner/apex clients.
 */
package com.sforce.soap.tooling;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import com.sforce.soap.tooling.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sforce.ws.transport.SoapConnection;

public class ToolingConnection {

	private static final QName SESSION_HEADER_QNAME = new QName(ToolingXml.TOOLING_NS, "SessionHeader");
	private static final QName CALL_OPTIONS_QNAME = new QName(ToolingXml.TOOLING_NS, "CallOptions");

	/** Response headers the Tooling API may send; they are read and dropped. */
	private static final Map<QName, Class> KNOWN_HEADERS = new HashMap<>();
	static {
		for (String name : new String[] { "LimitInfoHeader", "DebuggingInfo", "SessionHeader", "CallOptions" }) {
			KNOWN_HEADERS.put(new QName(ToolingXml.TOOLING_NS, name), Element.class);
		}
	}

	private final ConnectorConfig config;
	private final TypeMapper typeMapper;
	/**
	 * The session and call-options headers are held as generic Element trees that can only be set
	 * or cleared, whereas the generated client keeps typed header objects with getters.
	 */
	private Element sessionHeader;
	private Element callOptions;

	public ToolingConnection(ConnectorConfig config) throws ConnectionException {
		this.config = config;
		this.typeMapper = new TypeMapper(null, null, false);
		this.typeMapper.setConfig(config);
		config.verifyToolingEndpoint();
		if (config.getServiceEndpoint() == null) {
			throw new ConnectionException("Please set ServiceEndpoint");
		}
		if (config.getSessionId() != null) {
			setSessionHeader(config.getSessionId());
		}
	}

	public ConnectorConfig getConfig() {
		return config;
	}

	public void setSessionHeader(String sessionId) {
		sessionHeader = new Element(SESSION_HEADER_QNAME.getLocalPart()).add("sessionId", sessionId);
	}

	public void clearSessionHeader() {
		sessionHeader = null;
	}

	/** Sends {@code Sforce-Call-Options: client=...} (the CallOptions header) with each call. */
	public void setCallOptions(String client) {
		callOptions = new Element(CALL_OPTIONS_QNAME.getLocalPart()).add("client", client);
	}

	public void clearCallOptions() {
		callOptions = null;
	}

	public DescribeGlobalResult describeGlobal() throws ConnectionException {
		return single(call(new Element("describeGlobal")), DescribeGlobalResult.class);
	}

	public DescribeSObjectResult describeSObject(String sObjectType) throws ConnectionException {
		return single(call(new Element("describeSObject").add("sObjectType", sObjectType)), DescribeSObjectResult.class);
	}

	public SaveResult[] create(SObject[] sObjects) throws ConnectionException {
		return array(call(new Element("create").add("sObjects", sObjects)), SaveResult.class);
	}

	public SaveResult[] update(SObject[] sObjects) throws ConnectionException {
		return array(call(new Element("update").add("sObjects", sObjects)), SaveResult.class);
	}

	public DeleteResult[] delete(String[] ids) throws ConnectionException {
		return array(call(new Element("delete").add("ids", ids)), DeleteResult.class);
	}

	private ToolingXml.Node call(Element request) throws ConnectionException {
		SoapConnection connection = new SoapConnection(config.getServiceEndpoint(), ToolingXml.SOBJECT_NS, typeMapper,
				config);
		connection.setKnownHeaders(KNOWN_HEADERS);
		if (sessionHeader != null) {
			connection.addHeader(SESSION_HEADER_QNAME, sessionHeader);
		}
		if (callOptions != null) {
			connection.addHeader(CALL_OPTIONS_QNAME, callOptions);
		}
		QName requestName = new QName(ToolingXml.TOOLING_NS, request.name);
		QName responseName = new QName(ToolingXml.TOOLING_NS, request.name + "Response");
		Element response = (Element) connection.send("", requestName, request, responseName, Element.class);
		return response.node;
	}

	private static <T> T single(ToolingXml.Node response, Class<T> type) throws ConnectionException {
		T[] results = array(response, type);
		return results.length == 0 ? null : results[0];
	}

	@SuppressWarnings("unchecked")
	private static <T> T[] array(ToolingXml.Node response, Class<T> type) throws ConnectionException {
		List<ToolingXml.Node> nodes = response.getChildren("result");
		T[] results = (T[]) Array.newInstance(type, nodes.size());
		for (int i = 0; i < nodes.size(); i++) {
			results[i] = (T) ToolingXml.convert(nodes.get(i), type);
		}
		return results;
	}

	/**
	 * A request/header element written from named values in order (strings, arrays as repeated
	 * elements, sObjects), or a response/header element read as a tree.
	 */
	public static class Element implements XMLizable {
		private final String name;
		private final Map<String, Object> values = new LinkedHashMap<>();
		private ToolingXml.Node node;

		public Element() {
			this(null);
		}

		Element(String name) {
			this.name = name;
		}

		Element add(String child, Object value) {
			values.put(child, value);
			return this;
		}

		@Override
		public void write(QName element, XmlOutputStream out, TypeMapper typeMapper) throws IOException {
			out.writeStartTag(element.getNamespaceURI(), element.getLocalPart());
			for (Map.Entry<String, Object> e : values.entrySet()) {
				Object value = e.getValue();
				QName childName = new QName(ToolingXml.TOOLING_NS, e.getKey());
				if (value instanceof XMLizable[]) {
					for (XMLizable x : (XMLizable[]) value) {
						x.write(childName, out, typeMapper);
					}
				} else {
					ToolingXml.writeElement(out, ToolingXml.TOOLING_NS, e.getKey(), value);
				}
			}
			out.writeEndTag(element.getNamespaceURI(), element.getLocalPart());
		}

		@Override
		public void load(XmlInputStream in, TypeMapper typeMapper) throws IOException, ConnectionException {
			node = ToolingXml.read(in);
		}

		@Override
		public String toString() {
			return name != null ? name + values : String.valueOf(node != null ? node.getName() : null);
		}
	}
}
