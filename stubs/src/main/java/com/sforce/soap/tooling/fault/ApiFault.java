/*
 * Stand-in for the Salesforce Tooling API client's com.sforce.soap.tooling.fault.ApiFault
 * (force-tooling-api; not served by Maven Central). force-wsc builds the fault named by the
 * SOAP fault detail's xsi:type (urn:fault.tooling.soap.sforce.com maps to this package) and
 * loads it through XMLizable; the fields are read by element name (see ToolingXml).
 */
package com.sforce.soap.tooling.fault;

import java.io.IOException;

import javax.xml.namespace.QName;

import com.sforce.soap.tooling.ToolingXml;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.SoapFaultException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;

public class ApiFault extends SoapFaultException implements XMLizable {
	private static final long serialVersionUID = 1L;

	/** The schema's ExceptionCode enumeration, kept as its XML text. */
	private String exceptionCode;
	private String exceptionMessage;

	/**
	 * Returns the code as its XML text, whereas the generated ApiFault returns an ExceptionCode
	 * enum constant here and also has setters for both fields.
	 */
	public String getExceptionCode() {
		return exceptionCode;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	@Override
	public String getMessage() {
		return exceptionMessage != null ? exceptionMessage : super.getMessage();
	}

	@Override
	public void load(XmlInputStream in, TypeMapper typeMapper) throws IOException, ConnectionException {
		ToolingXml.bind(this, ToolingXml.read(in));
	}

	@Override
	public void write(QName element, XmlOutputStream out, TypeMapper typeMapper) throws IOException {
		out.writeStartTag(element.getNamespaceURI(), element.getLocalPart());
		typeMapper.writeXsiType(out, ToolingXml.FAULT_NS, getClass().getSimpleName());
		ToolingXml.writeElement(out, ToolingXml.FAULT_NS, "exceptionCode", exceptionCode);
		ToolingXml.writeElement(out, ToolingXml.FAULT_NS, "exceptionMessage", exceptionMessage);
		out.writeEndTag(element.getNamespaceURI(), element.getLocalPart());
	}

	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + " exceptionCode='" + exceptionCode + "' exceptionMessage='"
				+ exceptionMessage + "']";
	}
}
