package dlstandin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.network.NetworkConfig;
import com.raldefen.dataloader.common.formula.FormulaService;
import com.raldefen.dataloader.common.internal.FormulaServiceImpl;
import com.raldefen.dataloader.common.model.DataSource;
import com.raldefen.dataloader.common.model.Dataload;
import com.raldefen.dataloader.common.model.DataloadMapping;
import com.raldefen.dataloader.common.model.DataloadMappingEntry;
import com.raldefen.dataloader.common.model.DataloadOptions;
import com.raldefen.dataloader.common.model.DataloadRun;
import com.raldefen.dataloader.common.model.DataloadStep;
import com.raldefen.dataloader.common.model.DataloadType;
import com.raldefen.dataloader.common.model.LookupType;
import com.raldefen.dataloader.common.model.ProcessingStats;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.dataloader.common.model.StepSource;
import com.raldefen.dataloader.common.model.datacopy.DataCopyConfig;
import com.raldefen.dataloader.common.model.datacopy.DataCopyGraph;
import com.raldefen.dataloader.common.model.datacopy.DataCopyObject;
import com.raldefen.sfsql.sfsql.Assignment;
import com.raldefen.sfsql.sfsql.UpdateStatement;
import com.raldefen.sfsql.utils.SfSqlUtils;
import com.raldefen.sfsql.utils.SoqlStmt;
import com.sforce.soap.partner.sobject.SObject;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

/**
 * Stand-in for the vendor's dataloader program, which no registry serves (the app downloads it from
 * the vendor's server, which refuses here). The app runs it as {@code java -jar} in the run's folder
 * (internal/dataload/DataloadRunner) with --dataloader.dataloadUrls=&lt;dataload file&gt;,&lt;connections
 * file&gt;, --dataloader.dataloadRunUrl=&lt;run file&gt;, --logging.file and --dataloader.optionsUrl. It
 * reads those files with the app's model classes (com.raldefen.dataloader.common), runs the active
 * steps one at a time against the Salesforce session each connection was given (force-wsc's partner
 * API, see {@link Salesforce}) and keeps the run file up to date as the app reads it back: status,
 * task, current step, the dataload with per-step counts and files, API usage by connection. It looks
 * for the app's "&lt;run file&gt;.cancel" between batches and then ends the run as cancelled.
 * <p>
 * It runs SOQL exports to CSV; inserts, updates, upserts, deletes, hard deletes, undeletes and
 * purges from a CSV through the step's mapping and formulas; the DML jobs' update, delete,
 * undelete and purge statements on the records they select; and Data Copy steps, one object at a
 * time, parents first (see {@link #dataCopy}). A dry run reads but writes nothing to the org. Each
 * writing step (each object of a data copy) leaves a success and an error file in the run's folder.
 * Other step types (data mask, file split, bulk results) and value lookups end the run with an
 * error. Plain: no Bulk API, no retries, no scheduling. Exits 0 once the run ends; 1, with the error
 * on its output, when it fails.
 */
public class DataloaderStandIn {
	private final Dataload dataload;
	private final DataloadRun run;
	private final File runFile;
	private final Map<String, DataSource> connections;
	private final NetworkConfig network;
	private final PrintWriter log;
	private final boolean debug;
	private final Map<String, Salesforce> orgs = new HashMap<>();
	private final FormulaService formulas = new FormulaServiceImpl();
	private boolean failedRecords;

	/** The run was cancelled through the app's .cancel file. */
	static class Cancelled extends RuntimeException {
	}

