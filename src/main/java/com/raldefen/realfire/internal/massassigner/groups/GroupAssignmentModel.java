/*
 * Holds the editable state behind the group grid. This covers the loaded users and groups, their
 * filtered views, and two maps of memberships keyed by "userId-groupId". The grid edits the
 * assignments map, while originalAssignments keeps deep copies of the state at load or at the last
 * commit, and a cell counts as changed when the two maps differ for its key. Cell indexes are
 * positions in filteredUsers (rows) and filteredGroups (columns), so their meaning depends on the
 * current filters. Pending changes are records flagged deleted or lacking an Id, and commitChanges
 * folds the records without errors into the originals.
 */
package com.raldefen.realfire.internal.massassigner.groups;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.GroupRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.massassigner.groups.model.GroupAssignment;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.usersmgmt.UserFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GroupAssignmentModel {
	
	private Map<String, String> licenseAliases = Dtils.mapOf(
			"Standard", "Salesforce",	
			"PowerPartner", 
			"Gold Partner",
			"CsnOnly",
			"Chatter Free",
			"Guest",
			"Chatter External");
	
	private Map<String, GroupAssignment> assignments = Dtils.newMapIgnoreCase();
	private Map<String, GroupAssignment> originalAssignments = Dtils.newMapIgnoreCase();
	
	private List<GroupRecord> groups;
	private List<GroupRecord> filteredGroups;
	private List<UserRecord> users;
	private List<UserRecord> filteredUsers;
	private UserFilter userSearch;
	
	public GroupAssignmentModel(List<UserRecord> users, List<GroupRecord> groups, List<GroupAssignment> assignments) {
		this.users = users;	
		this.filteredUsers = users;
		
		// Keeps a copy sorted by record name, and filterGroups builds its result from this sorted
		// list.
		this.groups = groups.stream().sorted(TypeUtils.compare(SfdcRecord::getName)).collect(Collectors.toList());
		this.filteredGroups = groups;
		
		for(GroupAssignment assignment : assignments) {
			String key = assignmentKey(assignment.getAssigneeId(), assignment.getGroupId());
			this.assignments.put(key, assignment);
			// Stores a deep clone, so later edits to the live record, such as setDeleted, leave
			// the baseline used by isChanged intact.
			this.originalAssignments.put(key, JsonMapper.INSTANCE.deepClone(assignment));
		}
	}

	public void filterGroups(String search) {
		// A null search becomes an empty string, which matchesGroup treats as matching every
		// group.
		String filter = ((String) Dtils.firstNotNull(search, "")).toLowerCase();
		filteredGroups = groups.stream().filter(g -> matchesGroup(g, filter)).collect(Collectors.toList());
	}
	
	private boolean matchesGroup(GroupRecord group, String search) {
		if(Dtils.isNotBlank(search) && !group.getDisplayLabel().toLowerCase().contains(search)) {
			return false;
		}
		
		return true;
	}

	public void setUserSearch(UserFilter userSearch) {
		this.userSearch = userSearch;
		
		// Filtering always starts from the full user list, so both narrowing and widening work.
		// The filter object is stored because matchesUser reads its license set.
		String search = ((String) Dtils.firstNotNull(userSearch.getNameFilter(), "")).toLowerCase();
		filteredUsers = users.stream().filter(u -> matchesUser(u, search)).collect(Collectors.toList());
	}

	private boolean matchesUser(UserRecord user, String search) {
		// An empty license set means no license restriction.
		if(!userSearch.getLicenses().isEmpty() && !userSearch.getLicenses().contains(user.getLicense())) {
			return false;
		}
		if(Dtils.isNotBlank(search) && !getUserLabel(user).toLowerCase().contains(search)) {
			return false;
		}
		
		return true;
	}

	public AssignType getAssignType(int columnIndex, int rowIndex) {
		SfdcRecord user = filteredUsers.get(rowIndex);
		GroupRecord group = filteredGroups.get(columnIndex);
		
		// A missing key and a record flagged deleted both read as unassigned.
		GroupAssignment assignment = assignments.get(assignmentKey(user, group));
		
		if(assignment != null && !assignment.isDeleted()) {
			return AssignType.assigned;
		}
		
		return AssignType.unassigned;
	}
	
	private String assignmentKey(SfdcRecord user, GroupRecord group) {
		return new StringBuilder().append(user.getId()).append("-").append(group.getId()).toString();
	}
	private String assignmentKey(String assigneeId, String groupId) {
		return new StringBuilder().append(assigneeId).append("-").append(groupId).toString();
	}

	/**
	 * An edit takes one of three paths. Assigning a cell with no record creates one without an Id.
	 * Unassigning a record without an Id removes it outright, while unassigning a record with an
	 * Id only flags it deleted. Assigning a flagged record clears the flag.
	 */
	public void setAssignType(int columnIndex, int rowIndex, AssignType newValue) {
		SfdcRecord user = filteredUsers.get(rowIndex);
		GroupRecord group = filteredGroups.get(columnIndex);
		
		String key = assignmentKey(user, group);
		
		GroupAssignment assignment = assignments.get(key);
		if(assignment == null) {
			if(newValue != AssignType.unassigned) {
				assignment = new GroupAssignment(user.getId(), group.getId());			
				assignments.put(key, assignment);
			}
		}
		else {
			if(newValue == AssignType.unassigned) {
				if(assignment.getId() == null) {
					assignments.remove(key);
				}
				else {
					assignment.setDeleted(true); 
				}
			}
			else {
				assignment.setDeleted(false);
			}
		}
		
		// Any edit clears the record's old save errors, so its error marking goes away.
		if(assignment != null) assignment.clearErrors();
	}

	public boolean isChanged(int columnIndex, int rowIndex) {
		return isChanged(filteredUsers.get(rowIndex), filteredGroups.get(columnIndex));
	}
	
	/**
	 * Compares only presence and the deleted flag. For example, unassigning and then reassigning a
	 * saved cell leaves deleted false in both maps, so the cell reads as unchanged.
	 */
	private boolean isChanged(SfdcRecord user, GroupRecord group) {
		String key = assignmentKey(user, group);
		
		GroupAssignment assignment = assignments.get(key);
		GroupAssignment original = originalAssignments.get(key);
		
		if(original == null && assignment == null) {
			return false;
		}
		else if(original == null || assignment == null) {
			return true;
		}
		else {
			if(original.isDeleted() != assignment.isDeleted()) return true;
		}
		
		return false;
	}

	public String getErrorText(int columnIndex, int rowIndex) {
		GroupAssignment assignment = findAssignment(columnIndex, rowIndex);
		if(assignment == null) return null;
		
		if(!assignment.getErrors().isEmpty()) {
			return assignment.getErrors().toString();
		}
		else if(isChanged(columnIndex, rowIndex)) {
			return null;
		}
		
		return null;
	}

	private GroupAssignment findAssignment(int columnIndex, int rowIndex) {
		SfdcRecord user = filteredUsers.get(rowIndex);
		GroupRecord group = filteredGroups.get(columnIndex);
		
		String key = assignmentKey(user, group);
		return assignments.get(key);
	}

	/**
	 * Drops the live record and puts back a fresh clone of the original. A cell with no original
	 * becomes empty again, and later edits never reach the baseline.
	 */
	public void resetAssignment(Integer columnIndex, Integer rowIndex) {
		SfdcRecord user = filteredUsers.get((int)rowIndex);
		GroupRecord group = filteredGroups.get((int) columnIndex);
		
		String key = assignmentKey(user, group);
		assignments.remove(key);
		
		GroupAssignment original = originalAssignments.get(key);
		
		if(original != null) {
			assignments.put(key, JsonMapper.INSTANCE.deepClone(original));
		}
	}

	public boolean hasPendingChanges() {
		return !getPendingChanges().isEmpty();
	}

	public void clearErrors() {
		for(GroupAssignment assignment : assignments.values()) {
			assignment.clearErrors();
		}
	}

	public void commitChanges() {
		for(GroupAssignment assignment : Dtils.listOf(assignments.values())) {
			// Errored records are left alone and stay pending. A deleted record leaves both maps,
			// and any other record is cloned in as the new baseline.
			if(!assignment.isErrored()) {
				String key = assignmentKey(assignment.getAssigneeId(), assignment.getGroupId());
				
				if(assignment.isDeleted()) {
					originalAssignments.remove(key);
					assignments.remove(key);
				}
				else {
					originalAssignments.put(key, JsonMapper.INSTANCE.deepClone(assignment));					
				}
			}
		}
	}

	public List<GroupRecord> getFilteredGroups() {
		return filteredGroups;
	}

	public List<UserRecord> getFilteredUsers() {
		return filteredUsers;
	}

	/**
	 * The label spans two lines: the name, then the username and license in parentheses.
	 */
	public String getUserLabel(UserRecord user) {
		return user.getName() + "\n(" + user.getString("username") + " - " + user.getLicense() + ")";
	}

	public boolean hasError(int column, int row) {
		// Negative indexes report no error instead of reaching the list lookups.
		if(row < 0 || column < 0) return false;
		
		GroupRecord group = filteredGroups.get(column);
		
		String key = assignmentKey(filteredUsers.get(row), group);
		GroupAssignment assignment = assignments.get(key);

		if(assignment != null && !assignment.getErrors().isEmpty()) {
			return true;
		}
		
		return false;
	}

	public boolean hasAnyError() {
		return assignments.values().stream().filter(a -> !a.getErrors().isEmpty()).findFirst().isPresent();
	}

	public List<String> getErrors(int columnIndex, int rowIndex) {
		GroupAssignment assignment = findAssignment(columnIndex, rowIndex);
		return assignment == null ? new ArrayList<>() : assignment.getErrors();
	}

	/**
	 * A record is pending when it is flagged deleted or has no Id. For example, one newly assigned
	 * cell plus one unassigned saved cell give a list of two.
	 */
	public List<GroupAssignment> getPendingChanges() {
		List<GroupAssignment> list = new ArrayList<>();
		for(String key : assignments.keySet()) {
			GroupAssignment assignment = assignments.get(key);
			
			if(assignment.isDeleted() || assignment.getId() == null) {
				list.add(assignment);
			}
		}
		
		return list;
	}
}
