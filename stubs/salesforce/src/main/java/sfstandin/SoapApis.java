/*
 * Parses only the session id and the operation element of each request. Other headers such as
 * QueryOptions, AllOrNoneHeader and CallOptions are therefore ignored, unlike Salesforce, which
 * acts on them.
 */
package sfstandin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;

/**
 * The SOAP side of the stand-in org: partner (login, create, update, delete, undelete, emptyRecycleBin, query, resetPassword),
 * Apex (executeAnonymous), Tooling (describeGlobal, describeSObject, create, update, delete) and
 * Metadata (see MetadataApi). Requests are read, and answers written, with the served force-wsc
 * client classes, so the wire format is the one the client library expects.
 */
public class SoapApis {
	static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	static final String XSD = "http://www.w3.org/2001/XMLSchema";
	static final String PARTNER = "urn:partner.soap.sforce.com";
	static final String APEX = "http://soap.sforce.com/2006/08/apex";
	static final String TOOLING = "urn:tooling.soap.sforce.com";
	static final String METADATA = "http://soap.sforce.com/2006/04/metadata";

	final SalesforceStandIn server;
	final Org org;
	final TypeMapper typeMapper = new TypeMapper();
	final MetadataApi metadata;
	final Map<String, List<Map<String, Object>>> queryCursors = new ConcurrentHashMap<>();

	/** A request: its session id (SessionHeader), operation name and the parsed operation element. */
	static class Request {
		String sessionId;
		String op;
		XmlInputStream in;
	}

	/** A SOAP fault to send back, with its Salesforce exception code. */
	static class Fault extends RuntimeException {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	interface Body {
		void write(XmlOutputStream out) throws IOException;
	}

	SoapApis(SalesforceStandIn server) {
		this.server = server;
		this.org = server.org;
		this.metadata = new MetadataApi(this);
	}

	void handle(HttpExchange ex, String path) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
			body = new java.util.zip.GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		String api = path.split("/")[3];
		if (api.equals("u")) {
			// the client library cannot read back the base64Binary type it writes on a base64 field
			// (an Attachment's Body): such a value is read as its base64 text, the way it is stored
			body = new String(body, StandardCharsets.UTF_8).replaceAll("\\s[\\w.]+:type=\"[\\w.]+:base64Binary\"", "").getBytes(StandardCharsets.UTF_8);
		}
		String ns = switch (api) {
			case "u" -> PARTNER;
			case "s" -> APEX;
			case "T" -> TOOLING;
			default -> METADATA;
		};
		try {
			if (api.equals("T")) {
				ToolingSoap.handle(this, ex, body);
				return;
			}
			Request req = read(body);
			if (!req.op.equals("login") && server.sessionUser(req.sessionId) == null) {
				throw new Fault("INVALID_SESSION_ID", "Invalid Session ID found in SessionHeader: Illegal Session");
			}
			switch (api) {
				case "u" -> partner(ex, req, path);
				case "s" -> apex(ex, req);
				default -> metadata.handle(ex, req);
			}
		} catch (Fault f) {
			fault(ex, ns, f.code, f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			fault(ex, ns, "UNKNOWN_EXCEPTION", String.valueOf(e));
		}
	}

	/** Reads the envelope up to the operation element, keeping the session id of the header. */
	Request read(byte[] body) throws Exception {
		Request req = new Request();
		XmlInputStream in = new XmlInputStream();
		in.setInput(new ByteArrayInputStream(body), "UTF-8");
		in.nextTag();
		in.nextTag();
		if (in.getName().equals("Header")) {
			while (true) {
				int ev = in.next();
				if (ev == XmlInputStream.START_TAG && in.getName().equals("sessionId")) {
					req.sessionId = in.nextText();
				} else if (ev == XmlInputStream.END_TAG && in.getName().equals("Header")) {
					break;
				}
			}
			in.nextTag();
		}
		in.peekTag();
		req.op = in.getName();
		req.in = in;
		return req;
	}

	<T extends XMLizable> T load(Request req, Class<T> type) throws Exception {
		T element = type.getDeclaredConstructor().newInstance();
		element.load(req.in, typeMapper);
		return element;
	}

