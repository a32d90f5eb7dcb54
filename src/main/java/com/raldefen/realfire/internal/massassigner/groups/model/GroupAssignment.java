/*
 * Holds one link between an assignee id and a group id, with an optional record id, a deleted flag
 * and a list of error messages. Each setter returns this, so calls can be chained. The object
 * counts as errored while its error list holds any message.
 */
package com.raldefen.realfire.internal.massassigner.groups.model;

import java.util.ArrayList;
import java.util.List;

public class GroupAssignment {
  private String id;
  private String assigneeId;
  private String groupId;
  private boolean deleted;
  /**
   * Starts as an empty list, so isErrored and clearErrors work on a new instance. setErrors
   * replaces the list itself, so a later clearErrors empties whatever list was passed in, and that
   * list must not be null.
   */
  private List<String> errors = new ArrayList<String>();

  public GroupAssignment() {
  }

  public GroupAssignment(String usrId, String permSetId) {
    this.assigneeId = usrId;
    this.groupId = permSetId;

  }

  public GroupAssignment(String id, String usrId, String permSetId) {
    this.id = id;
    this.assigneeId = usrId;
    this.groupId = permSetId;

  }

  public String getAssigneeId() {
    return assigneeId;
  }

  public GroupAssignment setAssigneeId(String usrId) {
    this.assigneeId = usrId;
    return this;
  }

  public String getGroupId() {
    return groupId;
  }

  public GroupAssignment setGroupId(String permSetId) {
    this.groupId = permSetId;
    return this;
  }

  public String getId() {
    return id;
  }

  public GroupAssignment setId(String id) {
    this.id = id;
    return this;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public GroupAssignment setDeleted(boolean deleted) {
    this.deleted = deleted;
    return this;
  }

  public List<String> getErrors() {
    return errors;
  }

  public GroupAssignment setErrors(List<String> errors) {
    this.errors = errors;
    return this;
  }

  public boolean isErrored() {
    return !errors.isEmpty();
  }

  public void clearErrors() {
    errors.clear();
  }

}
