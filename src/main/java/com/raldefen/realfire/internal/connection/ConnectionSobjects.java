/*
 * Answers object lookups for a connection from the live list while connected, and otherwise from a
 * workspace copy that is read on first need and cached until clearCache. findSobject and
 * hasSobject both go through getList.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.SobjectsList;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.Optional;

/**
 * The sObjects of a connection known without logging in: the live list when the connection is
 * connected, else the list saved in the workspace at the last connect. The saved list is read once
 * and kept until clearCache.
 */
public class ConnectionSobjects {
	private final SalesforceConnection connection;
	private SobjectsList cachedList;

	public ConnectionSobjects(SalesforceConnection connection) {
		this.connection = connection;
	}

	/** The summary of the object (any case), or null when it is not known. */
	public SobjectSummary findSobject(String name) {
		if (name == null)
			return null;
		SobjectsList list = getList();
		return list == null ? null : list.getSobjectSummary(name);
	}

	public boolean hasSobject(String name) {
		return findSobject(name) != null;
	}

	public synchronized void clearCache() {
		cachedList = null;
	}

	private synchronized SobjectsList getList() {
		// The live list is returned directly and never stored in cachedList, so after a disconnect
		// the lookups fall back to the workspace copy.
		if (connection.isConnected())
			return connection.getSobjectsList(false);
		// A missing saved list leaves cachedList null, so the workspace is read again on the next
		// call.
		if (cachedList == null) {
			Optional<SobjectsList> saved = WorkspaceManager.instance.readSobjectsList(connection);
			cachedList = saved.orElse(null);
		}
		return cachedList;
	}
}
