/*
 * Reads the namespace, layout type and submit-and-attach flag of a Layout row, each by its exact
 * API field name, through the SfdcRecord accessors.
 */
package com.raldefen.realfire.internal.connection.model.query;

/**
 * A page layout (Layout) row of a query; id and name are read through SfdcRecord.
 */
public class PageLayoutRecord extends SfdcRecord {

	public String getNamespace() {
		return getString("NamespacePrefix");
	}

	public String getLayoutType() {
		return getString("LayoutType");
	}

	public Boolean isShowSubmitAndAttachButton() {
		return getBoolean("ShowSubmitAndAttachButton");
	}
}
