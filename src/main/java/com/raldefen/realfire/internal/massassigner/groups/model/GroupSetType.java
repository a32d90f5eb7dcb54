/*
 * Kinds of group selection read by GroupSet.isMatches, where custom matches every record.
 */
package com.raldefen.realfire.internal.massassigner.groups.model;

public enum GroupSetType {
  all_groups_queues, all_groups, all_queues, custom
}
