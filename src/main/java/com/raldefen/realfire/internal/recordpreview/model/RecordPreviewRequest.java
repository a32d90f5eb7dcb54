/*
 * Bundles a connection with free text and the Salesforce ids found in it. The ids are extracted
 * once when the request is built. setIds can replace them later.
 */
package com.raldefen.realfire.internal.recordpreview.model;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class RecordPreviewRequest {
	private SalesforceConnection conn;
	private String text;
	private List<String> ids = new ArrayList<>();

	public RecordPreviewRequest(SalesforceConnection conn, String text) {
		this.conn = conn;
		this.text = text;
		// Ids come from the text only here, so after setIds the text and ids may no longer match.
		this.ids = UiUtils.extractSalesforceIds(text);
	}

	public SalesforceConnection getConn() {
		return conn;
	}

	public String getText() {
		return text;
	}

	public List<String> getIds() {
		return ids;
	}

	public RecordPreviewRequest setIds(List<String> ids) {
		this.ids = ids;
		return this;
	}

	@Override
	public String toString() {
		// Includes the connection's own toString along with the text and id list.
		return "RecordPreviewRequest [conn=" + conn + ", text=" + text + ", ids=" + ids + "]";
	}
}
