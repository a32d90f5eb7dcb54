/*
 * Stand-in for data-exporter's com.brsanthu.dataexporter.output.xml.XmlExporter (not served by
 * Maven Central): writes <table><row><column name="Title">value</column>...</row></table>
 * through the JDK's StAX writer (text escaped; a null value is an empty element with nil="true").
 */
package com.brsanthu.dataexporter.output.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import com.brsanthu.dataexporter.DataExporter;

public class XmlExporter extends DataExporter {

	public XmlExporter(OutputStream out) {
		this(new XmlExportOptions(), out);
	}

	public XmlExporter(XmlExportOptions options, OutputStream out) {
		super(options, out);
	}

	@Override
	public XmlExportOptions getOptions() {
		return (XmlExportOptions) super.getOptions();
	}

	@Override
	protected void write(Writer writer) throws IOException {
		try {
			XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
			List<String> titles = getTitles();
			xml.writeStartDocument("UTF-8", "1.0");
			indent(xml, 0);
			xml.writeStartElement("table");
			for (List<String> row : getTextRows()) {
				indent(xml, 1);
				xml.writeStartElement("row");
				for (int i = 0; i < titles.size(); i++) {
					indent(xml, 2);
					if (row.get(i) == null) {
						xml.writeEmptyElement("column");
						xml.writeAttribute("name", titles.get(i));
						xml.writeAttribute("nil", "true");
					} else {
						xml.writeStartElement("column");
						xml.writeAttribute("name", titles.get(i));
						xml.writeCharacters(row.get(i));
						xml.writeEndElement();
					}
				}
				indent(xml, 1);
				xml.writeEndElement();
			}
			indent(xml, 0);
			xml.writeEndElement();
			xml.writeEndDocument();
			if (getOptions().isPrettyPrint()) {
				xml.writeCharacters(nl());
			}
			xml.flush();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	private void indent(XMLStreamWriter xml, int depth) throws XMLStreamException {
		if (getOptions().isPrettyPrint()) {
			xml.writeCharacters(nl() + "  ".repeat(depth));
		}
	}
}
