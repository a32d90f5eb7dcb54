/*
 * Splits a source URL once, at construction, into a scheme (type) and the remaining text (name),
 * and answers the scheme tests from those fields. The static helpers parse a fresh Url on each
 * call and return null for a null URL or one of another scheme. All fields are final, so an
 * instance never changes after parsing.
 */
package com.raldefen.dataloader.common.model;

/**
 * A data source URL: "file://&lt;path&gt;" for a file or folder, "&lt;type&gt;:&lt;name&gt;" for a
 * named source such as a Salesforce connection ("sfdc:Prod"). The part after the scheme is both
 * the name and the path of the source.
 */
public class Url {

	/**
	 * The text exactly as given, untrimmed and possibly null; toString returns it unchanged while
	 * type and name come from the trimmed copy.
	 */
	private final String url;
	private final String type;
	private final String name;

	public Url(String url) {
		this.url = url;
		// Mapping null to an empty string keeps the parsing below free of null checks: a null url
		// ends with type null and name "".
		String text = url == null ? "" : url.trim();
		// The test on the next line also rejects no colon (-1) and a leading colon (0); e.g.
		// "C:\data" has colon 1 and stays a plain name, while "sfdc:Prod" gives type "sfdc" and
		// name "Prod".
		int colon = text.indexOf(':');
		// a one-letter scheme is a windows drive letter, not a type
		if (colon > 1) {
			this.type = text.substring(0, colon);
			String rest = text.substring(colon + 1);
			if (rest.startsWith("//")) {
				rest = rest.substring(2);
			}
			this.name = rest;
		} else {
			// Without a scheme the whole trimmed text is the name, so isFile and isSfdc are both
			// false and getFilePath and getSfdcConnectionName return null.
			this.type = null;
			this.name = text;
		}
	}

	/**
	 * The URL text of a Salesforce connection, "sfdc:&lt;name&gt;".
	 */
	public static String createSfdcUrl(String connectionName) {
		return DataSourceType.sfdc + ":" + connectionName;
	}

	/**
	 * The connection name of an "sfdc:" URL, null for any other URL.
	 */
	public static String getSfdcConnectionName(String url) {
		if (url == null) {
			return null;
		}
		Url parsed = new Url(url);
		return parsed.isSfdc() ? parsed.getName() : null;
	}

	/**
	 * The path of a "file://" URL, null for any other URL.
	 */
	public static String getFilePath(String url) {
		if (url == null) {
			return null;
		}
		Url parsed = new Url(url);
		return parsed.isFile() ? parsed.getPath() : null;
	}

	/**
	 * The scheme, e.g. "file" or "sfdc".
	 */
	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return name;
	}

	public boolean isFile() {
		return DataSourceType.file.name().equalsIgnoreCase(type);
	}

	public boolean isSfdc() {
		return DataSourceType.sfdc.name().equalsIgnoreCase(type);
	}

	@Override
	public String toString() {
		return url;
	}
}
