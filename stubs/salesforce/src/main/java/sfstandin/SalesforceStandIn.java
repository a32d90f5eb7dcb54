/*
 * Serves the Salesforce login, SOAP, REST and web-page endpoints from in-memory data on one local
 * port. Unlike a real org, the sessions it hands out never expire.
 */
package sfstandin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for a Salesforce org, for runs and tests on this machine (a Salesforce org is a host
 * that is not rebuilt here). A small HTTP server on localhost that answers the calls the
 * application makes: SOAP login and the partner, Apex, Tooling and Metadata SOAP calls, the REST
 * data API (sobjects, describe, query, search, limits, list views, tooling query), and the web
 * pages read through the instance host (WebPages). Every answer is computed from the request and the org's
 * data (Org, loaded from stubs/salesforce/org.json).
 *
 * Start: java -cp CLASSPATH sfstandin.SalesforceStandIn [port] [data file]
 */
public class SalesforceStandIn {
	static final ObjectMapper JSON = new ObjectMapper();
	static final String API = "58.0";

	final Org org;
	final HttpServer server;
	/** Session id to user id. */
	final Map<String, String> sessions = new ConcurrentHashMap<>();
	final Map<String, List<Map<String, Object>>> cursors = new ConcurrentHashMap<>();
	final AtomicInteger apiCalls = new AtomicInteger();
	final SoapApis soap;

