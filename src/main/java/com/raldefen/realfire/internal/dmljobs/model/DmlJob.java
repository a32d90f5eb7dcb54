/*
 * Holds the mutable state of one DML script run: where and against which connection it ran, its
 * SQL and script type, submit, start and completion times, run status, message, status files and
 * row counts for total, processed, errors and successes. Every setter returns this, so updates can
 * be chained. Equality and hashing use only id, which each instance gets as a fresh random UUID,
 * so two jobs match only when they share an id, whatever their other fields hold.
 */
package com.raldefen.realfire.internal.dmljobs.model;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.view.scripts.model.ScriptType;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class DmlJob {
  /**
   * setId can replace this value, but doing so changes hashCode, so the id must not change while
   * the job is a key in a hash-based collection.
   */
  private String id = UiUtils.randomUuid();
  private Integer dmlNum;
  private String dataloadId;
  private String dataloadRunId;
  private String connection;
  private String sql;
  private ScriptType type;
  private ZonedDateTime submittedAt;
  private ZonedDateTime startedAt;
  private ZonedDateTime completedAt;
  private RunStatus status;
  private Integer total;
  private Integer processed;
  private Integer errors;
  private Integer success;

  private String dataloadRunFile;
  private String message;
  /**
   * Starts as an empty list. getStatusFiles returns this same object, so a caller's additions go
   * straight into the job; setStatusFiles swaps in the caller's list as given.
   */
  private List<String> statusFiles = new ArrayList<>();

  public String getSql() {
    return sql;
  }

  public DmlJob setSql(String sql) {
    this.sql = sql;
    return this;
  }

  public ScriptType getType() {
    return type;
  }

  public DmlJob setType(ScriptType type) {
    this.type = type;
    return this;
  }

  public ZonedDateTime getStartedAt() {
    return startedAt;
  }

  public DmlJob setStartedAt(ZonedDateTime startedAt) {
    this.startedAt = startedAt;
    return this;
  }

  public ZonedDateTime getSubmittedAt() {
    return submittedAt;
  }

  public DmlJob setSubmittedAt(ZonedDateTime submittedAt) {
    this.submittedAt = submittedAt;
    return this;
  }

  public ZonedDateTime getCompletedAt() {
    return completedAt;
  }

  public DmlJob setCompletedAt(ZonedDateTime completedAt) {
    this.completedAt = completedAt;
    return this;
  }

  public String getConnection() {
    return connection;
  }

  public DmlJob setConnection(String connection) {
    this.connection = connection;
    return this;
  }

  public RunStatus getStatus() {
    return status;
  }

  public DmlJob setStatus(RunStatus status) {
    this.status = status;
    return this;
  }

  public Integer getProcessed() {
    return processed;
  }

  public DmlJob setProcessed(Integer processed) {
    this.processed = processed;
    return this;
  }

  public Integer getErrors() {
    return errors;
  }

  /**
   * The parameter is named errored but is stored in errors.
   */
  public DmlJob setErrors(Integer errored) {
    this.errors = errored;
    return this;
  }

  public String getId() {
    return id;
  }

  public DmlJob setId(String id) {
    this.id = id;
    return this;
  }

  public String getDataloadId() {
    return dataloadId;
  }

  public DmlJob setDataloadId(String dataloadId) {
    this.dataloadId = dataloadId;
    return this;
  }

  public String getDataloadRunId() {
    return dataloadRunId;
  }

  public DmlJob setDataloadRunId(String dataloadRunId) {
    this.dataloadRunId = dataloadRunId;
    return this;
  }

  public String getDataloadRunFile() {
    return dataloadRunFile;
  }

  public DmlJob setDataloadRunFile(String dataloadRunFile) {
    this.dataloadRunFile = dataloadRunFile;
    return this;
  }

  public String getMessage() {
    return message;
  }

  public DmlJob setMessage(String message) {
    this.message = message;
    return this;
  }

  public Integer getDmlNum() {
    return dmlNum;
  }

  public DmlJob setDmlNum(Integer dmlNum) {
    this.dmlNum = dmlNum;
    return this;
  }

  public Integer getTotal() {
    return total;
  }

  public DmlJob setTotal(Integer total) {
    this.total = total;
    return this;
  }

  public List<String> getStatusFiles() {
    return statusFiles;
  }

  public DmlJob setStatusFiles(List<String> statusFiles) {
    this.statusFiles = statusFiles;
    return this;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // A null id gives 31 (31 * 1 + 0); otherwise the result is 31 plus the id's hash.
    result = prime * result + ((id == null) ? 0 : id.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Comparing exact classes means an instance of a subclass never equals a plain DmlJob, even
    // with the same id.
    if (getClass() != obj.getClass())
      return false;
    DmlJob other = (DmlJob) obj;
    // Two jobs whose ids are both null count as equal.
    if (id == null) {
      if (other.id != null)
        return false;
    } else if (!id.equals(other.id))
      return false;
    return true;
  }

  public Integer getSuccess() {
    return success;
  }

  public DmlJob setSuccess(Integer success) {
    this.success = success;
    return this;
  }
}
