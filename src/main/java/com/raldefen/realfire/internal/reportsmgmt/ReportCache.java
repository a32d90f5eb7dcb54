/*
 * Keeps a connection together with cached report records, dashboard records and a loaded flag.
 * clearCache drops the cached data but keeps the connection.
 */
package com.raldefen.realfire.internal.reportsmgmt;

import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.List;

public class ReportCache {
	private SalesforceConnection connection;
	private List<SfdcRecord> reportRecords;
	private List<SfdcRecord> dashboardRecords;
	/**
	 * Boxed Boolean, so null (reset) is a separate state from false.
	 */
	private Boolean loaded;

	public ReportCache(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * Resets both lists and the flag to null. The connection field is left untouched.
	 */
	public void clearCache() {
		reportRecords = null;
		dashboardRecords = null;
		loaded = null;
	}
}
