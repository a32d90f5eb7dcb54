package sfstandin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;

/**
 * Setup pages of the stand-in org read through the instance host, for a web session that the
 * frontdoor opened (sid cookie): the setup audit trail page with its download link and the CSV it
 * downloads (from the SetupAuditTrail records), and the email log page with its files, each a zip
 * of one CSV (from the org data's emailLogs).
 */
public class WebPages {
	private static final DateTimeFormatter AUDIT = DateTimeFormatter.ofPattern("M/d/yyyy h:mm:ss a 'UTC'", Locale.US);
	private static final DateTimeFormatter REQUESTED = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm a", Locale.US);
	private static final DateTimeFormatter LOGGED = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss", Locale.US);
	private static final List<String> EMAIL_COLUMNS = List.of("Date_Time", "Internal_Message_ID", "Mail_Event", "Recipient", "Sender",
			"Remote_Host", "Bytes_Transferred", "Salesforce.com_User", "Message_ID_Header", "Retry_Count", "Queue_Time", "Delivery_Stage",
			"Relay_Host", "Relay_Port", "Delivery_Status");

	/** Answers a setup page or download of the path; false when the path is none of them. */
	static boolean handle(SalesforceStandIn server, HttpExchange ex, String path) throws IOException {
		if (!List.of("/setup/org/orgsetupaudit.jsp", "/servlet/servlet.SetupAuditTrail", "/_ui/core/email/logs/EmailLogSearchOverview",
				"/servlet/servlet.FileDownload").contains(path)) {
			return false;
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String sid = cookie == null ? null : cookie.replaceAll(".*(?:^|;\\s*)sid=([^;]*).*", "$1");
		if (server.sessionUser(sid) == null) {
			// A missing or unknown session gets a 401 page here, where Salesforce redirects a
			// browser with no valid session to its login page.
			SalesforceStandIn.send(ex, 401, "text/html", "<html><body>Session expired or invalid</body></html>");
			return true;
		}
		Org org = server.org;
		switch (path) {
			case "/setup/org/orgsetupaudit.jsp" -> SalesforceStandIn.send(ex, 200, "text/html", auditPage(org));
			case "/servlet/servlet.SetupAuditTrail" -> SalesforceStandIn.send(ex, 200, "text/csv", auditCsv(org));
			case "/_ui/core/email/logs/EmailLogSearchOverview" -> SalesforceStandIn.send(ex, 200, "text/html", emailLogPage(org));
			default -> {
				Map<String, Object> log = emailLog(org, SalesforceStandIn.query(ex, "file"));
				if (log == null) {
					SalesforceStandIn.send(ex, 404, "text/html", "<html><body>File not found</body></html>");
				} else {
					byte[] zip = emailLogZip(log);
					ex.getResponseHeaders().set("Content-Type", "application/zip");
					ex.sendResponseHeaders(200, zip.length);
					try (OutputStream os = ex.getResponseBody()) {
						os.write(zip);
					}
					ex.close();
				}
			}
		}
		return true;
	}

	private static String esc(Object value) {
		return value == null ? "" : String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String csv(Object value) {
		return value == null ? "" : "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}

	private static OffsetDateTime time(Object iso) {
		return OffsetDateTime.parse(String.valueOf(iso).replace("+0000", "Z")).withOffsetSameInstant(ZoneOffset.UTC);
	}

	/** The org's setup audit rows, newest first. */
	private static List<Map<String, Object>> auditRows(Org org) {
		return new Soql(org, "select CreatedDate, CreatedBy.Username, ResponsibleNamespacePrefix, Display, Section, DelegateUser from SetupAuditTrail"
				+ " order by CreatedDate desc").run("");
	}

	@SuppressWarnings("unchecked")
	private static String user(Map<String, Object> row) {
		Map<String, Object> user = (Map<String, Object>) row.get("CreatedBy");
		return user == null ? "" : (String) user.get("Username");
	}

	private static String auditPage(Org org) {
		StringBuilder html = new StringBuilder("<html><body><h1>View Setup Audit Trail</h1><table class=\"list\"><tr class=\"headerRow\">"
				+ "<th>Date</th><th>User</th><th>Source Namespace Prefix</th><th>Action</th><th>Section</th><th>Delegate User</th></tr>");
		// Every audit row is listed, where the Salesforce page shows only the 20 most recent
		// changes.
		for (Map<String, Object> row : auditRows(org)) {
			html.append("<tr><td>").append(AUDIT.format(time(row.get("CreatedDate")))).append("</td><td>").append(esc(user(row)))
					.append("</td><td>").append(esc(row.get("ResponsibleNamespacePrefix"))).append("</td><td>").append(esc(row.get("Display")))
					.append("</td><td>").append(esc(row.get("Section"))).append("</td><td>").append(esc(row.get("DelegateUser"))).append("</td></tr>");
		}
		return html.append("</table><div class=\"pShowMore\"><a href=\"/servlet/servlet.SetupAuditTrail?id=").append(org.orgId)
				.append("\">Download setup audit trail for last six months (Excel .csv file)</a></div></body></html>").toString();
	}

	private static String auditCsv(Org org) {
		StringBuilder csv = new StringBuilder("Date,User,Source Namespace Prefix,Action,Section,Delegate User\n");
		// All rows are written with no age cutoff, where the Salesforce download holds only the
		// last 180 days of changes.
		for (Map<String, Object> row : auditRows(org)) {
			csv.append(csv(AUDIT.format(time(row.get("CreatedDate"))))).append(',').append(csv(user(row))).append(',')
					.append(csv(row.get("ResponsibleNamespacePrefix"))).append(',').append(csv(row.get("Display"))).append(',')
					.append(csv(row.get("Section"))).append(',').append(csv(row.get("DelegateUser"))).append('\n');
		}
		return csv.toString();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> emailLogs(Org org) {
		return (List<Map<String, Object>>) org.data.getOrDefault("emailLogs", List.of());
	}

	private static Map<String, Object> emailLog(Org org, String id) {
		return emailLogs(org).stream().filter(l -> Org.sameId((String) l.get("id"), id)).findFirst().orElse(null);
	}

	/** The email log page: its second related list holds one row per log file, with its download link. */
	@SuppressWarnings("unchecked")
	private static String emailLogPage(Org org) {
		StringBuilder html = new StringBuilder("<html><body><div class=\"listRelatedObject\"><h3>Email Log Request</h3></div>"
				+ "<div class=\"listRelatedObject\"><table class=\"list\"><tr class=\"headerRow\"><th>Request Description</th><th>Action</th>"
				+ "<th>File Number</th><th>Size</th><th>Records</th><th>Requested By</th><th>Request Time</th></tr>");
		if (emailLogs(org).isEmpty()) {
			html.append("<tr><td colspan=\"7\">No email logs</td></tr>");
		}
		int number = 0;
		for (Map<String, Object> log : emailLogs(org)) {
			Map<String, Object> user = org.findById((String) log.get("requestedById"));
			html.append("<tr><th>").append(esc(log.get("description"))).append("</th><td><a href=\"/servlet/servlet.FileDownload?file=")
					.append(log.get("id")).append("\">View</a></td><td>").append(++number).append("</td><td>").append(emailLogZip(log).length)
					.append(" bytes</td><td>").append(((List<Object>) log.get("entries")).size()).append("</td><td>")
					.append(esc(user == null ? null : user.get("Name"))).append("</td><td>").append(REQUESTED.format(time(log.get("requestedAt"))))
					.append("</td></tr>");
		}
		return html.append("</table></div></body></html>").toString();
	}

	@SuppressWarnings("unchecked")
	private static byte[] emailLogZip(Map<String, Object> log) {
		StringBuilder csv = new StringBuilder(String.join(",", EMAIL_COLUMNS)).append('\n');
		for (Map<String, Object> entry : (List<Map<String, Object>>) log.get("entries")) {
			List<String> cells = new ArrayList<>();
			for (String column : EMAIL_COLUMNS) {
				Object value = entry.get(column);
				cells.add(csv(column.equals("Date_Time") ? LOGGED.format(time(value)) : value));
			}
			csv.append(String.join(",", cells)).append('\n');
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("emaillog-" + log.get("id") + ".csv"));
			zip.write(csv.toString().getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}
}
