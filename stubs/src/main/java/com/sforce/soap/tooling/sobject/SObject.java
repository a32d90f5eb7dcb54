/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.sobject.SObject
 * (force-tooling-api; not served by Maven Central): base of the tooling sObjects, written into
 * create/update requests as <sObjects xsi:type="TheType"> with fieldsToNull, Id and each set
 * (non-null) field of the subclass, by element name (see ToolingXml).
 */
package com.sforce.soap.tooling.sobject;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.xml.namespace.QName;

import com.sforce.soap.tooling.ToolingXml;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

public class SObject implements XMLizable {

	private String[] fieldsToNull = new String[0];
	private String Id;

	public String[] getFieldsToNull() {
		return fieldsToNull;
	}

	public void setFieldsToNull(String[] fieldsToNull) {
		this.fieldsToNull = fieldsToNull;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		this.Id = id;
	}

	@Override
	public void write(QName element, XmlOutputStream out, TypeMapper typeMapper) throws IOException {
		out.writeStartTag(element.getNamespaceURI(), element.getLocalPart());
		typeMapper.writeXsiType(out, ToolingXml.SOBJECT_NS, getClass().getSimpleName());
		// Every non-null field is written and a null one is left out, whereas the generated
		// classes decide by a per-field flag set when the setter is called.
		for (Field f : ToolingXml.fields(getClass()).values()) {
			try {
				ToolingXml.writeElement(out, ToolingXml.SOBJECT_NS, f.getName(), f.get(this));
			} catch (IllegalAccessException e) {
				throw new IOException(e);
			}
		}
		out.writeEndTag(element.getNamespaceURI(), element.getLocalPart());
	}

	@Override
	public void load(XmlInputStream in, TypeMapper typeMapper) throws IOException, ConnectionException {
		ToolingXml.bind(this, ToolingXml.read(in));
	}

	@Override
	public String toString() {
		return ToolingXml.toString(this);
	}
}
