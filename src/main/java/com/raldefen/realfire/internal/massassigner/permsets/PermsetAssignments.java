/*
 * Backs a grid of users (rows) against prosets (columns), mapping each cell to a PermAssignment
 * keyed by "assigneeId-prosetId" in case-insensitive maps. The constructor loads the existing
 * assignments twice: live entries go into assignments, and deep clones go into savedAssignments,
 * the baseline that isChanged, revertCell and commitChanges compare against. filterUsers and
 * filterProsets narrow the row and column lists that every cell method indexes into, so cell
 * indices refer to the filtered lists. Unassigning marks persisted entries deleted instead of
 * removing them, and commitChanges folds error-free edits into the baseline.
 */
package com.raldefen.realfire.internal.massassigner.permsets;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.massassigner.permsets.model.PermAssignment;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.usersmgmt.UserFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PermsetAssignments {
	private Map<String, String> licenseMap = Dtils.mapOf("Standard", "Salesforce", "PowerPartner", "Gold Partner",
			"CsnOnly", "Chatter Free", "Guest", "Chatter External");

	/**
	 * Live state: an entry with a null id is not yet persisted, and deleted marks a persisted
	 * entry for removal.
	 */
	private Map<String, PermAssignment> assignments = Dtils.newMapIgnoreCase();
	/**
	 * Snapshot of the last saved state, held as deep clones so that edits to live entries don't
	 * change it.
	 */
	private Map<String, PermAssignment> savedAssignments = Dtils.newMapIgnoreCase();
	private List<Proset> prosets, filteredProsets;
	private List<UserRecord> users;
	private List<UserRecord> filteredUsers;
	private UserFilter userFilter;

	public PermsetAssignments(ProsetType type, List<UserRecord> userRecords, List<Proset> prosets,
			List<PermAssignment> assigns) {
		this.users = userRecords;
		// Prosets are sorted by label ignoring case, giving a fixed column order; both filtered
		// lists start as the full lists.
		this.prosets = prosets.stream().sorted((p1, p2) -> Dtils.compareStringsIgnoreCase(p1.getLabel(), p2.getLabel()))
				.collect(Collectors.toList());
		this.filteredProsets = this.prosets;
		this.filteredUsers = userRecords;

		for (PermAssignment pa : assigns) {
			String key = joinKey(pa.getAssigneeId(), pa.getPermId());
			assignments.put(key, pa);

			savedAssignments.put(key, (PermAssignment) JsonMapper.INSTANCE.deepClone(pa));
		}
	}

	/**
	 * filterUsers must run before this, because matchesProset reads its license list from the
	 * userFilter stored there. The filter text is lowercased once here, and matchesProset compares
	 * it as a substring of the lowercased UI label. Example: with licenses [X], a proset licensed
	 * Y is hidden, a proset with a blank license stays, and blank search text keeps every label.
	 */
	public void filterProsets(String prosetFilter) {
		String filter = Dtils.firstNotNull(prosetFilter, "").toLowerCase();

		filteredProsets = prosets.stream().filter(p -> matchesProset(p, filter)).collect(Collectors.toList());
	}

	private boolean matchesProset(Proset object, String searchText) {
		Proset proset = (Proset) object;
		if (Dtils.isNotBlank(proset.getLicense()) && !userFilter.getLicenses().contains(proset.getLicense())) {
			return false;
		}

		if (Dtils.isNotBlank(searchText) && !proset.getUILabel().toLowerCase().contains(searchText)) {
			return false;
		}

		return true;
	}

	/**
	 * Stores the filter for matchesProset as well, then keeps only the users whose license is in
	 * the filter's list and whose label contains the lowercased name text; a null name filter
	 * skips the name test.
	 */
	public void filterUsers(UserFilter userFilter) {
		this.userFilter = userFilter;

		String userFilterText = Dtils.firstNotNull(userFilter.getNameFilter(), "");

		userFilterText = userFilterText.toLowerCase();

		String filter = userFilterText;
		filteredUsers = users.stream().filter(u -> matchesUser(u, filter)).collect(Collectors.toList());

	}

	private boolean matchesUser(Object o, String searchText) {
		UserRecord user = (UserRecord) o;
		if (!userFilter.getLicenses().contains(user.getLicense())) {
			return false;
		}

		// Matching runs against userLabel, so the search text can hit the name, the username or
		// the license.
		if (Dtils.isNotBlank(searchText) && !userLabel(user).toLowerCase().contains(searchText)) {
			return false;
		}

		return true;
	}

	/**
	 * A missing entry and an entry marked deleted both read as unassigned.
	 */
	public AssignType getAssignType(int columnIndex, int rowIndex) {
		UserRecord user = filteredUsers.get(rowIndex);
		Proset proset = filteredProsets.get(columnIndex);
		String key = assignmentKey(user, proset);
		PermAssignment pa = assignments.get(key);
		if (pa == null || pa.isDeleted()) {
			return AssignType.unassigned;
		} else {
			return AssignType.assigned;
		}
	}

	/**
	 * A proset with a blank license fits every user; otherwise its license must equal the user's
	 * license exactly, case included.
	 */
	public boolean isLicenseMatch(int columnIndex, int rowIndex) {
		UserRecord user = filteredUsers.get(rowIndex);
		Proset proset = filteredProsets.get(columnIndex);

		if (Dtils.isBlank(proset.getLicense()) || proset.getLicense().equals(user.getLicense())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Must build the same string as joinKey, so that the constructor and commitChanges find the
	 * entries the grid creates.
	 */
	private String assignmentKey(SfdcRecord assignee, Proset proset) {
		return assignee.getId() + "-" + proset.getId();
	}

	private String joinKey(String assigneeId, String prosetId) {
		return assigneeId + "-" + prosetId;
	}

	/**
	 * Ignored for cells whose license doesn't match. Unassigning a new entry (null id) drops it
	 * from the map, while a persisted entry is only flagged deleted so that a save can remove it.
	 * Assigning creates an entry or clears deleted on the existing one. Whichever entry was
	 * touched has its errors cleared, since the cell has been edited again.
	 */
	public void setAssignType(int columnIndex, int rowIndex, AssignType value) {
		if (!isLicenseMatch(columnIndex, rowIndex)) {
			return;
		}

		UserRecord user = filteredUsers.get(rowIndex);
		Proset proset = filteredProsets.get(columnIndex);

		String key = assignmentKey(user, proset);

		PermAssignment pa = assignments.get(key);
		if (pa == null) {
			if (value != AssignType.unassigned) {
				pa = new PermAssignment(user.getId(), proset.getId());
				assignments.put(key, pa);
			}
		} else {
			if (value == AssignType.unassigned) {
				if (pa.getId() != null) {
					pa.setDeleted(true);
				} else {
					assignments.remove(key);
				}
			} else {
				pa.setDeleted(false);
			}
		}

		if (pa != null) {
			pa.clearErrors();
		}
	}

	/**
	 * A cell is changed when exactly one of the live and baseline entries exists, or both exist
	 * with different deleted flags. Example: a new unsaved entry has no baseline and reads as
	 * changed; a persisted entry toggled off and back on reads as unchanged.
	 */
	public boolean isChanged(int columnIndex, int rowIndex) {
		UserRecord user = filteredUsers.get(rowIndex);
		Proset proset = filteredProsets.get(columnIndex);

		String key = assignmentKey(user, proset);
		PermAssignment pa = assignments.get(key);
		PermAssignment oldPa = savedAssignments.get(key);
		if (oldPa == null && pa == null) {
			// no changes
			return false;
		}

		if (oldPa != null && pa != null) {
			if (oldPa.isDeleted() != pa.isDeleted()) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Returns the entry's errors formatted by List.toString, such as "[msg]", or null when the
	 * cell has no entry or the entry has no errors.
	 */
	public String getErrorMessage(int columnIndex, int rowIndex) {
		PermAssignment pa = findAssignment(columnIndex, rowIndex);
		if (pa == null) {
			return null;
		}

		if (!pa.getErrors().isEmpty()) {
			return pa.getErrors().toString();
		} else if (isChanged(columnIndex, rowIndex)) {
		}

		return null;
	}

	private PermAssignment findAssignment(int columnIndex, int rowIndex) {
		UserRecord user = filteredUsers.get(rowIndex);
		Proset proset = filteredProsets.get(columnIndex);

		String key = assignmentKey(user, proset);
		return assignments.get(key);
	}

	/**
	 * Discards the live entry and puts back a new deep clone of the baseline, so later edits still
	 * leave savedAssignments untouched; a cell with no baseline ends up empty.
	 */
	public void revertCell(Integer columnIndex, Integer rowIndex) {
		UserRecord user = filteredUsers.get(rowIndex);
		Proset proset = filteredProsets.get(columnIndex);

		String key = assignmentKey(user, proset);
		assignments.remove(key);

		PermAssignment savedAssign = savedAssignments.get(key);
		if (savedAssign != null) {
			assignments.put(key, (PermAssignment) JsonMapper.INSTANCE.deepClone(savedAssign));
		}
	}

	/**
	 * An entry counts as pending while it is flagged deleted or has no id.
	 */
	public boolean hasPendingChanges() {
		for (String key : assignments.keySet()) {
			PermAssignment pa = assignments.get(key);
			if (pa.isDeleted() || pa.getId() == null) {
				return true;
			}
		}
		return false;
	}

	public void clearAllErrors() {
		for (PermAssignment pa : assignments.values()) {
			pa.clearErrors();
		}
	}

	/**
	 * Errored entries are skipped, so they stay pending and keep their old baseline. Deleted
	 * entries leave both maps, and the others become the new baseline as deep clones; keys are
	 * rebuilt with joinKey to match assignmentKey.
	 */
	public void commitChanges() {
		for (PermAssignment pa : Dtils.listOf(assignments.values())) {
			if (!pa.isErrored()) {
				String key = joinKey(pa.getAssigneeId(), pa.getPermId());
				if (pa.isDeleted()) {
					savedAssignments.remove(key);
					assignments.remove(key);
				} else {
					savedAssignments.put(key, (PermAssignment) JsonMapper.INSTANCE.deepClone(pa));
				}
			}
		}
	}

	public List<Proset> getFilteredProsets() {
		return filteredProsets;
	}

	public List<UserRecord> getFilteredUsers() {
		return filteredUsers;
	}

	/**
	 * Builds a two-line label, such as "Ann\n(ann1 - L)"; it is also the text that the user search
	 * matches against.
	 */
	public String userLabel(UserRecord user) {
		String label = user.getName() + "\n(" + user.getString("username") + " - " + user.getLicense() + ")";

		return label;
	}

	/**
	 * Includes deleted and errored entries as well as the others.
	 */
	public List<PermAssignment> getAssignments() {
		return Dtils.listOf(assignments.values());
	}

	public boolean hasErrors(int columnIndex, int rowIndex) {
		Proset pset = filteredProsets.get(columnIndex);
		UserRecord user = filteredUsers.get(rowIndex);

		String key = assignmentKey(user, pset);

		PermAssignment pa = assignments.get(key);
		if (pa != null && !pa.getErrors().isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean anyErrors() {
		return assignments.values().stream().filter(a -> !a.getErrors().isEmpty()).findFirst().isPresent();
	}

	/**
	 * Returns the entry's error list, or a new empty list when the cell has no entry.
	 */
	public List<String> getErrors(int columnIndex, int rowIndex) {
		PermAssignment pa = findAssignment(columnIndex, rowIndex);
		if (pa == null) {
			return new ArrayList<>();
		}

		return pa.getErrors();
	}
}
