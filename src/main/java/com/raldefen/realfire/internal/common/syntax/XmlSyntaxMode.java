/*
 * Names the mode and decides from a file name whether it applies.
 */
package com.raldefen.realfire.internal.common.syntax;

/**
 * Syntax mode of XML sources: the language name and the file extensions it covers.
 */
public class XmlSyntaxMode {

	public String getName() {
		return "xml";
	}

	public boolean appliesTo(String fileName) {
		// Lower-cased first, so Data.XML matches; a null name becomes empty and matches nothing.
		String lower = fileName == null ? "" : fileName.toLowerCase();
		return lower.endsWith(".xml") || lower.endsWith("-meta.xml");
	}
}
