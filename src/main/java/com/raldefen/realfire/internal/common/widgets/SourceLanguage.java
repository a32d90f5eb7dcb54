/*
 * Lists source languages, each with a scope name and a MIME type. Several languages share a MIME
 * type, such as apex, sfformula and java all using application/java, so the MIME type alone does
 * not identify the language. xml is the only scope name that starts with "text." instead of
 * "source.".
 */
package com.raldefen.realfire.internal.common.widgets;

public enum SourceLanguage {
	sfsql("source.sfsql", "application/sql"),
	apex("source.apex", "application/java"),
	sql("source.sql", "application/sql"),
	sfformula("source.sfformula", "application/java"),
	http("source.http", "text/plain"),
	json("source.json", "application/json"),
	java("source.java", "application/java"),
	xml("text.xml", "application/xml"),
	text("source.text", "text/plain");
	
	private String sourceName;
	private String mimeType;
	
	SourceLanguage(String sourceName, String mimeType) {
		this.sourceName = sourceName;
		this.mimeType = mimeType;
	}
	public String getMimeType() {
		return mimeType;
	}
	public String getSourceName() {
		return sourceName;
	}
}
