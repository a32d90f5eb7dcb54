/*
 * Stand-in for part of the Salesforce Tooling API client (force-tooling-api, package
 * com.sforce.soap.tooling; not served by Maven Central): common base of the result types, which
 * are read from the response by element name (see ToolingXml).
 */
package com.sforce.soap.tooling;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.xml.namespace.QName;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

public abstract class ToolingType implements XMLizable {

	@Override
	public void load(XmlInputStream in, TypeMapper typeMapper) throws IOException, ConnectionException {
		ToolingXml.bind(this, ToolingXml.read(in));
	}

	@Override
	public void write(QName element, XmlOutputStream out, TypeMapper typeMapper) throws IOException {
		out.writeStartTag(element.getNamespaceURI(), element.getLocalPart());
		for (Field f : ToolingXml.fields(getClass()).values()) {
			try {
				Object value = f.get(this);
				if (value instanceof XMLizable) {
					((XMLizable) value).write(new QName(ToolingXml.TOOLING_NS, f.getName()), out, typeMapper);
				} else if (value instanceof XMLizable[]) {
					for (XMLizable x : (XMLizable[]) value) {
						x.write(new QName(ToolingXml.TOOLING_NS, f.getName()), out, typeMapper);
					}
				} else {
					ToolingXml.writeElement(out, ToolingXml.TOOLING_NS, f.getName(), value);
				}
			} catch (IllegalAccessException e) {
				throw new IOException(e);
			}
		}
		out.writeEndTag(element.getNamespaceURI(), element.getLocalPart());
	}

	@Override
	public String toString() {
		return ToolingXml.toString(this);
	}
}
