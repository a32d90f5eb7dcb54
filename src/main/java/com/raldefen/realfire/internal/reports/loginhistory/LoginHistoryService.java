/*
 * Queries the LoginHistory object for a connection and turns each returned record into a
 * LoginHistoryEntry. fetchEntries builds the SOQL with optional user and time conditions, sorts it
 * newest first, and maps every record through toEntry. toEntry copies the fields, turning blank or
 * "N/A" application, client version and API values into null.
 */
package com.raldefen.realfire.internal.reports.loginhistory;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.reports.loginhistory.model.LoginHistoryEntry;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.workspace.WorkspaceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginHistoryService {

	public static LoginHistoryService INSTANCE = new LoginHistoryService();
	private static final Logger LOG = LoggerFactory.getLogger("com.raldefen.realfire.internal.metadata.loginhistory.LoginHistoryService");

	private WorkspaceManager workspace = WorkspaceManager.instance;

    /**
     * For example, an empty string and "N/A" both give null, while a value such as "52.0" comes
     * back unchanged.
     */
    private String emptyToNull(String s) {
        if (Dtils.isBlank(s)) return null;
        return "N/A".equals(s) ? null : s;
    }

	public List<LoginHistoryEntry> fetchEntries(SalesforceConnection conn, List<String> userIds, HistoryRange range, IProgressMonitor m) {
		// Location fields are read through the LoginGeo relationship, so each row carries its
		// location without a second query.
		String soql = "select ApiType, ApiVersion, Application, Browser, ClientVersion, LoginTime, "
				+ "Id, LoginGeoId, LoginType, LoginUrl, "
				+ " Platform, SourceIp, Status, CipherSuite, TlsProtocol, UserId, LoginGeo.Country, LoginGeo.Subdivision, LoginGeo.City, LoginGeo.PostalCode, "
                + "LoginGeo.Latitude, LoginGeo.Longitude from LoginHistory";
        List<String> whereClauses = new ArrayList<>();
        // A null or empty id list leaves the query covering all users.
        if (userIds != null && !userIds.isEmpty()) {
            whereClauses.add("UserId in " + UiUtils.joinQuoted(userIds));
        }
        // all is skipped because its cutoff would be the current time. month3, for example, adds
        // LoginTime >= the moment three months before now, formatted by TypeUtils.
        if (range != null && range != HistoryRange.all) {
            var t = TypeUtils.toString(range.cutoffTime());
            whereClauses.add("LoginTime >= " + t);
        }
        // Conditions are joined with "and", so ids plus month1 give "where UserId in (...) and
        // LoginTime >= ...".
        if (!whereClauses.isEmpty()) {
            soql += " where " + Dtils.join(whereClauses, " and ");
        }
        soql += " order by LoginTime desc";
		var result = conn.queryAllSoql(soql, m);
		// Mapping keeps the query order, so the entries stay newest first.
		return result.getRecords().stream().map(r -> toEntry(conn, r, m)).collect(Collectors.toList());
	}

	private LoginHistoryEntry toEntry(SalesforceConnection conn, SfdcRecord r, IProgressMonitor m) {
		LoginHistoryEntry u = new LoginHistoryEntry();
		u.setTime(r.getDatetime("LoginTime"));
		u.setIp(r.getString("SourceIp"));
		u.setType(r.getString("LoginType"));
		u.setStatus(r.getString("Status"));
		u.setBrowser(r.getString("Browser"));
		u.setPlatform(r.getString("Platform"));
        u.setApplication(emptyToNull(r.getString("Application")));
		u.setClientVersion(emptyToNull(r.getString("ClientVersion")));
		u.setApiType(emptyToNull(r.getString("ApiType")));
		u.setApiVerison(emptyToNull(r.getString("ApiVersion")));
		u.setLoginUrl(r.getString("LoginUrl"));
		u.setCommunity(r.getString(""));
		u.setTlsProtocol(r.getString("TlsProtocol"));
		u.setTlsCipher(r.getString("CipherSuite"));
		u.setCountryCode(r.getString(""));
		u.setCountry(r.getString("LoginGeo.Country"));
		u.setState(r.getString("LoginGeo.Subdivision"));
		u.setCity(r.getString("LoginGeo.City"));
		u.setPostalCode(r.getString("LoginGeo.PostalCode"));
		u.setLat(TypeUtils.toDouble(r.getString("LoginGeo.Latitude")));
		u.setLon(TypeUtils.toDouble(r.getString("LoginGeo.Longitude")));
        u.setUserId(r.getString("UserId"));
        return u;
	}

}
