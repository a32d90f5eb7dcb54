package sfstandin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;

/**
 * Tooling SOAP of the stand-in org (urn:tooling.soap.sforce.com): describeGlobal, describeSObject,
 * and create, update and delete of the org's tooling records (TraceFlag, DebugLevel ...), which the
 * tooling REST query then returns. No served client library describes this API, so requests are
 * read as plain XML and answers written in the API's element names.
 */
public class ToolingSoap {

	static void handle(SoapApis soap, HttpExchange ex, byte[] body) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		String sid = text(doc.getDocumentElement(), "sessionId");
		String userId = soap.server.sessionUser(sid);
		if (userId == null) {
			SoapApis.fault(ex, SoapApis.TOOLING, "INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
			return;
		}
		Element bodyEl = (Element) doc.getElementsByTagNameNS(SoapApis.ENV, "Body").item(0);
		Element op = firstElement(bodyEl);
		String name = op.getLocalName();
		StringBuilder out = new StringBuilder();
		Org org = soap.org;
		switch (name) {
			case "describeGlobal" -> {
				out.append("<result><encoding>UTF-8</encoding><maxBatchSize>200</maxBatchSize>");
				for (Map<String, Object> obj : org.objects.values()) {
					out.append("<sobjects>");
					summary(out, obj);
					out.append("</sobjects>");
				}
				out.append("</result>");
			}
			case "describeSObject" -> {
				Map<String, Object> obj = org.object(text(op, "sObjectType"));
				if (obj == null) {
					SoapApis.fault(ex, SoapApis.TOOLING, "INVALID_TYPE", "sObject type '" + text(op, "sObjectType") + "' is not supported.");
					return;
				}
				out.append("<result>");
				summary(out, obj);
				for (Map<String, Object> field : org.fields(obj)) {
					out.append("<fields>");
					for (var e : Describe.field(field).entrySet()) {
						// A map inside a list is written as its "value" entry alone, where the
						// Salesforce SOAP API writes such complex describe values as nested child
						// elements.
						if (e.getValue() instanceof List<?> list) {
							for (Object v : list) {
								out.append(element(e.getKey(), v instanceof Map<?, ?> m ? m.get("value") : v));
							}
						} else {
							out.append(element(e.getKey(), e.getValue()));
						}
					}
					out.append("</fields>");
				}
				out.append("</result>");
			}
			case "create", "update" -> {
				for (Element so : children(op, "sObjects")) {
					String type = so.getAttributeNS(SoapApis.XSI, "type").replaceAll(".*:", "");
					Map<String, Object> values = new LinkedHashMap<>();
					for (Element field : children(so, null)) {
						// fieldsToNull entries are dropped, so a create or update never clears the
						// fields they name, unlike the Salesforce SOAP API, which sets those
						// fields to null.
						if (!field.getLocalName().equals("fieldsToNull")) {
							values.put(field.getLocalName(), field.getTextContent());
						}
					}
					var r = soap.save(type, values, name.equals("create"), userId);
					out.append("<result>").append(r.getSuccess() ? element("id", r.getId())
							: "<errors>" + element("message", r.getErrors()[0].getMessage()) + element("statusCode", r.getErrors()[0].getStatusCode()) + "</errors>")
							.append(element("success", r.getSuccess())).append("</result>");
				}
			}
			case "delete" -> {
				for (Element id : children(op, "ids")) {
					Map<String, Object> rec = org.findById(id.getTextContent());
					boolean ok = rec != null && !Boolean.TRUE.equals(rec.get("IsDeleted"));
					if (ok) {
						rec.put("IsDeleted", true);
					}
					out.append("<result>").append(ok ? "" : "<errors>" + element("message", "entity is deleted") + element("statusCode", "ENTITY_IS_DELETED") + "</errors>")
							.append(element("id", id.getTextContent())).append(element("success", ok)).append("</result>");
				}
			}
			default -> {
				SoapApis.fault(ex, SoapApis.TOOLING, "UNKNOWN_EXCEPTION", "Operation " + name + " is not served by the stand-in org");
				return;
			}
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SoapApis.ENV + "\" xmlns=\""
				+ SoapApis.TOOLING + "\" xmlns:xsi=\"" + SoapApis.XSI + "\"><soapenv:Body><" + name + "Response>" + out + "</" + name
				+ "Response></soapenv:Body></soapenv:Envelope>";
		SalesforceStandIn.send(ex, 200, "text/xml", xml);
	}

	private static void summary(StringBuilder out, Map<String, Object> obj) {
		for (var e : Describe.summary(obj, "/services/data/v" + SalesforceStandIn.API + "/tooling").entrySet()) {
			if (!(e.getValue() instanceof Map)) {
				out.append(element(e.getKey(), e.getValue()));
			}
		}
	}

	static String element(String name, Object value) {
		if (value == null) {
			return "<" + name + " xsi:nil=\"true\"/>";
		}
		return "<" + name + ">" + String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
	}

	static Element firstElement(Element parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e) {
				return e;
			}
		}
		return null;
	}

	static List<Element> children(Element parent, String localName) {
		List<Element> list = new ArrayList<>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element e && (localName == null || localName.equals(e.getLocalName()))) {
				list.add(e);
			}
		}
		return list;
	}

	static String text(Element root, String localName) throws IOException {
		var nodes = root.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}
}
