/*
 * Keeps a most-recent-first list of objects opened per connection, persisted as JSON in the
 * workspace and shared through the static instance. It loads, trims and drops a removed
 * connection's entries the same way the recent metadata list does. Each save here also fires
 * RecentObjects_Updated, which is how RecentObjectsView knows to reload. getContent hands out the
 * live content that the view reads directly.
 */
package com.raldefen.realfire.internal.view.recentobjects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.ConnectionService;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.events.Event2;
import com.raldefen.realfire.internal.events.EventService;
import com.raldefen.realfire.internal.events.EventSubscriptions;
import com.raldefen.realfire.internal.events.EventType;
import com.raldefen.realfire.internal.license.LicenseService;
import com.raldefen.realfire.internal.license.check.LicenseGuard;
import com.raldefen.realfire.internal.view.recentobjects.model.RecentObjectEntry;
import com.raldefen.realfire.internal.view.recentobjects.model.RecentObjectsContent;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;
import com.google.common.collect.Lists;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecentObjectsManager {
	public static RecentObjectsManager instance = new RecentObjectsManager();

	private WorkspaceManager workspace = WorkspaceManager.instance;
	private EventService eventDispatcher = EventService.instance;
	private RecentObjectsContent content = new RecentObjectsContent();
	private EventSubscriptions listeners = new EventSubscriptions();

	public RecentObjectsManager() {
		content = workspace.readJsonOrNew(workspace.getRecentObjectsFile(), RecentObjectsContent.class);
		trimEntries();
		listeners.subscribe(EventType.Connection_Removed, event -> onConnectionRemoved(event));
	}


	private void onConnectionRemoved(Event2 event) {
		SalesforceConnection conn = (SalesforceConnection) event.getData();
		// An event without a connection is ignored; otherwise that connection's entries are
		// removed, which saves and fires the update event.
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
		content.setEntries(Lists.partition(content.getEntries(), max).get(0));
	}

	public void addEntry(String connectionId, String sobjectName) {
		RecentObjectEntry sobj = new RecentObjectEntry();
		sobj.setConnectionId(connectionId);

		SalesforceConnection conn = ConnectionService.instance.findConnectionById(connectionId);
		if (conn == null) return;

		// The name and label are taken from the connection's summary rather than the argument, so
		// the table shows the summary's spelling.
		SobjectSummary sobjDef = conn.getSobjectSummary(sobjectName);
		sobj.setSobjectName(sobjDef.getName());
		sobj.setSobjectLabel(sobjDef.getLabel());

		sobj.setAccessedAt(ZonedDateTime.now());
		content.getEntries().remove(sobj); // Will add at 0 later
		content.getEntries().add(0, sobj);

		trimEntries();

		save();
	}

	private void save() {
		workspace.writeJson(workspace.getRecentObjectsFile(), content);
		// Every add, removal and clear ends here, so each of them fires one update event after the
		// file is written.
		eventDispatcher.fire(EventType.RecentObjects_Updated);
	}

	public RecentObjectsContent getContent() {
		return content;
	}

	public void removeEntries(List<RecentObjectEntry> list) {
		list.forEach(sobj -> content.getEntries().remove(sobj));
		save();
	}

	public void clearEntries() {
		content.getEntries().clear();
		save();
	}

	public boolean hasEntry(String connectionId, String sobjectName) {
		// Only the first 100 entries are checked, and the object name matches ignoring case.
		for (int i = 0; i < Math.min(content.getEntries().size(), 100); i++) {
			RecentObjectEntry sobj = content.getEntries().get(i);
			if (sobj.getConnectionId().equals(connectionId) &&
					sobj.getSobjectName().equalsIgnoreCase(sobjectName)) {
				return true;
			}
		}

		return false;
	}

	public List<RecentObjectEntry> findByConnection(String connectionId) {
		List<RecentObjectEntry> list = new ArrayList<>();

		for (int i = 0; i < Math.min(content.getEntries().size(), 100); i++) {
			RecentObjectEntry sobj = content.getEntries().get(i);
			// A blank id returns entries of every connection, still capped at the first 100.
			if (Dtils.isBlank(connectionId) || sobj.getConnectionId().equals(connectionId)) {
				list.add(sobj);
			}
		}

		return list;
  }

	public void notifyUpdated(String connectionId, String sobjecName) {
		// Fires the update event without touching the list, so views reload; both arguments go
		// unused.
		eventDispatcher.fire(EventType.RecentObjects_Updated);
	}
}
