/*
 * Holds a SOAP fault as two plain strings, a fault code and a fault string. They are filled
 * through the two-argument constructor or the String setters, and read back through the matching
 * getters. The class keeps no element tree, attributes, namespaces, detail, reason texts, subcodes
 * or locale. Because of that, each other SOAPElement, javax.xml.soap.Node, DOM Node, Element and
 * SOAPFault method either throws a SystemException or returns a fixed false or zero without
 * touching any state. Callers can rely on it only as a holder for the code and string pair.
 */
package com.raldefen.realfire.internal.connection.model.query;

import com.raldefen.common.core.exception.SystemException;

import java.util.Iterator;
import java.util.Locale;

import javax.xml.namespace.QName;
import javax.xml.soap.Detail;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPFault;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Implementing SOAPFault pulls in the SOAPElement, javax.xml.soap.Node and DOM Element and Node
 * contracts, so every inherited method has to be present. Only four methods read or write the two
 * fields: getFaultCode, getFaultString and the String overloads of setFaultCode and
 * setFaultString.
 */
public class SOAPFaultImpl implements SOAPFault {
	/**
	 * Raw fault code text, null until the constructor or setFaultCode(String) sets it.
	 * getFaultCode returns it as is, with no parsing into a prefix and local part.
	 */
	private String faultCode = null;

	/**
	 * Fault text, null until set. No locale is kept with it, because the locale-aware setter and
	 * getters never touch this field.
	 */
	private String faultString = null;

	/**
	 * Leaves both fields null, so getFaultCode and getFaultString return null until the String
	 * setters are called.
	 */
	public SOAPFaultImpl() {
	}

	/**
	 * Stores both arguments without checks, so null or empty strings are kept exactly as given.
	 */
	public SOAPFaultImpl(String faultCode, String faultString) {
		this.faultCode = faultCode;
		this.faultString = faultString;
	}