	DataloaderStandIn(Map<String, String> args) throws IOException {
		String[] dataloadUrls = args.get("dataloader.dataloadUrls").split(",");
		JsonMapper json = JsonMapper.INSTANCE;
		dataload = json.toObject(new File(dataloadUrls[0]), Dataload.class).fillStepIndices();
		JsonNode connectionsFile = json.getObjectMapper().readTree(new File(dataloadUrls[1]));
		connections = new HashMap<>();
		connectionsFile.path("dataSources").path("sfdc").fields()
				.forEachRemaining(e -> connections.put(e.getKey(), json.transform(e.getValue(), DataSource.class)));
		network = json.transform(connectionsFile.path("network"), NetworkConfig.class);
		runFile = new File(args.get("dataloader.dataloadRunUrl"));
		run = json.toObject(runFile, DataloadRun.class);
		debug = args.containsKey("dataloader.optionsUrl")
				&& json.toObject(new File(args.get("dataloader.optionsUrl")), DataloadOptions.class).isDebug();
		String logFile = args.getOrDefault("logging.file", new File(runFile.getParentFile(), "raldefen-dataload-run.log").getPath());
		log = new PrintWriter(new FileWriter(logFile, StandardCharsets.UTF_8, true), true);
	}

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<>();
		for (String arg : args) {
			if (arg.startsWith("--") && arg.contains("=")) {
				options.put(arg.substring(2, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
			}
		}
		System.exit(new DataloaderStandIn(options).run() ? 0 : 1);
	}

	/** Runs the active steps in order and writes the final status; false when the run ended in an error. */
	boolean run() {
		try {
			run.setDataload(dataload).setStatus(RunStatus.processing).setStarted_at(ZonedDateTime.now()).setApi_usage(new LinkedHashMap<>());
			log("Run " + run.getRun_num() + " of dataload " + dataload.getName() + (run.isDry_run() ? " (dry run)" : ""));
			save();
			for (DataloadStep step : dataload.getSteps()) {
				if (step.isActive()) {
					checkCancel();
					run.setProcessing_step_index(step.getIndex());
					step.setStats(new ProcessingStats().setTotal(0).setDone(0).setSuccess(0).setErrors(0));
					task(step, "started");
					runStep(step);
					task(step, step.getStats().getSuccess() + " of " + step.getStats().getTotal() + " records done");
				}
			}
			run.setStatus(failedRecords ? RunStatus.completed_with_errors : RunStatus.completed);
		} catch (Cancelled e) {
			run.setStatus(RunStatus.cancelled).setTask("Cancelled");
		} catch (Throwable e) {
			StringWriter trace = new StringWriter();
			e.printStackTrace(new PrintWriter(trace));
			run.setStatus(RunStatus.error).setMessage(String.valueOf(e.getMessage() == null ? e : e.getMessage())).setStacktrace(trace.toString());
			System.out.println("Dataload run failed: " + run.getMessage());
			System.out.println(trace);
		}
		run.setCompleted_at(ZonedDateTime.now());
		save();
		log("Run ended " + run.getStatus());
		return run.getStatus() != RunStatus.error;
	}

	private void runStep(DataloadStep step) throws Exception {
		switch (step.getType()) {
			case export -> export(step);
			case insert, update, upsert, delete, delete_hard, undelete, purge -> importFile(step);
			case sql_update, sql_delete, sql_undelete, sql_purge -> dml(step);
			case data_copy -> dataCopy(step);
			default -> throw new IllegalStateException("Step type " + step.getType().getLabel() + " is not run by the dataloader stand-in");
		}
	}

	/** The SOQL of the input connection to a CSV file (a folder gets "&lt;object&gt;.csv"), through the mapping. */
	private void export(DataloadStep step) throws Exception {
		StepSource in = step.getInput();
		SoqlStmt soql = SfSqlUtils.parseSoql(in.getString("soql"));
		task(step, "querying " + soql.getSobject());
		List<Map<String, Object>> rows = org(in.getName()).query(in.getString("soql"), in.getBoolean("include_deleted_records"),
				in.getInt("read_batch_size", 2000));
		List<String> columns = mapped(step.getMapping()) ? step.getMapping().getEntries().stream().map(DataloadMappingEntry::getOutput_field)
				.filter(f -> f != null && !f.isBlank()).collect(Collectors.toList())
				: soql.getFields().stream().map(f -> f.getSoqlResponseName()).collect(Collectors.toList());
		File out = new File(expand(step.getOutput().getUrlObj().getPath()));
		if (out.isDirectory() || !out.getName().contains(".")) {
			out = new File(out, soql.getSobject() + ".csv");
		}
		out.getAbsoluteFile().getParentFile().mkdirs();
		CsvWriter csv = csv(out, columns);
		for (Map<String, Object> row : rows) {
			Map<String, Object> values = map(step.getMapping(), row);
			csv.writeRow(columns.stream().map(values::get).toArray());
		}
		csv.close();
		step.setOutput_urls(List.of(out.getPath()));
		step.getStats().setTotal(rows.size()).setDone(rows.size()).setSuccess(rows.size());
	}

	/** The rows of the input CSV, mapped, written to the output connection's object. */
	private void importFile(DataloadStep step) throws Exception {
		String path = expand(step.getInput().getUrlObj().getPath());
		StepSource out = step.getOutput();
		step.setInput_urls(List.of(path));
		task(step, "reading " + path);
		CsvParserSettings settings = new CsvParserSettings();
		settings.setLineSeparatorDetectionEnabled(true);
		List<String[]> lines = new CsvParser(settings).parseAll(new File(path), StandardCharsets.UTF_8);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (String[] line : lines.subList(Math.min(1, lines.size()), lines.size())) {
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < lines.get(0).length; i++) {
				row.put(lines.get(0)[i], i < line.length ? line[i] : null);
			}
			rows.add(row);
		}
		boolean nulls = out.getBoolean("process_null_values", false);
		List<SObject> records = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			SObject so = new SObject(out.getString("sobject"));
			map(step.getMapping(), row).forEach((field, value) -> set(so, field, value, nulls));
			records.add(so);
		}
		write(step, "step-" + step.getIndex(), out.getName(), step.getType(), rows, records, out.getInt("write_batch_size", 200), out.getString("upsert_field"));
	}

	/** A DML job's statement: the records its SOQL selects, updated by its set formulas, deleted, undeleted or purged. */
	private void dml(DataloadStep step) throws Exception {
		StepSource in = step.getInput();
		String sql = in.getString("sql");
		String soql = switch (step.getType()) {
			case sql_update -> SfSqlUtils.convertUpdateToSoqlStmt(sql, formulas::validate);
			case sql_delete -> SfSqlUtils.convertDeleteToSoqlStmt(sql);
			case sql_undelete -> SfSqlUtils.convertUndeleteToSoqlStmt(sql);
			default -> SfSqlUtils.convertPurgeToSoqlStmt(sql);
		};
		// ALL ROWS is the queryAll call in the API
		SoqlStmt select = SfSqlUtils.parseSoql(soql);
		List<Assignment> sets = step.getType() == DataloadType.sql_update
				? ((UpdateStatement) SfSqlUtils.parseToModel(sql).getModel().getStatements().get(0)).getAssignments() : List.of();
		task(step, "selecting the records of " + sql);
		List<Map<String, Object>> rows = org(in.getName()).query(soql.replaceFirst("(?i)\\s+all\\s+rows\\s*$", ""), select.isAllRows(), 2000);
		List<SObject> records = new ArrayList<>();
		for (Map<String, Object> row : rows) {
			SObject so = new SObject(select.getSobject());
			so.setId((String) row.get("Id"));
			// every formula reads the values selected; the success file shows the values written
			Map<String, Object> written = new HashMap<>();
			sets.forEach(a -> written.put(a.getField(), formulas.evaluate(a.getExpression(), row, null, null)));
			written.forEach((field, value) -> set(so, field, value, true));
			row.putAll(written);
			records.add(so);
		}
		DataloadType op = switch (step.getType()) {
			case sql_update -> DataloadType.update;
			case sql_delete -> DataloadType.delete;
			case sql_undelete -> DataloadType.undelete;
			default -> DataloadType.purge;
		};
		write(step, "step-" + step.getIndex(), in.getName(), op, rows, records, in.getInt("write_batch_size", 200), null);
	}

	/**
	 * A Data Copy: each configured object, after the objects it names as parents, has the records its
	 * where and limit select read from the input connection and written to its target object on the
	 * output connection: through its mapping, else each field of the same name the target can create.
	 * A reference to a record copied before gets the copy's id (other references stay as read). Where
	 * the target has the options' sync field, it gets the source id and the write is an upsert on it;
	 * otherwise an insert. Each object's counts go into the run's config, where Data Copy Status reads
	 * them: the source object's records, those selected, those written and those that failed.
	 */
	private void dataCopy(DataloadStep step) throws Exception {
		DataCopyConfig config = step.getDatacopy_config();
		DataCopyGraph graph = new DataCopyGraph(config.getObjects()).buildGraph();
		if (graph.hasCycles()) {
			throw new IllegalStateException("The data copy objects " + graph.getCycles() + " are parents of each other");
		}
		List<DataCopyObject> order = new ArrayList<>();
		config.getObjects().forEach(obj -> parentsFirst(obj, config.getObjects(), order));
		Salesforce source = org(step.getInput().getName());
		String syncField = config.getOptions().getUpsert_field();
		Map<Object, Object> copies = new HashMap<>();
		for (DataCopyObject obj : order) {
			checkCancel();
			task(step, "copying " + obj);
			Map<String, JsonNode> from = source.describe(obj.getSource_sobject());
			Map<String, JsonNode> to = org(step.getOutput().getName()).describe(obj.getTarget_sobject());
			String where = (obj.getWhere_clause() == null || obj.getWhere_clause().isBlank() ? "" : " where " + obj.getWhere_clause())
					+ (obj.getLimit_clause() == null ? "" : " limit " + obj.getLimit_clause());
			List<Map<String, Object>> rows = source.query("select " + String.join(", ", from.keySet()) + " from " + obj.getSource_sobject() + where,
					false, 2000);
			obj.setTotal_records_count(source.countRecords("select count() from " + obj.getSource_sobject())).setCopy_marked_records_count(rows.size());
			boolean sync = to.containsKey(syncField);
			boolean mapped = mapped(obj.getMapping());
			List<Map<String, Object>> written = new ArrayList<>();
			List<SObject> records = new ArrayList<>();
			for (Map<String, Object> row : rows) {
				Map<String, Object> values = mapped ? map(obj.getMapping(), row) : new LinkedHashMap<>();
				to.forEach((field, describe) -> {
					if (!mapped && describe.path("createable").asBoolean() && from.containsKey(field) && !field.equalsIgnoreCase(syncField)) {
						values.put(field, row.get(field));
					}
				});
				values.replaceAll((field, value) -> to.containsKey(field) && to.get(field).path("type").asText().equals("reference")
						&& copies.containsKey(value) ? copies.get(value) : value);
				if (sync) {
					values.put(syncField, row.get("Id"));
				}
				SObject so = new SObject(obj.getTarget_sobject());
				values.forEach((field, value) -> set(so, field, value, false));
				records.add(so);
				written.add(new LinkedHashMap<>(Map.of("Source Id", row.get("Id"))));
				written.get(written.size() - 1).putAll(values);
			}
			List<Salesforce.Result> results = write(step, "step-" + step.getIndex() + "-" + obj.getSource_sobject(), step.getOutput().getName(),
					sync ? DataloadType.upsert : DataloadType.insert, written, records, config.getOptions().getWrite_batch_size(), sync ? syncField : null);
			for (int i = 0; i < results.size(); i++) {
				if (results.get(i).success() && results.get(i).id() != null) {
					copies.put(rows.get(i).get("Id"), results.get(i).id());
				}
			}
			int success = (int) results.stream().filter(Salesforce.Result::success).count();
			obj.setSuccess_records_count(success).setError_records_count(results.size() - success);
		}
	}

	/** Adds the object to the order after the objects of the list it names as parents (the list has no cycle). */
	private static void parentsFirst(DataCopyObject obj, List<DataCopyObject> objects, List<DataCopyObject> order) {
		if (!order.contains(obj)) {
			objects.stream().filter(parent -> obj.getParent_objects().stream().anyMatch(parent.getSource_sobject()::equalsIgnoreCase))
					.forEach(parent -> parentsFirst(parent, objects, order));
			order.add(obj);
		}
	}

	/**
	 * Writes the records in batches (nothing in a dry run), adding them to the step's stats, and
	 * lists each row in the success file (with its Id) or error file (with the error) named
	 * "&lt;files&gt;-success.csv" and "-error.csv" in the run's folder. Returns each record's result.
	 */
	private List<Salesforce.Result> write(DataloadStep step, String files, String connection, DataloadType op, List<Map<String, Object>> rows,
			List<SObject> records, int batchSize, String upsertField) throws Exception {
		Set<String> columns = new LinkedHashSet<>();
		rows.forEach(r -> columns.addAll(r.keySet()));
		columns.remove("Id");
		File runDir = runFile.getAbsoluteFile().getParentFile();
		File successFile = new File(runDir, files + "-success.csv");
		File errorFile = new File(runDir, files + "-error.csv");
		List<String> header = new ArrayList<>(List.of("Id"));
		header.addAll(columns);
		CsvWriter success = csv(successFile, header, "Status");
		CsvWriter errors = csv(errorFile, header, "Error");
		List<String> statusUrls = new ArrayList<>(step.getStatus_urls() == null ? List.of() : step.getStatus_urls());
		statusUrls.addAll(List.of(successFile.getPath(), errorFile.getPath()));
		step.setStatus_urls(statusUrls);
		ProcessingStats stats = step.getStats().setTotal(step.getStats().getTotal() + records.size());
		int done = stats.getDone();
		List<Salesforce.Result> all = new ArrayList<>();
		int size = Math.max(1, batchSize);
		try {
			for (int from = 0; from < records.size(); from += size) {
				checkCancel();
				int to = Math.min(records.size(), from + size);
				task(step, op.getLabel() + " records " + (from + 1) + "-" + to + " of " + records.size());
				List<Salesforce.Result> results = run.isDry_run() ? Salesforce.dryRun(records.subList(from, to), op)
						: org(connection).write(op, records.subList(from, to), upsertField);
				for (int i = from; i < to; i++) {
					Salesforce.Result r = results.get(i - from);
					Map<String, Object> row = rows.get(i);
					List<Object> values = columns.stream().map(row::get).collect(Collectors.toList());
					values.add(0, r.success() ? r.id() : records.get(i).getId());
					values.add(r.success() ? r.status() : r.error());
					(r.success() ? success : errors).writeRow(values);
					failedRecords |= !r.success();
				}
				success.flush();
				errors.flush();
				all.addAll(results);
				stats.setDone(done + to).setSuccess(stats.getSuccess() + (int) results.stream().filter(Salesforce.Result::success).count())
						.setErrors(stats.getErrors() + (int) results.stream().filter(r -> !r.success()).count());
				save();
			}
		} finally {
			success.close();
			errors.close();
		}
		return all;
	}

	/** The row through a mapping: each output field gets its input field's value, then its formulas. */
	private Map<String, Object> map(DataloadMapping mapping, Map<String, Object> row) {
		if (!mapped(mapping)) {
			return row;
		}
		Map<String, Object> values = new LinkedHashMap<>();
		for (DataloadMappingEntry e : mapping.getEntries()) {
			if (e.getOutput_field() == null || e.getOutput_field().isBlank()) {
				continue;
			}
			if (e.getValue_lookup() != null && e.getValue_lookup().getType() != LookupType.none) {
				throw new IllegalStateException("Value lookups (" + e.getOutput_field() + ") are not run by the dataloader stand-in");
			}
			Object value = e.getInput_field() == null ? null : row.get(e.getInput_field());
			Field field = new Field(e.getInput_field());
			if (e.getTransform_formula() != null && !e.getTransform_formula().isBlank()) {
				value = formulas.evaluate(e.getTransform_formula(), row, field, value);
			}
			if ((value == null || value.toString().isEmpty()) && e.getDefault_formula() != null && !e.getDefault_formula().isBlank()) {
				value = formulas.evaluate(e.getDefault_formula(), row, field, value);
			}
			values.put(e.getOutput_field(), value == null ? null : text(value));
		}
		return values;
	}

	private static boolean mapped(DataloadMapping mapping) {
		return mapping != null
				&& mapping.getEntries().stream().anyMatch(e -> e.getOutput_field() != null && !e.getOutput_field().isBlank());
	}

	/** A field of a record to write: blank values go to fieldsToNull only when nulls are processed. */
	private static void set(SObject so, String field, Object value, boolean nulls) {
		String text = value == null ? "" : text(value);
		if (field.equalsIgnoreCase("Id")) {
			so.setId(text.isEmpty() ? null : text);
		} else if (!text.isEmpty()) {
			so.setField(field, text);
		} else if (nulls) {
			List<String> toNull = new ArrayList<>(List.of(so.getFieldsToNull() == null ? new String[0] : so.getFieldsToNull()));
			toNull.add(field);
			so.setFieldsToNull(toNull.toArray(new String[0]));
		}
	}

	/** A value as the API takes it (a date-time with its offset, no zone name). */
	private static String text(Object value) {
		return value instanceof ZonedDateTime time ? time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME) : value.toString();
	}

	/** The partner API for a connection of the run, on the session the app gave it. */
	private Salesforce org(String name) {
		return orgs.computeIfAbsent(name, n -> {
			DataSource source = connections.get(n);
			if (source == null) {
				throw new IllegalStateException("Salesforce connection [" + n + "] is not in the run's connections file");
			}
			return new Salesforce(n, source.getString("server_url"), source.getString("session_id"), network, run, debug ? this::log : line -> {
			});
		});
	}

	/** ${run.dir} and ${user.home} in a path the step names. */
	private String expand(String path) {
		return path.replace("${run.dir}", runFile.getAbsoluteFile().getParent()).replace("${user.home}", System.getProperty("user.home"));
	}

	private static CsvWriter csv(File file, List<String> columns, String... more) throws IOException {
		CsvWriter writer = new CsvWriter(new FileWriter(file, StandardCharsets.UTF_8), new CsvWriterSettings());
		List<String> header = new ArrayList<>(columns);
		header.addAll(List.of(more));
		writer.writeHeaders(header);
		return writer;
	}

	private void checkCancel() {
		if (new File(runFile.getPath() + ".cancel").exists()) {
			log("Cancelled by the user");
			throw new Cancelled();
		}
	}

	private void task(DataloadStep step, String what) {
		run.setTask("Step# " + step.getIndex() + " - " + step.getName() + ": " + what);
		log(run.getTask());
		save();
	}

	/** The run file as the app reads it, replaced in one move so a read never sees half of it. */
	private void save() {
		try {
			run.setUpdated_at(ZonedDateTime.now());
			File next = new File(runFile.getPath() + ".next");
			JsonMapper.INSTANCE.toJson(next, run);
			Files.move(next.toPath(), runFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new IllegalStateException("Could not write the run file " + runFile, e);
		}
	}

	void log(String line) {
		log.println(ZonedDateTime.now() + " " + line);
	}
}
