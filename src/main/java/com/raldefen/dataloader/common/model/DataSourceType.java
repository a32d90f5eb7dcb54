/*
 * Lists the two source kinds with display labels, and parses a kind from the scheme before the
 * first colon of a source URL.
 */
package com.raldefen.dataloader.common.model;

/**
 * Kind of a data source; the name is the scheme of a source URL ("file://path", "sfdc:connection").
 */
public enum DataSourceType {
	file("File"), sfdc("Salesforce");

	private final String label;

	DataSourceType(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public boolean isFile() {
		return this == file;
	}

	public boolean isSfdc() {
		return this == sfdc;
	}

	/**
	 * True when the source describes its fields with types (a Salesforce object); a file only has
	 * column names.
	 */
	public boolean isSupportsTypedFields() {
		return this == sfdc;
	}

	/**
	 * The type named by the URL's scheme, or null when the URL is blank or the scheme unknown.
	 */
	public static DataSourceType fromUrl(String url) {
		// A null URL, a URL with no colon, or one starting with a colon (empty scheme) all give
		// null.
		if (url == null || url.indexOf(':') <= 0) {
			return null;
		}
		// Only text before the first colon counts: "SFDC:prod" gives "SFDC", which matches sfdc
		// case-insensitively; "C:\data" gives "C" and ends in null.
		String scheme = url.substring(0, url.indexOf(':'));
		for (DataSourceType type : values()) {
			if (type.name().equalsIgnoreCase(scheme)) {
				return type;
			}
		}
		return null;
	}
}
