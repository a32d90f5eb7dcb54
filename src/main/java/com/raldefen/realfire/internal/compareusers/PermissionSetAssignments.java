/*
 * Runs one SOQL query for the permission set assignments of the given users on one connection and
 * indexes the result both ways: permission set ids by user id, and user ids by permission set id.
 * Only the second index is read by a public method.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.ui.ListMultiMap;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class PermissionSetAssignments {
	
	private ListMultiMap<String, String> permissionSetsByUser;
	private ListMultiMap<String, String> usersByPermissionSet;
	
	public PermissionSetAssignments(SalesforceConnection config, List<UserRecord> users, IProgressMonitor monitor) {
		List<String> userIds = Dtils.mapValues(users, user -> user.getId());
		
		// The user ids are inlined as a quoted list in the IN clause, so the query grows with the
		// number of users.
		String query = "SELECT AssigneeId, PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in " + UiUtils.joinQuoted(userIds);
		SoqlQueryState soqlState = config.queryAllSoql(query, monitor);
		
		this.permissionSetsByUser = new ListMultiMap();
		this.usersByPermissionSet = new ListMultiMap();

		// Each row is added to both multimaps, so a repeated row appears twice in each.
		soqlState.getRecords().forEach(rec -> {
			this.permissionSetsByUser.put(rec.getString("AssigneeId"), rec.getString("PermissionSetId"));
			this.usersByPermissionSet.put(rec.getString("PermissionSetId"), rec.getString("AssigneeId"));
		});
	}
	
	public List<String> getAssigneeIds(String permissionSetId) {
		return usersByPermissionSet.get2(permissionSetId);
	}
}
