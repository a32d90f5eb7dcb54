/*
 * Keeps a list of user records together with the ids taken from them in the same order and a map
 * from id to record, all derived once in the constructor.
 */
package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;

import java.util.List;
import java.util.Map;

public class UserRecordSet {
	private List<UserRecord> users;
	private List<String> ids;
	private Map<String, UserRecord> recordsById;

	public UserRecordSet(List<UserRecord> records) {
		users = records;
		ids = Dtils.mapValues(users, u->u.getId());
		recordsById = Dtils.newMapIgnoreCase();
		// Records are put in list order, so a later record with an already seen id replaces the
		// earlier one in the map.
		users.forEach(u->recordsById.put(u.getId(), u));
	}
	
	public List<UserRecord> getUsers() {
		return users;
	}

	public List<String> getIds() {
		return ids;
	}
}
