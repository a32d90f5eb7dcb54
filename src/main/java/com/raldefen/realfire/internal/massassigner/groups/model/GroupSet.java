/*
 * Names a preset selection of group records by a label and a GroupSetType. isMatches tests a
 * record against the preset by comparing the record's type text, ignoring case.
 */
package com.raldefen.realfire.internal.massassigner.groups.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;

import java.util.List;

public class GroupSet {
  private String label;
  private GroupSetType type;

  public GroupSet(String label, GroupSetType type) {
    this.label = label;
    this.type = type;
  }

  public String getLabel() {
    return label;
  }

  public GroupSetType getType() {
    return type;
  }

  /**
   * A null type, all_groups_queues or custom matches every record. all_groups matches type
   * "Regular" and all_queues matches "Queue", so "queue" also passes and a null record type fails
   * both.
   */
  public boolean isMatches(GroupRecord rec) {
    if (type == null) {
      return true;
    }
    switch (type) {
    case all_groups_queues:
      return true;
    case all_groups:
      return "Regular".equalsIgnoreCase(rec.getType());
    case all_queues:
      return "Queue".equalsIgnoreCase(rec.getType());
    default:
      return true;
    }
  }

  /**
   * Builds a new list of the three presets; none of them uses custom.
   */
  public static List<GroupSet> getStandardGroupSets() {
    return Dtils.listOf(new GroupSet("All Public Groups/Queues", GroupSetType.all_groups_queues),
        new GroupSet("All Public Groups", GroupSetType.all_groups), new GroupSet("All Queues", GroupSetType.all_queues));
  }

}