	void respond(HttpExchange ex, String ns, String op, Body header, Body body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		XmlOutputStream out = new XmlOutputStream(bytes, false);
		out.setPrefix("soapenv", ENV);
		out.setPrefix("xsd", XSD);
		out.setPrefix("xsi", XSI);
		out.setPrefix("sf", ns);
		out.startDocument();
		out.writeStartTag(ENV, "Envelope");
		if (header != null) {
			out.writeStartTag(ENV, "Header");
			header.write(out);
			out.writeEndTag(ENV, "Header");
		}
		out.writeStartTag(ENV, "Body");
		out.writeStartTag(ns, op + "Response");
		body.write(out);
		out.writeEndTag(ns, op + "Response");
		out.writeEndTag(ENV, "Body");
		out.writeEndTag(ENV, "Envelope");
		out.endDocument();
		out.close();
		SalesforceStandIn.send(ex, 200, "text/xml", bytes.toString(StandardCharsets.UTF_8));
	}

	Body results(String ns, Object[] results) {
		return out -> {
			for (Object r : results) {
				((XMLizable) r).write(new QName(ns, "result"), out, typeMapper);
			}
		};
	}

	/**
	 * A SOAP fault. Partner and Tooling faults carry their typed detail (in the API's fault
	 * namespace), which the client library turns into its exception classes; the others carry
	 * the code in the fault string only.
	 */
	static void fault(HttpExchange ex, String ns, String code, String message) throws IOException {
		String esc = message == null ? "" : message.replace("&", "&amp;").replace("<", "&lt;");
		String faultNs = ns.equals(PARTNER) ? "urn:fault.partner.soap.sforce.com" : ns.equals(TOOLING) ? "urn:fault.tooling.soap.sforce.com" : null;
		String faultType = code.equals("INVALID_LOGIN") ? "LoginFault" : code.equals("MALFORMED_QUERY") ? "MalformedQueryFault"
				: code.equals("INVALID_SESSION_ID") ? "UnexpectedErrorFault" : code.equals("INVALID_TYPE") ? "InvalidSObjectFault" : "UnexpectedErrorFault";
		String detail = faultNs == null ? "" : "<detail><fns:" + faultType + " xmlns:fns=\"" + faultNs + "\" xsi:type=\"fns:" + faultType
				+ "\"><fns:exceptionCode>" + code + "</fns:exceptionCode><fns:exceptionMessage>" + esc + "</fns:exceptionMessage></fns:"
				+ faultType + "></detail>";
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + ENV + "\" xmlns:sf=\"" + ns
				+ "\" xmlns:xsi=\"" + XSI + "\"><soapenv:Body><soapenv:Fault><faultcode>sf:" + code + "</faultcode><faultstring>" + code
				+ ": " + esc + "</faultstring>" + detail + "</soapenv:Fault></soapenv:Body></soapenv:Envelope>";
		SalesforceStandIn.send(ex, 500, "text/xml", xml);
	}