	public SalesforceStandIn(int port, File dataFile) throws Exception {
		org = new Org(dataFile);
		soap = new SoapApis(this);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newFixedThreadPool(8));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File data = new File(args.length > 1 ? args[1] : "stubs/salesforce/org.json");
		SalesforceStandIn standIn = new SalesforceStandIn(port, data);
		standIn.start();
		System.out.println("Salesforce stand-in listening on " + standIn.baseUrl());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String baseUrl() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		try {
			// Every request counts here, page loads and frontdoor included, whereas Salesforce
			// counts only API calls toward DailyApiRequests.
			apiCalls.incrementAndGet();
			if (path.startsWith("/services/Soap/")) {
				soap.handle(ex, path);
			} else if (path.startsWith("/services/data/")) {
				rest(ex, path);
			} else if (path.startsWith("/secur/frontdoor.jsp")) {
				String sid = query(ex, "sid");
				if (sid == null || !sessions.containsKey(sid)) {
					send(ex, 401, "text/html", "<html><body>Session expired or invalid</body></html>");
				} else {
					ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
					String target = query(ex, "retURL");
					// Salesforce's frontdoor.jsp redirects to retURL once the session cookie is
					// set. Here the answer is a 200 page that only names the target.
					send(ex, 200, "text/html", "<html><body>Logged in to " + org.orgName + (target == null ? "" : ": " + target) + "</body></html>");
				}
			} else if (path.startsWith("/apexdebug/traceDownload.apexp")) {
				Map<String, Object> log = org.findById(query(ex, "id"));
				if (log == null) {
					send(ex, 404, "text/plain", "No such log");
				} else {
					send(ex, 200, "text/plain", String.valueOf(log.get("Body")));
				}
			} else if (!WebPages.handle(this, ex, path)) {
				send(ex, 200, "text/html", "<html><body>" + org.orgName + "</body></html>");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	static String query(HttpExchange ex, String name) {
		String q = ex.getRequestURI().getRawQuery();
		if (q == null) {
			return null;
		}
		for (String part : q.split("&")) {
			int eq = part.indexOf('=');
			String k = eq < 0 ? part : part.substring(0, eq);
			if (k.equals(name)) {
				return eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
		ex.sendResponseHeaders(status, status == 304 ? -1 : bytes.length);
		if (status != 304) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
		ex.close();
	}

	private void sendJson(HttpExchange ex, int status, Object body) throws IOException {
		send(ex, status, "application/json", JSON.writeValueAsString(body));
	}

	private void restError(HttpExchange ex, int status, String code, String message) throws IOException {
		sendJson(ex, status, List.of(Map.of("errorCode", code, "message", message)));
	}

	String sessionUser(String sid) {
		return sid == null ? null : sessions.get(sid);
	}

	private void rest(HttpExchange ex, String path) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String sid = auth == null ? null : auth.replaceFirst("^(Bearer|OAuth)\\s+", "");
		if (sessionUser(sid) == null) {
			restError(ex, 401, "INVALID_SESSION_ID", "Session expired or invalid");
			return;
		}
		String[] parts = path.split("/");
		// parts: "", services, data, vNN.N, [tooling], resource...
		String apiPath = String.join("/", List.of(parts).subList(0, 4));
		int i = 4;
		boolean tooling = parts.length > i && parts[i].equals("tooling");
		if (tooling) {
			apiPath += "/tooling";
			i++;
		}
		String resource = parts.length > i ? parts[i] : "";
		try {
			switch (resource) {
				case "query", "queryAll" -> {
					if (parts.length > i + 1) {
						nextBatch(ex, apiPath, parts[i + 1]);
					} else if (query(ex, "explain") != null) {
						sendJson(ex, 200, explain(query(ex, "explain")));
					} else {
						runQuery(ex, apiPath, query(ex, "q"), resource.equals("queryAll"), tooling);
					}
				}
				case "search" -> sendJson(ex, 200, Search.run(org, query(ex, "q"), apiPath));
				case "limits" -> {
					if (parts.length > i + 1 && parts[i + 1].equals("recordCount")) {
						sendJson(ex, 200, recordCounts(query(ex, "sObjects")));
					} else {
						sendJson(ex, 200, limits());
					}
				}
				case "sobjects" -> sobjects(ex, apiPath, parts, i + 1, tooling);
				case "" -> sendJson(ex, 200, Map.of("sobjects", apiPath + "/sobjects", "query", apiPath + "/query", "limits", apiPath + "/limits"));
				default -> restError(ex, 404, "NOT_FOUND", "The requested resource does not exist");
			}
		} catch (Soql.QueryException e) {
			restError(ex, 400, "MALFORMED_QUERY", e.getMessage());
		}
	}

	private void runQuery(HttpExchange ex, String apiPath, String q, boolean all, boolean tooling) throws IOException {
		Soql soql = new Soql(org, q);
		if (!tooling && Boolean.TRUE.equals(soql.object.get("toolingOnly"))) {
			throw new Soql.QueryException("sObject type '" + soql.from + "' is not supported.");
		}
		soql.allRows |= all;
		if (soql.countOnly) {
			sendJson(ex, 200, Map.of("totalSize", soql.count(), "done", true, "records", List.of()));
			return;
		}
		List<Map<String, Object>> rows = soql.run(apiPath);
		int batch = 2000;
		String options = ex.getRequestHeaders().getFirst("Sforce-Query-Options");
		// Salesforce accepts batchSize only between 200 and 2000. Here any number in the header is
		// used as given, so batchSize=1 gives one-record pages.
		if (options != null && options.matches(".*batchSize=\\d+.*")) {
			batch = Integer.parseInt(options.replaceAll(".*batchSize=(\\d+).*", "$1"));
		}
		sendJson(ex, 200, page(apiPath, rows, 0, batch, rows.size()));
	}

	private Map<String, Object> page(String apiPath, List<Map<String, Object>> rows, int from, int batch, int total) {
		int to = Math.min(rows.size(), from + batch);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("totalSize", total);
		answer.put("done", to >= rows.size());
		if (to < rows.size()) {
			String cursor = "01g" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			// Cursors are kept for the life of the server with no cap on their number. Salesforce
			// query locators expire after inactivity, and each user may hold only a few open.
			cursors.put(cursor, rows);
			answer.put("nextRecordsUrl", apiPath + "/query/" + cursor + "-" + to + "-" + batch);
		}
		answer.put("records", rows.subList(from, to));
		return answer;
	}

	private void nextBatch(HttpExchange ex, String apiPath, String locator) throws IOException {
		String[] p = locator.split("-");
		List<Map<String, Object>> rows = cursors.get(p[0]);
		if (rows == null) {
			restError(ex, 400, "INVALID_QUERY_LOCATOR", "invalid query locator");
			return;
		}
		sendJson(ex, 200, page(apiPath, rows, Integer.parseInt(p[1]), Integer.parseInt(p[2]), rows.size()));
	}

	private Map<String, Object> explain(String q) {
		Soql soql = new Soql(org, q);
		int all = org.records(soql.from).size();
		int matched = soql.matching().size();
		Map<String, Object> plan = new LinkedHashMap<>();
		plan.put("cardinality", matched);
		plan.put("fields", List.of());
		plan.put("leadingOperationType", soql.where == null ? "TableScan" : "Other");
		plan.put("notes", List.of(Map.of("description", "Not considering filter for optimization because unindexed",
				"fields", List.of(), "tableEnumOrId", soql.object.get("name"))));
		// Salesforce's optimizer derives relativeCost from index statistics and may offer several
		// plans. Here one plan is returned, costed as matched over total plus 0.1, so 5 of 50 rows
		// gives 0.2.
		plan.put("relativeCost", all == 0 ? 0 : (double) matched / all + 0.1);
		plan.put("sobjectCardinality", all);
		plan.put("sobjectType", soql.object.get("name"));
		return Map.of("plans", List.of(plan));
	}

	private Map<String, Object> recordCounts(String names) {
		List<Map<String, Object>> counts = new ArrayList<>();
		for (Map<String, Object> obj : org.objects.values()) {
			String name = (String) obj.get("name");
			if (names == null || List.of(names.split(",")).stream().anyMatch(n -> n.equalsIgnoreCase(name))) {
				long n = org.records(name).stream().filter(r -> !Boolean.TRUE.equals(r.get("IsDeleted"))).count();
				counts.add(Map.of("count", n, "name", name));
			}
		}
		return Map.of("sObjects", counts);
	}

	private Map<String, Object> limits() {
		Map<String, Object> limits = new LinkedHashMap<>();
		// Max is fixed at 15000, whereas Salesforce sets it by edition and licences.
		limits.put("DailyApiRequests", Map.of("Max", 15000, "Remaining", 15000 - apiCalls.get()));
		long rows = org.records.values().stream().mapToLong(List::size).sum();
		// Storage is estimated at 2 KB a stored row, with recycled rows included, so 1000 rows
		// gives 5 - 1 = 4 MB remaining. File storage and async Apex are always reported as
		// untouched.
		limits.put("DataStorageMB", Map.of("Max", 5, "Remaining", 5 - (int) (rows * 2 / 1024)));
		limits.put("FileStorageMB", Map.of("Max", 20, "Remaining", 20));
		limits.put("DailyAsyncApexExecutions", Map.of("Max", 250000, "Remaining", 250000));
		return limits;
	}

	private boolean modifiedSince(HttpExchange ex) {
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since == null) {
			return true;
		}
		try {
			long at = ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
			return org.schemaModifiedAt / 1000 > at / 1000;
		} catch (Exception e) {
			return true;
		}
	}

	private void sobjects(HttpExchange ex, String apiPath, String[] parts, int i, boolean tooling) throws IOException {
		if (parts.length <= i) {
			if (!modifiedSince(ex)) {
				send(ex, 304, "application/json", "");
				return;
			}
			List<Map<String, Object>> list = new ArrayList<>();
			for (Map<String, Object> obj : org.objects.values()) {
				if (tooling || !Boolean.TRUE.equals(obj.get("toolingOnly"))) {
					list.add(Describe.summary(obj, apiPath));
				}
			}
			sendJson(ex, 200, Map.of("encoding", "UTF-8", "maxBatchSize", 200, "sobjects", list));
			return;
		}
		Map<String, Object> obj = org.object(parts[i]);
		if (obj == null) {
			restError(ex, 404, "NOT_FOUND", "The requested resource does not exist");
			return;
		}
		String next = parts.length > i + 1 ? parts[i + 1] : "";
		if (next.equals("describe")) {
			if (!modifiedSince(ex)) {
				send(ex, 304, "application/json", "");
				return;
			}
			sendJson(ex, 200, Describe.object(org, obj, apiPath));
		} else if (next.equals("listviews")) {
			listViews(ex, apiPath, obj, parts, i + 2);
		} else if (next.isEmpty()) {
			sendJson(ex, 200, Map.of("objectDescribe", Describe.summary(obj, apiPath), "recentItems", List.of()));
		} else {
			// Any HTTP method reaches this read, so POST, PATCH and DELETE change nothing and the
			// fields parameter is ignored. A record in the recycle bin is still returned, where
			// Salesforce answers 404 ENTITY_IS_DELETED.
			Map<String, Object> rec = org.findById(next);
			if (rec == null || !org.records((String) obj.get("name")).contains(rec)) {
				restError(ex, 404, "NOT_FOUND", "The requested resource does not exist");
				return;
			}
			Map<String, Object> row = Soql.attributes(obj, rec, apiPath);
			for (Map<String, Object> f : org.fields(obj)) {
				row.put((String) f.get("name"), rec.get(f.get("name")));
			}
			sendJson(ex, 200, row);
		}
	}

	@SuppressWarnings("unchecked")
	private void listViews(HttpExchange ex, String apiPath, Map<String, Object> obj, String[] parts, int i) throws IOException {
		List<Map<String, Object>> views = (List<Map<String, Object>>) obj.getOrDefault("listViews", List.of());
		String base = apiPath + "/sobjects/" + obj.get("name") + "/listviews/";
		if (parts.length > i + 1 && parts[i + 1].equals("describe")) {
			for (Map<String, Object> view : views) {
				if (view.get("id").equals(parts[i])) {
					Map<String, Object> d = new LinkedHashMap<>();
					List<Map<String, Object>> columns = new ArrayList<>();
					for (String c : (List<String>) view.get("columns")) {
						Map<String, Object> f = org.field(obj, c);
						columns.add(Map.of("fieldNameOrPath", f.get("name"), "label", Describe.label(f), "sortable", true,
								"type", f.get("type"), "selectListItem", f.get("name")));
					}
					d.put("columns", columns);
					d.put("id", view.get("id"));
					d.put("orderBy", List.of());
					d.put("query", "SELECT " + String.join(", ", (List<String>) view.get("columns")) + " FROM " + obj.get("name")
							+ (view.get("where") == null ? "" : " WHERE " + view.get("where")));
					d.put("scope", "everything");
					d.put("sobjectType", obj.get("name"));
					d.put("whereCondition", view.get("where"));
					sendJson(ex, 200, d);
					return;
				}
			}
			restError(ex, 404, "NOT_FOUND", "The requested resource does not exist");
			return;
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> view : views) {
			Map<String, Object> v = new LinkedHashMap<>();
			v.put("describeUrl", base + view.get("id") + "/describe");
			v.put("developerName", view.get("developerName"));
			v.put("id", view.get("id"));
			v.put("label", view.get("label"));
			v.put("resultsUrl", base + view.get("id") + "/results");
			v.put("soqlCompatible", true);
			v.put("url", base + view.get("id"));
			list.add(v);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("done", true);
		answer.put("listviews", list);
		answer.put("nextRecordsUrl", null);
		answer.put("size", list.size());
		answer.put("sobjectType", obj.get("name"));
		sendJson(ex, 200, answer);
	}
}
