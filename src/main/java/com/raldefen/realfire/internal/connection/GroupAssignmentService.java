/*
 * Reads and writes Salesforce group and queue memberships for one connection. queryGroups loads
 * the Regular and Queue groups once, sorted by name, and keeps them until clearGroupCache is
 * called. queryAssignments filters those groups through a GroupSet and then reads the GroupMember
 * rows that point to users. saveAssignments deletes removed memberships before inserting new ones,
 * then copies each record's errors back onto the caller's GroupAssignment objects, or the new id
 * when an insert succeeds.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.massassigner.groups.model.GroupAssignment;
import com.raldefen.realfire.internal.massassigner.groups.model.GroupAssignmentInfo;
import com.raldefen.realfire.internal.massassigner.groups.model.GroupSet;
import com.raldefen.realfire.internal.massassigner.groups.model.GroupSetType;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class GroupAssignmentService {
	
	private SalesforceConnection connection;
	/**
	 * Cached group list; null means it has not been loaded yet or was cleared.
	 */
	private List<GroupRecord> groups;

	public GroupAssignmentService(SalesforceConnection connection) {
		this.connection = connection;
	}
	
	public void clearGroupCache() {
		groups = null;
	}
	
	public List<GroupRecord> queryGroups(IProgressMonitor monitor) {
		// The first call runs the query and sorts by name; later calls return the same list until
		// clearGroupCache resets it.
		if (groups == null) {
			String soql = "select Type, DeveloperName, Id, Name from Group where Type in ('Queue', 'Regular')";
			groups = connection.queryAllSoql(soql, monitor).getRecords().stream()
			.map(rec -> (GroupRecord) rec).sorted(TypeUtils.compare(GroupRecord::getName)).collect(Collectors.toList());
		}
		return groups;
	}
	
	public GroupAssignmentInfo queryAssignments(GroupSet groupSet, IProgressMonitor monitor) {
		GroupAssignmentInfo groupAssignmentInfo = new GroupAssignmentInfo();
		groupAssignmentInfo.setGroups(queryGroups(monitor).stream().filter(groupSet::isMatches).collect(Collectors.toList()));
		// When no group matches the set, no member query is sent and the assignments are left
		// unset.
		if (groupAssignmentInfo.getGroups().isEmpty()) {
			return groupAssignmentInfo;
		}

		String soql = "select GroupId, Id, UserOrGroupId from GroupMember";
		// Only all_groups and all_queues narrow the member query by group type; any other set type
		// reads every GroupMember row.
		if (groupSet.getType() == GroupSetType.all_groups) {
			soql += " where Group.Type = 'Regular'";
		} else if (groupSet.getType() == GroupSetType.all_queues) {
			soql += " where Group.Type = 'Queue'";			
		}
		
		SoqlQueryState qr = connection.queryAllSoql(soql, monitor);
		List<GroupAssignment> assignments = new ArrayList<>();
		for (SfdcRecord rec : qr.getRecords()) {
			String userOrGroupId = rec.getString("UserOrGroupId");
			// Only user ids are kept
			if (!userOrGroupId.startsWith("005")) {
				continue;
			}
			
			assignments.add(new GroupAssignment(rec.getId(), userOrGroupId, rec.getString("GroupId")));
		}
		groupAssignmentInfo.setAssignments(assignments);
		return groupAssignmentInfo;
	}

	public void saveAssignments(List<GroupAssignment> groupAssignments, IProgressMonitor monitor) {
		// Only assignments that are marked deleted and already have an id are deleted, because one
		// without an id was never saved. Each record carries its GroupAssignment as data so that
		// results can be matched back.
		List<SfdcRecord> deleteRecords = groupAssignments.stream()
		.filter(ga -> ga.isDeleted() && ga.getId() != null)
		.map(ga -> {
			SfdcRecord rec = new SfdcRecord().setId(ga.getId());
			rec.setData(ga);
			return rec;
		}).collect(Collectors.toList());

		SobjectDetails gmDetails = connection.getCachedObjectDetails("GroupMember");
		if (!deleteRecords.isEmpty()) {
			connection.deleteRecords(new SfdcRecordSet(gmDetails, deleteRecords), monitor);
			for (SfdcRecord rec : deleteRecords) {
				GroupAssignment ga = (GroupAssignment) rec.getData();
				if (!rec.getErrors().isEmpty()) {
					ga.setErrors(rec.getErrors());
				}
			}
		}

		// New memberships are those with no id that are not marked deleted; an assignment that has
		// an id and is not deleted is left unchanged.
		List<SfdcRecord> addRecords = groupAssignments.stream()
		.filter(ga -> ga.getId() == null && !ga.isDeleted())
		.map(ga -> {
			SfdcRecord rec = new SfdcRecord();
			rec.setNewValue("GroupId", ga.getGroupId());
			rec.setNewValue("UserOrGroupId", ga.getAssigneeId());
			rec.setNew(true);
			rec.setData(ga);
			return rec;
		}).collect(Collectors.toList());

		if (!addRecords.isEmpty()) {
			connection.insertRecords(new SfdcRecordSet(gmDetails, addRecords), monitor);
			for (SfdcRecord rec : addRecords) {
				GroupAssignment ga = (GroupAssignment) rec.getData();
				// A failed insert keeps its errors; a successful one takes the server id, so a
				// later save does not insert it again.
				if (!rec.getErrors().isEmpty()) {
					ga.setErrors(rec.getErrors());
				} else {
					ga.setId(rec.getId());
				}
			}
		}
	}

}
