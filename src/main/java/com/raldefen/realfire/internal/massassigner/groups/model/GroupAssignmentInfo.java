/*
 * Bundles a list of group assignments with the group records they refer to. Both lists start
 * empty, and each setter replaces its list outright and returns this for chaining.
 */
package com.raldefen.realfire.internal.massassigner.groups.model;

import com.raldefen.realfire.internal.connection.model.query.GroupRecord;

import java.util.ArrayList;
import java.util.List;

public class GroupAssignmentInfo {
  private List<GroupAssignment> assignments = new ArrayList<GroupAssignment>();
  private List<GroupRecord> groups = new ArrayList<GroupRecord>();

  public List<GroupRecord> getGroups() {
    return groups;
  }

  public GroupAssignmentInfo setGroups(List<GroupRecord> groups) {
    this.groups = groups;
    return this;
  }

  public List<GroupAssignment> getAssignments() {
    return assignments;
  }

  public GroupAssignmentInfo setAssignments(List<GroupAssignment> assigns) {
    this.assignments = assigns;
    return this;
  }
}
