package dlstandin;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadType;
import com.sforce.soap.partner.PartnerConnection;
import com.sforce.soap.partner.QueryResult;
import com.sforce.soap.partner.sobject.SObject;
import com.sforce.ws.ConnectionException;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.bind.XmlObject;

/**
 * The dataloader stand-in's side of one Salesforce connection: force-wsc's partner API on the
 * session id and partner URL the app wrote into the run's connections file. Each call is counted in
 * the run's api_usage under the names the app's own API wrappers use (and logged in a debug run).
 * An object's fields come from the REST describe on the same session.
 */
class Salesforce {
	/** The outcome of writing one record. */
	record Result(boolean success, String id, String status, String error) {
	}

	private final String name;
	private final PartnerConnection partner;
	private final String partnerUrl;
	private final String sessionId;
	private final HttpClient.Builder http = HttpClient.newBuilder();
	private final DataloadRun run;
	private final Consumer<String> log;

	Salesforce(String name, String partnerUrl, String sessionId, NetworkConfig network, DataloadRun run, Consumer<String> log) {
		this.name = name;
		this.run = run;
		this.log = log;
		this.partnerUrl = partnerUrl;
		this.sessionId = sessionId;
		try {
			ConnectorConfig config = new ConnectorConfig();
			config.setServiceEndpoint(partnerUrl);
			config.setSessionId(sessionId);
			if (network != null && network.getProxyHost() != null && !network.getProxyHost().isBlank()) {
				config.setProxy(network.getProxyHost(), network.getProxyPort());
				config.setProxyUsername(network.getProxyUsername());
				config.setProxyPassword(network.getProxyPassword());
				http.proxy(ProxySelector.of(new InetSocketAddress(network.getProxyHost(), network.getProxyPort())));
				http.authenticator(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(network.getProxyUsername(), (network.getProxyPassword() == null ? "" : network.getProxyPassword()).toCharArray());
					}
				});
			}
			partner = new PartnerConnection(config);
		} catch (ConnectionException e) {
			throw new IllegalStateException("Could not open the partner API of connection [" + name + "]: " + e, e);
		}
	}

	/** Every record the SOQL selects (queryAll when deleted ones count too), as field name to value. */
	List<Map<String, Object>> query(String soql, boolean all, int batchSize) throws ConnectionException {
		partner.setQueryOptions(batchSize);
		count("Execute Soql", soql);
		QueryResult result = all ? partner.queryAll(soql) : partner.query(soql);
		List<Map<String, Object>> rows = new ArrayList<>();
		while (true) {
			for (SObject so : result.getRecords()) {
				Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
				row.put("Id", so.getId());
				flatten(so, "", row);
				rows.add(row);
			}
			if (result.isDone()) {
				return rows;
			}
			count("Execute Soql (Next Batch)", result.getQueryLocator());
			result = partner.queryMore(result.getQueryLocator());
		}
	}

	/** The number of records a COUNT() query counts. */
	int countRecords(String soql) throws ConnectionException {
		count("Execute Soql", soql);
		return partner.query(soql).getSize();
	}

	/** An object's fields by name (in any case), as the REST describe of the object gives them. */
	Map<String, JsonNode> describe(String sobject) throws IOException, InterruptedException {
		URI uri = URI.create(partnerUrl.replaceFirst("/services/Soap/u/([^/]+)/.*$", "/services/data/v$1/sobjects/") + sobject + "/describe");
		HttpResponse<String> response = count("Describe Sobject", http.build()
				.send(HttpRequest.newBuilder(uri).header("Authorization", "Bearer " + sessionId).build(), HttpResponse.BodyHandlers.ofString()));
		if (response.statusCode() != 200) {
			throw new IllegalStateException("Describe of " + sobject + " on connection [" + name + "] failed: " + response.body());
		}
		Map<String, JsonNode> fields = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		JsonMapper.INSTANCE.getObjectMapper().readTree(response.body()).path("fields").forEach(f -> fields.put(f.path("name").asText(), f));
		return fields;
	}

	private static void flatten(XmlObject record, String prefix, Map<String, Object> row) {
		Iterator<XmlObject> children = record.getChildren();
		while (children.hasNext()) {
			XmlObject child = children.next();
			String field = child.getName().getLocalPart();
			if (field.equals("type") || (prefix.isEmpty() && field.equals("Id") && row.get("Id") != null)) {
				continue;
			}
			if (child.getChildren().hasNext()) {
				flatten(child, prefix + field + ".", row);
			} else {
				row.put(prefix + field, child.getValue() == null ? null : child.getValue().toString());
			}
		}
	}

	/** Writes one batch with the step's operation; an upsert updates the records its key field finds and inserts the rest. */
	List<Result> write(DataloadType op, List<SObject> batch, String upsertField) throws ConnectionException {
		SObject[] records = batch.toArray(new SObject[0]);
		String[] ids = batch.stream().map(SObject::getId).toArray(String[]::new);
		return switch (op) {
			case insert -> saved(count("Insert Records", partner.create(records)), "Created");
			case update -> saved(count("Update Records", partner.update(records)), "Updated");
			case upsert -> upsert(batch, upsertField);
			case delete -> Arrays.stream(count("Delete Records", partner.delete(ids)))
					.map(r -> result(r.isSuccess(), r.getId(), "Deleted", r.getErrors())).collect(Collectors.toList());
			case undelete -> Arrays.stream(count("Undelete Records", partner.undelete(ids)))
					.map(r -> result(r.isSuccess(), r.getId(), "Undeleted", r.getErrors())).collect(Collectors.toList());
			case purge -> Arrays.stream(count("Purge Records", partner.emptyRecycleBin(ids)))
					.map(r -> result(r.isSuccess(), r.getId(), "Purged", r.getErrors())).collect(Collectors.toList());
			case delete_hard -> {
				List<Result> deleted = write(DataloadType.delete, batch, null);
				List<SObject> binned = batch.stream().filter(so -> deleted.get(batch.indexOf(so)).success()).collect(Collectors.toList());
				Iterator<Result> purged = (binned.isEmpty() ? List.<Result>of() : write(DataloadType.purge, binned, null)).iterator();
				yield deleted.stream().map(r -> r.success() ? purged.next() : r).collect(Collectors.toList());
			}
			default -> throw new IllegalStateException(op.getLabel() + " is not a write the dataloader stand-in makes");
		};
	}

	private List<Result> upsert(List<SObject> batch, String key) throws ConnectionException {
		if (key != null && !key.equalsIgnoreCase("Id")) {
			String keys = batch.stream().map(so -> so.getField(key)).filter(v -> v != null)
					.map(v -> "'" + v.toString().replace("\\", "\\\\").replace("'", "\\'") + "'").collect(Collectors.joining(", "));
			Map<String, String> existing = new HashMap<>();
			if (!keys.isEmpty()) {
				for (Map<String, Object> row : query("select Id, " + key + " from " + batch.get(0).getType() + " where " + key + " in (" + keys + ")",
						false, 2000)) {
					existing.put(String.valueOf(row.get(key)), (String) row.get("Id"));
				}
			}
			batch.forEach(so -> so.setId(existing.get(String.valueOf(so.getField(key)))));
		}
		List<SObject> updates = batch.stream().filter(so -> so.getId() != null).collect(Collectors.toList());
		List<SObject> inserts = batch.stream().filter(so -> so.getId() == null).collect(Collectors.toList());
		Map<SObject, Result> results = new HashMap<>();
		if (!updates.isEmpty()) {
			List<Result> updated = write(DataloadType.update, updates, null);
			for (int i = 0; i < updates.size(); i++) {
				results.put(updates.get(i), updated.get(i));
			}
		}
		if (!inserts.isEmpty()) {
			List<Result> inserted = write(DataloadType.insert, inserts, null);
			for (int i = 0; i < inserts.size(); i++) {
				results.put(inserts.get(i), inserted.get(i));
			}
		}
		return batch.stream().map(results::get).collect(Collectors.toList());
	}

	/** What a dry run reports for a batch: every record would be written, none is. */
	static List<Result> dryRun(List<SObject> batch, DataloadType op) {
		return batch.stream().map(so -> new Result(true, so.getId(), "Dry Run: " + op.getLabel(), null)).collect(Collectors.toList());
	}

	private static List<Result> saved(com.sforce.soap.partner.SaveResult[] results, String status) {
		return Arrays.stream(results).map(r -> result(r.isSuccess(), r.getId(), status, r.getErrors())).collect(Collectors.toList());
	}

	private static Result result(boolean success, String id, String status, com.sforce.soap.partner.Error[] errors) {
		String error = success || errors == null ? null
				: Arrays.stream(errors).map(e -> e.getStatusCode() + ": " + e.getMessage()).collect(Collectors.joining("; "));
		return new Result(success, id, success ? status : null, error);
	}

	private <T> T count(String api, T result) {
		run.getApi_usage().computeIfAbsent(name, n -> new LinkedHashMap<>()).merge(api, 1L, Long::sum);
		log.accept(name + ": " + api + (result instanceof String ? " " + result : ""));
		return result;
	}
}
