/*
 * Records one run of a dataload: identity and run number, dry-run flag, environment, status with
 * message and stack trace, and timestamps. It also holds the index of the step being processed,
 * its own copy of the dataload, the run file path, default notifications and an API usage map.
 * Status starts at created and every other reference starts null.
 */
package com.raldefen.dataloader.common.model;

import java.time.ZonedDateTime;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.raldefen.common.core.network.Environment;

/**
 * One run of a dataload. The application creates it; the dataloader then keeps the run file up to
 * date (status, message, current step, a copy of the dataload with per-step counts and files, API
 * usage by connection).
 */
public class DataloadRun {

	private String id;
	private String dataload_id;
	/**
	 * Primitive, so it is 0 until set; nothing here assigns or increments run numbers.
	 */
	private int run_num;
	private boolean dry_run;
	private Environment env;
	/**
	 * Starts at created, so status.isFinished() stays false for a new run until the status is
	 * moved past created and processing.
	 */
	private RunStatus status = RunStatus.created;
	private String message;
	/**
	 * May be null; getStacktraceString turns null into an empty string, and its JSON-ignore keeps
	 * that derived value out of the serialized form.
	 */
	private String stacktrace;
	private String task;
	private ZonedDateTime started_at;
	private ZonedDateTime updated_at;
	private ZonedDateTime completed_at;
	/**
	 * Boxed, unlike the int index on DataloadStep, so it can stay null while no step index has
	 * been set.
	 */
	private Integer processing_step_index;
	/**
	 * The run holds its own Dataload object, whose steps can carry stats and URL lists. Because
	 * Dataload.equals compares ids only, this copy still equals the stored dataload with the same
	 * id even when the steps differ.
	 */
	private Dataload dataload;
	private String dataload_run_file;
	/**
	 * Kept apart from dataload.getNotifications(); this class does not decide which of the two is
	 * used.
	 */
	private DataloadNotifications default_notifications;
	/**
	 * Outer and inner keys are strings mapping to Long counts. The setter stores the given map as
	 * is, without copying, and it may be null.
	 */
	private Map<String, Map<String, Long>> api_usage;

	public String getId() {
		return id;
	}

	public DataloadRun setId(String id) {
		this.id = id;
		return this;
	}

	public String getDataload_id() {
		return dataload_id;
	}

	public DataloadRun setDataload_id(String dataload_id) {
		this.dataload_id = dataload_id;
		return this;
	}

	public int getRun_num() {
		return run_num;
	}

	public DataloadRun setRun_num(int run_num) {
		this.run_num = run_num;
		return this;
	}

	public boolean isDry_run() {
		return dry_run;
	}

	public DataloadRun setDry_run(boolean dry_run) {
		this.dry_run = dry_run;
		return this;
	}

	public Environment getEnv() {
		return env;
	}

	public DataloadRun setEnv(Environment env) {
		this.env = env;
		return this;
	}

	public RunStatus getStatus() {
		return status;
	}

	public DataloadRun setStatus(RunStatus status) {
		this.status = status;
		return this;
	}

	public String getMessage() {
		return message;
	}

	public DataloadRun setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public DataloadRun setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
		return this;
	}

	public String getTask() {
		return task;
	}

	public DataloadRun setTask(String task) {
		this.task = task;
		return this;
	}

	public ZonedDateTime getStarted_at() {
		return started_at;
	}

	public DataloadRun setStarted_at(ZonedDateTime started_at) {
		this.started_at = started_at;
		return this;
	}

	public ZonedDateTime getUpdated_at() {
		return updated_at;
	}

	public DataloadRun setUpdated_at(ZonedDateTime updated_at) {
		this.updated_at = updated_at;
		return this;
	}

	public ZonedDateTime getCompleted_at() {
		return completed_at;
	}

	public DataloadRun setCompleted_at(ZonedDateTime completed_at) {
		this.completed_at = completed_at;
		return this;
	}

	public Integer getProcessing_step_index() {
		return processing_step_index;
	}

	public DataloadRun setProcessing_step_index(Integer processing_step_index) {
		this.processing_step_index = processing_step_index;
		return this;
	}

	public Dataload getDataload() {
		return dataload;
	}

	public DataloadRun setDataload(Dataload dataload) {
		this.dataload = dataload;
		return this;
	}

	public String getDataload_run_file() {
		return dataload_run_file;
	}

	public DataloadRun setDataload_run_file(String dataload_run_file) {
		this.dataload_run_file = dataload_run_file;
		return this;
	}

	public DataloadNotifications getDefault_notifications() {
		return default_notifications;
	}

	public DataloadRun setDefault_notifications(DataloadNotifications default_notifications) {
		this.default_notifications = default_notifications;
		return this;
	}

	public Map<String, Map<String, Long>> getApi_usage() {
		return api_usage;
	}

	public DataloadRun setApi_usage(Map<String, Map<String, Long>> api_usage) {
		this.api_usage = api_usage;
		return this;
	}


	/**
	 * The stack trace of the failure, empty when there is none.
	 */
	@JsonIgnore
	public String getStacktraceString() {
		// Never returns null, so callers can print or compare it without a null check.
		return stacktrace == null ? "" : stacktrace;
	}

	@Override
	public String toString() {
		// Leaves message and stack trace out, so log lines stay one short line per run.
		return "DataloadRun [id=" + id + ", dataload_id=" + dataload_id + ", status=" + status + ", file=" + dataload_run_file + "]";
	}
}
