/*
 * Holds the object summaries for one connection together with retrieval times, encoding and batch
 * size, and serves a read-only view and a case-insensitive lookup by name. The view and the name
 * map are built on first use and dropped by clearCache whenever setSobjects or add changes the
 * list. setConnection pushes the connection and its config id into every summary, and add does the
 * same for the new item. Because add calls getConfigId on the current connection, setConnection
 * must run before add.
 */
package com.raldefen.realfire.internal.connection.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.ui.editor.ConnectionProvider;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SobjectsList implements JsonSerializable, ConnectionProvider {
	/**
	 * Both times start at construction time unless set later.
	 */
	private ZonedDateTime retrievedDatetime = ZonedDateTime.now();
	private ZonedDateTime lastRefereshDatetime = ZonedDateTime.now();
	private String encoding;
	private Integer maxBatchSize;
	private List<SobjectSummary> sobjects = new ArrayList<>();
	/**
	 * Lazily built views over sobjects; transient, so they are rebuilt after deserialization.
	 */
	private transient List<SobjectSummary> sobjectsUnmodifiable;
	private transient Map<String, SobjectSummary> sobjectsMap;
	private transient SalesforceConnection connection;

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public Integer getMaxBatchSize() {
		return maxBatchSize;
	}

	public void setMaxBatchSize(Integer maxBatchSize) {
		this.maxBatchSize = maxBatchSize;
	}

	public List<SobjectSummary> getSobjects() {
		if (sobjectsUnmodifiable == null) {
			// The view wraps the live list, so it reflects later changes while blocking edits
			// through it.
			sobjectsUnmodifiable = Collections.unmodifiableList(sobjects);
		}
		return sobjectsUnmodifiable;
	}

	public void setSobjects(List<SobjectSummary> sobjects) {
		this.sobjects = sobjects;
		clearCache();
	}

	public ZonedDateTime getRetrievedDatetime() {
		return retrievedDatetime;
	}

	public SobjectsList setRetrievedDatetime(ZonedDateTime retrievedDatetime) {
		this.retrievedDatetime = retrievedDatetime;
		return this;
	}

	public ZonedDateTime getLastRefereshDatetime() {
		return lastRefereshDatetime;
	}

	public SobjectsList setLastRefereshDatetime(ZonedDateTime lastRefereshDatetime) {
		this.lastRefereshDatetime = lastRefereshDatetime;
		return this;
	}

	public SobjectSummary getSobjectSummary(String sobject) {
		// The key is lowercased and the map ignores case, so "ACCOUNT" and "account" find the same
		// entry; a null name throws.
		return getSobjectMap().get(sobject.toLowerCase());
	}

	private Map<String, SobjectSummary> getSobjectMap() {
		if (sobjectsMap == null) {
			sobjectsMap = Dtils.newMapIgnoreCase();
			// Built while holding the list's lock so add cannot change the list mid-iteration;
			// when two summaries share a name, the later one wins.
			synchronized (sobjects) {
				for (SobjectSummary summary : sobjects) {
					sobjectsMap.put(summary.getName(), summary);
				}
			}
		}
		return sobjectsMap;
	}

	@Override
	public SalesforceConnection getConnection() {
		return connection;
	}

	public SobjectsList setConnection(SalesforceConnection connection) {
		this.connection = connection;
		// Only summaries already in the list get the connection; later items get it through add.
		sobjects.forEach(sobj -> setTransientDetails(connection, sobj));
		return this;
	}

	private void setTransientDetails(SalesforceConnection connection, SobjectSummary sobj) {
		sobj.setConnection(connection);
		sobj.setConnectionId(connection.getConfigId());
	}

	public void clearCache() {
		sobjectsMap = null;
		sobjectsUnmodifiable = null;
	}

	public void add(SobjectSummary sum) {
		synchronized (sobjects) {
			sobjects.add(sum);
		}
		setTransientDetails(connection, sum);
		// The cached map and view were built from the old contents, so they are discarded here.
		clearCache();
	}
}
