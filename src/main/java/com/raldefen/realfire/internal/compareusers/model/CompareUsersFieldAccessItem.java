package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.realfire.internal.usersmgmt.model.UserFieldAccessEntry;

/**
 * Field access one proset gives a user in the Compare Users grid; the same entry as the one of
 * users management.
 */
public class CompareUsersFieldAccessItem extends UserFieldAccessEntry {
}