	static Calendar calendar(Object iso) {
		Calendar c = Calendar.getInstance();
		if (iso != null) {
			c.setTimeInMillis(java.time.OffsetDateTime.parse(String.valueOf(iso).replace("+0000", "Z")).toInstant().toEpochMilli());
		}
		return c;
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> login(String username) {
		for (Map<String, Object> l : (List<Map<String, Object>>) org.data.get("logins")) {
			if (((String) l.get("username")).equalsIgnoreCase(username)) {
				return l;
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- partner

	private void partner(HttpExchange ex, Request req, String path) throws Exception {
		String base = server.baseUrl();
		String userId = server.sessionUser(req.sessionId);
		switch (req.op) {
			case "login" -> {
				var e = load(req, com.sforce.soap.partner.Login_element.class);
				Map<String, Object> login = login(e.getUsername());
				// The password is compared exactly as stored. There is no security token, IP check
				// or lockout after failed attempts, as a Salesforce org would apply.
				if (login == null || !login.get("password").equals(e.getPassword())) {
					throw new Fault("INVALID_LOGIN", "Invalid username, password, security token; or user locked out.");
				}
				String sid = org.orgId + "!" + UUID.randomUUID().toString().replace("-", "");
				server.sessions.put(sid, (String) login.get("userId"));
				var result = new com.sforce.soap.partner.LoginResult();
				result.setMetadataServerUrl(base + "/services/Soap/m/" + SalesforceStandIn.API + "/" + org.orgId);
				result.setPasswordExpired(false);
				result.setSandbox(Boolean.TRUE.equals(org.data.get("sandbox")));
				result.setServerUrl(base + "/services/Soap/u/" + SalesforceStandIn.API + "/" + org.orgId);
				result.setSessionId(sid);
				result.setUserId((String) login.get("userId"));
				result.setUserInfo(userInfo((String) login.get("userId")));
				respond(ex, PARTNER, "login", null, results(PARTNER, new Object[] { result }));
			}
			case "getUserInfo" -> respond(ex, PARTNER, "getUserInfo", null, results(PARTNER, new Object[] { userInfo(userId) }));
			case "create", "update" -> {
				com.sforce.soap.partner.sobject.SObject[] objects = req.op.equals("create")
						? load(req, com.sforce.soap.partner.Create_element.class).getSObjects()
						: load(req, com.sforce.soap.partner.Update_element.class).getSObjects();
				List<com.sforce.soap.partner.SaveResult> results = new ArrayList<>();
				// Salesforce takes at most 200 records per create or update call and checks each
				// value against its field type. Here any number of records is saved, and only the
				// field names are checked.
				for (var so : objects) {
					results.add(save(so.getType(), fields(so), req.op.equals("create"), userId));
				}
				respond(ex, PARTNER, req.op, null, results(PARTNER, results.toArray()));
			}
			case "delete" -> {
				List<com.sforce.soap.partner.DeleteResult> results = new ArrayList<>();
				for (String id : load(req, com.sforce.soap.partner.Delete_element.class).getIds()) {
					var r = new com.sforce.soap.partner.DeleteResult();
					r.setId(id);
					Map<String, Object> rec = org.findById(id);
					if (rec == null || Boolean.TRUE.equals(rec.get("IsDeleted"))) {
						r.setSuccess(false);
						r.setErrors(new com.sforce.soap.partner.Error[] { error("ENTITY_IS_DELETED", "entity is deleted") });
					} else {
						// Only this one record is flagged. Salesforce also sends master-detail
						// children to the recycle bin, and here neither object permissions nor
						// sharing are checked.
						rec.put("IsDeleted", true);
						r.setSuccess(true);
					}
					results.add(r);
				}
				respond(ex, PARTNER, "delete", null, results(PARTNER, results.toArray()));
			}
			case "undelete", "emptyRecycleBin" -> {
				// undelete takes records out of the recycle bin; emptyRecycleBin removes them from the org for good
				boolean undelete = req.op.equals("undelete");
				String[] ids = undelete ? load(req, com.sforce.soap.partner.Undelete_element.class).getIds()
						: load(req, com.sforce.soap.partner.EmptyRecycleBin_element.class).getIds();
				List<Object> results = new ArrayList<>();
				for (String id : ids) {
					Map<String, Object> rec = org.findById(id);
					boolean binned = rec != null && Boolean.TRUE.equals(rec.get("IsDeleted"));
					var errors = binned ? null : new com.sforce.soap.partner.Error[] { error(undelete ? "UNDELETE_FAILED" : "INVALID_ID_FIELD", "entity is not in the recycle bin") };
					if (binned && undelete) {
						rec.put("IsDeleted", false);
					} else if (binned) {
						synchronized (org) {
							org.records((String) org.objectOfId(id).get("name")).remove(rec);
						}
					}
					if (undelete) {
						var r = new com.sforce.soap.partner.UndeleteResult();
						r.setId(id);
						r.setSuccess(binned);
						r.setErrors(errors);
						results.add(r);
					} else {
						var r = new com.sforce.soap.partner.EmptyRecycleBinResult();
						r.setId(id);
						r.setSuccess(binned);
						r.setErrors(errors);
						results.add(r);
					}
				}
				respond(ex, PARTNER, req.op, null, results(PARTNER, results.toArray()));
			}
			case "resetPassword" -> {
				String id = load(req, com.sforce.soap.partner.ResetPassword_element.class).getUserId();
				Map<String, Object> user = org.records("User").stream().filter(u -> Org.sameId((String) u.get("Id"), id)).findFirst().orElse(null);
				if (user == null) {
					throw new Fault("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id");
				}
				// A stored User with no login entry gets one under its Username.
				@SuppressWarnings("unchecked")
				List<Map<String, Object>> logins = (List<Map<String, Object>>) org.data.get("logins");
				Map<String, Object> login = logins.stream().filter(l -> Org.sameId((String) l.get("userId"), id)).findFirst().orElse(null);
				if (login == null) {
					login = new LinkedHashMap<>(Map.of("username", user.get("Username"), "userId", user.get("Id")));
					logins.add(login);
				}
				String password = "Pw" + UUID.randomUUID().toString().substring(0, 8);
				login.put("password", password);
				var r = new com.sforce.soap.partner.ResetPasswordResult();
				r.setPassword(password);
				respond(ex, PARTNER, "resetPassword", null, results(PARTNER, new Object[] { r }));
			}
			case "query", "queryAll" -> {
				String q = req.op.equals("query") ? load(req, com.sforce.soap.partner.Query_element.class).getQueryString()
						: load(req, com.sforce.soap.partner.QueryAll_element.class).getQueryString();
				Soql soql = new Soql(org, q);
				soql.allRows |= req.op.equals("queryAll");
				// Batches are always 500 records, whatever QueryOptions asks, and the locators
				// kept in queryCursors never expire.
				List<Map<String, Object>> rows = soql.countOnly ? List.of() : soql.run("/services/data/v" + SalesforceStandIn.API);
				respond(ex, PARTNER, req.op, null, results(PARTNER, new Object[] { queryResult(rows, 0, soql.countOnly ? soql.count() : rows.size()) }));
			}
			case "queryMore" -> {
				String locator = load(req, com.sforce.soap.partner.QueryMore_element.class).getQueryLocator();
				String[] p = locator.split("-");
				List<Map<String, Object>> rows = queryCursors.get(p[0]);
				if (rows == null) {
					throw new Fault("INVALID_QUERY_LOCATOR", "invalid query locator");
				}
				respond(ex, PARTNER, "queryMore", null, results(PARTNER, new Object[] { queryResult(rows, Integer.parseInt(p[1]), rows.size()) }));
			}
			// Partner calls such as describeGlobal, retrieve or search, which a real org serves,
			// get an UNKNOWN_EXCEPTION fault here.
			default -> throw new Fault("UNKNOWN_EXCEPTION", "Operation " + req.op + " is not served by the stand-in org");
		}
	}

	private com.sforce.soap.partner.QueryResult queryResult(List<Map<String, Object>> rows, int from, int size) {
		int to = Math.min(rows.size(), from + 500);
		var r = new com.sforce.soap.partner.QueryResult();
		r.setDone(to >= rows.size());
		if (to < rows.size()) {
			String cursor = "01g" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
			queryCursors.put(cursor, rows);
			r.setQueryLocator(cursor + "-" + to);
		}
		List<com.sforce.soap.partner.sobject.SObject> records = new ArrayList<>();
		for (Map<String, Object> row : rows.subList(from, to)) {
			records.add(sobject(row));
		}
		r.setRecords(records.toArray(new com.sforce.soap.partner.sobject.SObject[0]));
		r.setSize(size);
		return r;
	}

	@SuppressWarnings("unchecked")
	private com.sforce.soap.partner.sobject.SObject sobject(Map<String, Object> row) {
		var so = new com.sforce.soap.partner.sobject.SObject();
		so.setType((String) ((Map<String, Object>) row.get("attributes")).get("type"));
		for (var e : row.entrySet()) {
			if (e.getKey().equals("attributes")) {
				continue;
			}
			if (e.getKey().equals("Id")) {
				so.setId((String) e.getValue());
			} else if (e.getValue() instanceof Map) {
				so.setField(e.getKey(), sobject((Map<String, Object>) e.getValue()));
			} else {
				so.setField(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		}
		return so;
	}

	private static Map<String, Object> fields(com.sforce.soap.partner.sobject.SObject so) {
		Map<String, Object> values = new LinkedHashMap<>();
		var children = so.getChildren();
		while (children.hasNext()) {
			var child = children.next();
			String name = child.getName().getLocalPart();
			if (!name.equals("type") && !name.equals("fieldsToNull")) {
				values.put(name, child.getValue());
			}
		}
		if (so.getFieldsToNull() != null) {
			for (String f : so.getFieldsToNull()) {
				values.put(f, null);
			}
		}
		if (so.getId() != null) {
			values.put("Id", so.getId());
		}
		return values;
	}

	static com.sforce.soap.partner.Error error(String code, String message) {
		var e = new com.sforce.soap.partner.Error();
		e.setStatusCode(com.sforce.soap.partner.StatusCode.valueOf(code));
		e.setMessage(message);
		e.setFields(new String[0]);
		return e;
	}

	/** Inserts or updates one record, checking the object and its fields against the schema. */
	com.sforce.soap.partner.SaveResult save(String type, Map<String, Object> values, boolean create, String userId) {
		var r = new com.sforce.soap.partner.SaveResult();
		Map<String, Object> obj = org.object(type);
		String problem = obj == null ? "sObject type '" + type + "' is not supported" : null;
		if (problem == null) {
			for (String field : values.keySet()) {
				if (!field.equals("Id") && org.field(obj, field) == null) {
					problem = "No such column '" + field + "' on entity '" + obj.get("name") + "'";
				}
			}
		}
		if (problem != null) {
			r.setSuccess(false);
			r.setErrors(new com.sforce.soap.partner.Error[] { error("INVALID_FIELD", problem) });
			return r;
		}
		if (create) {
			values.remove("Id");
			for (Map<String, Object> f : org.fields(obj)) {
				if (Boolean.TRUE.equals(f.get("required")) && values.get(f.get("name")) == null) {
					r.setSuccess(false);
					r.setErrors(new com.sforce.soap.partner.Error[] { error("REQUIRED_FIELD_MISSING", "Required fields are missing: [" + f.get("name") + "]") });
					return r;
				}
			}
			r.setId((String) org.insert(type, values, userId).get("Id"));
		} else {
			Map<String, Object> rec = org.findById((String) values.get("Id"));
			if (rec == null || !org.records(type).contains(rec)) {
				r.setSuccess(false);
				r.setErrors(new com.sforce.soap.partner.Error[] { error("INVALID_CROSS_REFERENCE_KEY", "invalid cross reference id") });
				return r;
			}
			for (var e : values.entrySet()) {
				if (!e.getKey().equals("Id")) {
					rec.put((String) org.field(obj, e.getKey()).get("name"), e.getValue());
				}
			}
			rec.put("LastModifiedDate", Org.now());
			rec.put("LastModifiedById", userId);
			Org.derive(obj, rec);
			org.copyPermissions(rec);
			r.setId((String) rec.get("Id"));
		}
		r.setSuccess(true);
		return r;
	}

	com.sforce.soap.partner.GetUserInfoResult userInfo(String userId) {
		Map<String, Object> user = org.findById(userId);
		var info = new com.sforce.soap.partner.GetUserInfoResult();
		info.setOrganizationId(org.orgId);
		info.setOrganizationName(org.orgName);
		info.setProfileId((String) user.get("ProfileId"));
		// Session length, user type, skin and currency are fixed values here. Salesforce reads
		// them from the org's settings and the user's record.
		info.setSessionSecondsValid(7200);
		info.setUserEmail((String) user.get("Email"));
		info.setUserFullName((String) user.get("Name"));
		info.setUserId(userId);
		info.setUserLanguage((String) user.get("LanguageLocaleKey"));
		info.setUserLocale((String) user.get("LocaleSidKey"));
		info.setUserName((String) user.get("Username"));
		info.setUserTimeZone((String) user.get("TimeZoneSidKey"));
		info.setUserType("Standard");
		info.setUserUiSkin("Theme3");
		info.setCurrencySymbol("$");
		info.setOrgDefaultCurrencyIsoCode("USD");
		return info;
	}

	// ---------------------------------------------------------------- apex

	private static final Pattern DEBUG = Pattern.compile("System\\.debug\\s*\\((.*?)\\)\\s*;", Pattern.DOTALL);

	/**
	 * Runs an anonymous script as far as a stand-in can: each System.debug call gives a USER_DEBUG
	 * line with its argument (string literals joined by + are evaluated, and getSObjectType() of an Id
	 * variable set from a literal; anything else is shown as written). The log is kept as an ApexLog record, as the org would.
	 */
	private void apex(HttpExchange ex, Request req) throws Exception {
		// No Apex is compiled or run. Compiled and success are always true, a syntax error or
		// exception is never reported, DML in the script changes nothing, and only System.debug
		// lines reach the log.
		String script = load(req, com.sforce.soap.apex.ExecuteAnonymous_element.class).getString();
		String userId = server.sessionUser(req.sessionId);
		StringBuilder log = new StringBuilder();
		String time = java.time.LocalTime.now().format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss.SSS"));
		log.append(SalesforceStandIn.API).append(" APEX_CODE,DEBUG;APEX_PROFILING,INFO\n");
		log.append("Execute Anonymous: ").append(script.replace("\n", "\nExecute Anonymous: ")).append('\n');
		log.append(time).append(" (1000000)|EXECUTION_STARTED\n");
		log.append(time).append(" (1000001)|CODE_UNIT_STARTED|[EXTERNAL]|execute_anonymous_apex\n");
		// an Id variable set from a literal answers getSObjectType() by the org's key prefixes
		String evaluated = script;
		Matcher ids = Pattern.compile("\\bId\\s+(\\w+)\\s*=\\s*'(\\w+)'\\s*;").matcher(script);
		while (ids.find()) {
			Map<String, Object> obj = org.objectOfId(ids.group(2));
			if (obj != null) {
				evaluated = evaluated.replace(ids.group(1) + ".getSObjectType()", "'" + obj.get("name") + "'");
			}
		}
		Matcher m = DEBUG.matcher(evaluated);
		while (m.find()) {
			int line = evaluated.substring(0, m.start()).split("\n", -1).length;
			log.append(time).append(" (2000000)|USER_DEBUG|[").append(line).append("]|DEBUG|").append(evaluate(m.group(1))).append('\n');
		}
		log.append(time).append(" (3000000)|CODE_UNIT_FINISHED|execute_anonymous_apex\n");
		log.append(time).append(" (3000001)|EXECUTION_FINISHED\n");
		Map<String, Object> apexLog = new LinkedHashMap<>();
		apexLog.put("LogUserId", userId);
		apexLog.put("Operation", "/services/Soap/s/" + SalesforceStandIn.API);
		apexLog.put("Request", "API");
		apexLog.put("Status", "Success");
		apexLog.put("Application", "Unknown");
		apexLog.put("Location", "Monitoring");
		apexLog.put("LogLength", log.length());
		apexLog.put("DurationMilliseconds", 3);
		apexLog.put("StartTime", Org.now());
		apexLog.put("Body", log.toString());
		org.insert("ApexLog", apexLog, userId);
		var result = new com.sforce.soap.apex.ExecuteAnonymousResult();
		result.setColumn(-1);
		result.setLine(-1);
		result.setCompiled(true);
		result.setSuccess(true);
		var info = new com.sforce.soap.apex.DebuggingInfo_element();
		info.setDebugLog(log.toString());
		respond(ex, APEX, "executeAnonymous", out -> info.write(new QName(APEX, "DebuggingInfo"), out, typeMapper),
				results(APEX, new Object[] { result }));
	}

	static String evaluate(String expr) {
		String e = expr.trim();
		// Only string literals joined by + are evaluated, so 'a' + 'b' logs ab. A variable, number
		// or method call is logged as written, where Apex would log its value.
		if (e.matches("('(?:\\\\.|[^'\\\\])*'\\s*\\+?\\s*)+")) {
			StringBuilder s = new StringBuilder();
			Matcher m = Pattern.compile("'((?:\\\\.|[^'\\\\])*)'").matcher(e);
			while (m.find()) {
				s.append(m.group(1).replaceAll("\\\\(.)", "$1"));
			}
			return s.toString();
		}
		return e;
	}
}
