/*
 * Keeps a most-recent-first list of metadata files opened per connection, persisted as JSON in the
 * workspace and shared through the static instance. The constructor loads the saved list, trims it
 * to the license limit and subscribes to connection removal. addEntry moves an entry to the front,
 * trims and saves, and removeEntries saves after removing. The lookup methods only read.
 */
package com.raldefen.realfire.internal.view.recentmetadata;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.view.recentmetadata.model.RecentMetadataContent;
import com.raldefen.realfire.internal.view.recentmetadata.model.RecentMetadataEntry;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecentMetadataManager {
	public static RecentMetadataManager instance = new RecentMetadataManager();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private RecentMetadataContent content = new RecentMetadataContent();
	private EventSubscriptions listeners = new EventSubscriptions();

	public RecentMetadataManager() {
		content = workspace.readJsonOrNew(workspace.getRecentMetadataFile(), RecentMetadataContent.class);
		trimEntries();
		listeners.subscribe(EventType.Connection_Removed, event -> onConnectionRemoved(event));
	}


	private void onConnectionRemoved(Event2 event) {
		SalesforceConnection conn = (SalesforceConnection) event.getData();
		// An event without a connection leaves the list alone; otherwise every entry matching the
		// connection's config id is removed and the file rewritten.
		if (conn == null) return;

		removeEntries(content.getEntries()
			.stream()
			.filter(e -> e.getConnectionId().equals(conn.getConfigId()))
			.collect(Collectors.toList()));
	}


	private void trimEntries() {
		if (LicenseService.instance.loadLicense() == null) {
			// No license loaded; leave entries as they are
			return;
		}

		int max = LicenseGuard.instance.getMaxDataloadLookups();
		// A limit of zero empties the list, and an empty list returns early because partitioning
		// needs entries.
		if (max == 0 || content.getEntries().isEmpty()) {
			content.getEntries().clear();
			return;
		}

		// Trim the list if more items than max records
		content.setEntries(new ArrayList<>(Lists.partition(content.getEntries(), max).get(0)));
	}

	public void addEntry(String connectionId, String fileName) {
		RecentMetadataEntry sobj = new RecentMetadataEntry();
		sobj.setConnectionId(connectionId);

		SalesforceConnection conn = ConnectionService.instance.findConnectionById(connectionId);
		// Only connections known to the connection service are recorded; an unknown id returns
		// here and nothing is saved.
		if (conn == null) return;

		sobj.setFileName(fileName);
		sobj.setAccessedAt(ZonedDateTime.now());
		// Equality ignores the timestamp, so this drops any earlier entry for the same connection
		// and file.
		content.getEntries().remove(sobj); // Will add at 0 later
		content.getEntries().add(0, sobj);

		trimEntries();

		save();
	}

	private void save() {
		workspace.writeJson(workspace.getRecentMetadataFile(), content);
	}

	public void removeEntries(List<RecentMetadataEntry> list) {
		list.forEach(sobj -> content.getEntries().remove(sobj));
		save();
	}

	public boolean hasEntry(String connectionId, String fileName) {
		// Only the first 100 entries are searched, and the file name matches ignoring case.
		for (int i = 0; i < Math.min(content.getEntries().size(), 100); i++) {
			RecentMetadataEntry sobj = content.getEntries().get(i);
			if (sobj.getConnectionId().equals(connectionId) &&
					sobj.getFileName().equalsIgnoreCase(fileName)) {
				return true;
			}
		}

		return false;
	}

	public List<RecentMetadataEntry> findByConnection(String connectionId) {
		List<RecentMetadataEntry> list = new ArrayList<>();

		for (int i = 0; i < Math.min(content.getEntries().size(), 100); i++) {
			RecentMetadataEntry sobj = content.getEntries().get(i);
			// A blank connection id returns the first 100 entries of every connection.
			if (Dtils.isBlank(connectionId) || sobj.getConnectionId().equals(connectionId)) {
				list.add(sobj);
			}
		}

		return list;
  }
}
