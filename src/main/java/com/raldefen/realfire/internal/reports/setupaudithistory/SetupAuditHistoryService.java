/*
 * Reads Setup Audit Trail data for a connection in two ways. downloadLog fetches the setup audit
 * log into a file under the connection's cache directory. queryEntries runs a SOQL query and maps
 * each record to a SetupAuditHistoryEntry. The report uses the shared instance.
 */
package com.raldefen.realfire.internal.reports.setupaudithistory;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.reports.loginhistory.HistoryRange;
import com.raldefen.realfire.internal.reports.setupaudithistory.model.SetupAuditHistoryEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetupAuditHistoryService {
	private static final Logger log = LoggerFactory.getLogger("com.raldefen.realfire.internal.metadata.loginhistory.SetupLogService");

	public static SetupAuditHistoryService instance = new SetupAuditHistoryService();
	private WorkspaceManager workspace = WorkspaceManager.instance;

	/**
	 * Returns the cached file if it exists and force is not set. Otherwise it loads the setup
	 * audit page, takes the href of the first link under .pShowMore and downloads it over the same
	 * file. It throws BusinessException when no link is found.
	 */
	public File downloadLog(SalesforceConnection connection, boolean force) {
		File file = getLogFile(connection);
		if (file.exists() && !force)
			return file;

		Document document = Jsoup.parse(connection.getApexLogBody("/setup/org/orgsetupaudit.jsp"));
		Element element = document.selectFirst(".pShowMore a");
		String url = null;
		if (element != null)
			url = element.attr("href");

		if (Dtils.isBlank(url))
			throw new BusinessException("Could not extract the download Setup Audit History log url");

		connection.downloadToFile(url, file);
		return file;
	}

	public File getLogFile(SalesforceConnection connection) {
		return new File(getLogDirectory(connection), "/sfdc-setuplog.csv");
	}

	public File getLogDirectory(SalesforceConnection connection) {
		return new File(workspace.getConnectionCacheDir(connection), "/setup-log");
	}

	/**
	 * Conditions are joined with and. For two user ids and a one-month range the query ends with
	 * where createdbyid in the quoted ids and CreatedDate >= the cutoff, then order by createddate
	 * desc, newest first.
	 */
	public List<SetupAuditHistoryEntry> queryEntries(SalesforceConnection conn, List<String> userIds, HistoryRange duration,
			IProgressMonitor monitor) {
		String soql = "select Action, CreatedDate, CreatedById, DelegateUser, Display, Section, Id, ResponsibleNamespacePrefix from SetupAuditTrail";

		List<String> queries = new ArrayList<>();
		if (userIds != null && !userIds.isEmpty())
			queries.add("createdbyid in " + UiUtils.joinQuoted(userIds));
		// Null or all adds no date condition, so with no user ids either the query has no where
		// clause.
		if (duration != null && duration != HistoryRange.all)
			queries.add("CreatedDate >= " + TypeUtils.toString(duration.cutoffTime()));
		if (!queries.isEmpty())
			soql += " where " + Dtils.join(queries, " and ");

		soql += " order by createddate desc";
		return conn.queryAllSoql(soql, monitor).getRecords().stream().map(this::toEntry).collect(Collectors.toList());
	}

	private SetupAuditHistoryEntry toEntry(SfdcRecord record) {
		// The entry's action text comes from the Display column, not the Action column.
		return new SetupAuditHistoryEntry().setAction(record.getString("Display")).setDelegateUser(record.getString("DelegateUser"))
				.setNamespace(record.getString("ResponsibleNamespacePrefix")).setSection(record.getString("Section"))
				.setTime(record.getDatetime("CreatedDate")).setUserId(record.getString("CreatedById"));
	}

}