	/**
	 * Attributes have no storage here, so both addAttribute overloads throw a SystemException
	 * instead of returning the element.
	 */
	@Override
	public SOAPElement addAttribute(Name name, String value) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public SOAPElement addAttribute(QName name, String value) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Every addChildElement overload throws, since the object keeps no list of children to add to.
	 */
	@Override
	public SOAPElement addChildElement(Name name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public SOAPElement addChildElement(QName name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public SOAPElement addChildElement(String localName) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public SOAPElement addChildElement(SOAPElement oldChild) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public SOAPElement addChildElement(String localName, String prefix) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public SOAPElement addChildElement(String localName, String prefix, String uri) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Namespace declarations, text nodes and QName creation throw as well, since none of them has
	 * any backing field.
	 */
	@Override
	public SOAPElement addNamespaceDeclaration(String prefix, String uri) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public SOAPElement addTextNode(String text) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public QName createQName(String localName, String prefix) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Attribute and child lookups throw rather than returning an empty iterator. Generic code that
	 * iterates any SOAPElement gets an exception on this type instead of seeing no entries.
	 */
	@Override
	public Iterator getAllAttributes() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getAllAttributesAsQNames() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getAttributeValue(Name name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getAttributeValue(QName name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getChildElements() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getChildElements(Name name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getChildElements(QName name) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * The element name is not stored, so both the Name and the QName form throw.
	 */
	@Override
	public Name getElementName() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public QName getElementQName() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getEncodingStyle() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getNamespacePrefixes() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getNamespaceURI(String prefix) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getVisibleNamespacePrefixes() {
		throw new SystemException("Method not implemented");
	}

	/**
	 * The two attribute removals and removeNamespaceDeclaration return false instead of throwing,
	 * reporting that nothing was removed. This matches the object's state, because every way of
	 * adding attributes or namespaces throws, so there is never anything to remove.
	 */
	@Override
	public boolean removeAttribute(Name name) {
		return false;
	}

	@Override
	public boolean removeAttribute(QName name) {
		return false;
	}

	@Override
	public void removeContents() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public boolean removeNamespaceDeclaration(String prefix) {
		return false;
	}

	@Override
	public SOAPElement setElementQName(QName newName) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setEncodingStyle(String encodingStyle) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * The javax.xml.soap.Node lifecycle methods throw for both reading and writing. These are
	 * detach, recycle, parent element access and value access, and the object holds no parent link
	 * or value.
	 */
	@Override
	public void detachNode() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public SOAPElement getParentElement() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getValue() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void recycleNode() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setParentElement(SOAPElement parent) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setValue(String value) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * DOM tree navigation and mutation methods throw, apart from the few query methods below that
	 * return fixed values.
	 */
	@Override
	public Node appendChild(Node newChild) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Node cloneNode(boolean deep) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Returns 0 without comparing anything, whatever node is passed, including null or this object
	 * itself.
	 */
	@Override
	public short compareDocumentPosition(Node other) {
		return 0;
	}

	@Override
	public NamedNodeMap getAttributes() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getBaseURI() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public NodeList getChildNodes() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Object getFeature(String feature, String version) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Node getFirstChild() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Node getLastChild() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getLocalName() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getNamespaceURI() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Node getNextSibling() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getNodeName() {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Returns 0 regardless of content; the value is not derived from any field.
	 */
	@Override
	public short getNodeType() {
		return 0;
	}

	@Override
	public String getNodeValue() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Document getOwnerDocument() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Node getParentNode() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getPrefix() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Node getPreviousSibling() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getTextContent() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Object getUserData(String key) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Returns false, as does hasChildNodes below, in line with the lack of attribute or child
	 * storage.
	 */
	@Override
	public boolean hasAttributes() {
		return false;
	}

	@Override
	public boolean hasChildNodes() {
		return false;
	}

	@Override
	public Node insertBefore(Node newChild, Node refChild) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Each of these four comparison and capability queries returns false for every argument. That
	 * includes isSameNode(this), so identity checks made through the DOM API do not match this
	 * object.
	 */
	@Override
	public boolean isDefaultNamespace(String namespaceURI) {
		return false;
	}

	@Override
	public boolean isEqualNode(Node arg) {
		return false;
	}

	@Override
	public boolean isSameNode(Node other) {
		return false;
	}

	@Override
	public boolean isSupported(String feature, String version) {
		return false;
	}

	/**
	 * Namespace lookups throw rather than returning null for an unknown prefix or URI.
	 */
	@Override
	public String lookupNamespaceURI(String prefix) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String lookupPrefix(String namespaceURI) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void normalize() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Node removeChild(Node oldChild) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Node replaceChild(Node newChild, Node oldChild) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setNodeValue(String nodeValue) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setPrefix(String prefix) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setTextContent(String textContent) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Object setUserData(String key, Object data, UserDataHandler handler) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Element attribute accessors throw. Only hasAttribute and hasAttributeNS below give an
	 * answer, and it is always false.
	 */
	@Override
	public String getAttribute(String name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getAttributeNS(String namespaceURI, String localName) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Attr getAttributeNode(String name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public NodeList getElementsByTagName(String name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public TypeInfo getSchemaTypeInfo() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getTagName() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public boolean hasAttribute(String name) {
		return false;
	}

	@Override
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		return false;
	}

	/**
	 * The String overload throws, unlike the Name and QName overloads of removeAttribute above,
	 * which return false.
	 */
	@Override
	public void removeAttribute(String name) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void removeAttributeNS(String namespaceURI, String localName) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Attr removeAttributeNode(Attr oldAttr) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setAttribute(String name, String value) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Attr setAttributeNode(Attr newAttr) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Attr setAttributeNodeNS(Attr newAttr) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setIdAttribute(String name, boolean isId) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setIdAttributeNS(String namespaceURI, String localName, boolean isId) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setIdAttributeNode(Attr idAttr, boolean isId) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Fault detail, reason texts and subcodes have no storage, so adding or reading any of them
	 * throws. This includes hasDetail, which throws instead of answering false.
	 */
	@Override
	public Detail addDetail() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void addFaultReasonText(String text, Locale locale) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void appendFaultSubcode(QName subcode) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Detail getDetail() {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Actor, role and node all throw, both when read and when set.
	 */
	@Override
	public String getFaultActor() {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Returns the stored code string, or null if neither the constructor nor setFaultCode(String)
	 * has set it.
	 */
	@Override
	public String getFaultCode() {
		return faultCode;
	}

	/**
	 * The Name and QName views of the code throw rather than building a name from the stored
	 * string.
	 */
	@Override
	public Name getFaultCodeAsName() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public QName getFaultCodeAsQName() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getFaultNode() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getFaultReasonLocales() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getFaultReasonText(Locale locale) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getFaultReasonTexts() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public String getFaultRole() {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Returns the stored text unchanged; no locale is recorded alongside it.
	 */
	@Override
	public String getFaultString() {
		return faultString;
	}

	/**
	 * Throws instead of returning a locale, since none is ever stored.
	 */
	@Override
	public Locale getFaultStringLocale() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public Iterator getFaultSubcodes() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public boolean hasDetail() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void removeAllFaultSubcodes() {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setFaultActor(String faultActor) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Only the String overload of setFaultCode stores anything; the Name and QName overloads
	 * throw, so a code can be given only as text.
	 */
	@Override
	public void setFaultCode(Name faultCodeQName) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setFaultCode(QName faultCodeQName) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Replaces the code without validation. A later getFaultCode returns exactly this string, null
	 * included.
	 */
	@Override
	public void setFaultCode(String faultCode) {
		this.faultCode = faultCode;
	}

	@Override
	public void setFaultNode(String uri) {
		throw new SystemException("Method not implemented");
	}

	@Override
	public void setFaultRole(String uri) {
		throw new SystemException("Method not implemented");
	}

	/**
	 * Replaces the text without any locale; the overload below that takes a Locale throws instead
	 * of storing.
	 */
	@Override
	public void setFaultString(String faultString) {
		this.faultString = faultString;
	}

	@Override
	public void setFaultString(String faultString, Locale locale) {
		throw new SystemException("Method not implemented");
	}

}
