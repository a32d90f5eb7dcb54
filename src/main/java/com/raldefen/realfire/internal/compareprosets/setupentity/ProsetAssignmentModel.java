/*
 * Holds an editable grid of profile/permset assignments for setup entities, where columns index
 * the visible prosets and rows index the visible entities, both narrowed by filters. Live
 * assignments sit in one map and deep clones of the last loaded or committed state sit in
 * savedAssignments under the same keys; comparing the two drives change detection, revert and
 * commit. Removing a record that already has an id only marks it deleted, while an id-less record
 * is dropped, so pending work is deleted or id-less entries. Index-based methods read the current
 * visible lists, so each filter call changes which cells they address.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.ListMultiMap;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ProsetAssignmentModel {	
	private Map<String,String> userLicenseLabels = Dtils.mapOf("Standard","Salesforce", "PowerPartner", "Gold Partner","CsnOnly","Chatter Free","Guest","Chatter External");
	
	/**
	 * Live assignments keyed by assignmentKey; savedAssignments uses the same keys for the
	 * snapshot that isChanged and revertAssignment compare against.
	 */
	private Map<String,SetupEntityAssignment> assignments = Dtils.newMapIgnoreCase();
	private Map<String,SetupEntityAssignment> savedAssignments = Dtils.newMapIgnoreCase();

	private List<Proset> allProsets;
	private List<Proset> visibleProsets;
	
	private List<SetupEntity> allEntities;
	private List<SetupEntity> visibleEntities;
	

	private SetupEntityType entityType;
	private CompareMode filterType;

	/**
	 * Lowercased full names of the entities present in each connection, keyed by config id;
	 * isAvailableFor checks a cell against this.
	 */
	private ListMultiMap<String, String> entityNamesByConnection = new ListMultiMap<String, String>();
	private String entityFilterText;
	
	public ProsetAssignmentModel(SetupEntityType entityType, GlobalSetupEntitySecurityInfo securityInfo) {
		this.entityType = entityType;
		allEntities = securityInfo.getEntities();
		visibleEntities = allEntities;
		allProsets = securityInfo.getProsets().stream().sorted(TypeUtils.compare(Proset::getName)).collect(Collectors.toList());
		visibleProsets = allProsets;
		
		// Each loaded assignment is stored twice, the live object plus a deepClone as the saved
		// baseline, so edits to the live one show up as changes.
		for (SetupEntityAssignment asn : securityInfo.getAssignments()) {
			String assignmentKey = assignmentKey(asn.getConnection().getConfigId(), asn.getProsetId(), asn.getSetupEntityId());
			assignments.put(assignmentKey, asn);
			savedAssignments.put(assignmentKey, asn.deepClone());
		}
		
		for (SalesforceConnection conn : securityInfo.getInfoByConnMap().keySet()) {
			for (SetupEntity se : securityInfo.getSetupEntityAccessInfo(conn).getEntities()) {
				entityNamesByConnection.put(conn.getConfigId(), se.getFullName().toLowerCase());
			}
		}
	}

	

	public void filterProsets(String filterText) {
		// A null filter becomes empty, and an empty filter matches every proset.
		final String filterLabel = Dtils.firstNotNull(filterText,"").toLowerCase();
		this.visibleProsets = allProsets.stream()
				.filter(p -> matchesProsetLabel(p, filterLabel))
				.collect(Collectors.toList());
	}
	
	private boolean matchesProsetLabel(Proset proset, String filterLabel) {
		if (Dtils.isNotBlank(filterLabel) && ! proset.getUILabel().toLowerCase().contains(filterLabel))
			return false;
		return true;
	}
	
	public void setEntityFilter(CompareMode compareMode, String filterText) {
		// Blank text with mode all resets the rows without storing filterType or entityFilterText;
		// any other combination stores both before filtering.
		if (Dtils.isBlank(filterText) && compareMode == CompareMode.all) {
			visibleEntities = allEntities;
		} else {
			this.filterType = compareMode;
			entityFilterText = Dtils.emptyIfNull(filterText).toLowerCase();
			visibleEntities = allEntities.stream().filter(this::matchesEntityFilter).collect(Collectors.toList());
		}
	}

	/**
	 * Mode checks run only when the text matches, and they look only at visibleProsets, so the
	 * proset filter also affects which entities pass.
	 */
	private boolean matchesEntityFilter(SetupEntity e) {
		boolean matchesFilterText = Dtils.isBlank(entityFilterText) ? true : e.getUILabel().toLowerCase().contains(entityFilterText);
		if (matchesFilterText && filterType != CompareMode.all ) {
			switch (filterType) {
			case modified:
				return isInAnyProset(e);
			case difference:
				return isPartiallyAssigned(e);
			case same:
				return ! isPartiallyAssigned(e);
			case error:
				return hasErroredAssignment(e);
			case assigned:
				return hasAssignedProset(e);
			case unassigned:
				return ! hasAssignedProset(e);
			}
		}

		return matchesFilterText;
	}


	/**
	 * Only presence in assignments is checked, so an entry marked deleted still counts as assigned
	 * here.
	 */
	private boolean hasAssignedProset(SetupEntity e) {
		for (Proset permset : visibleProsets) {
			if (isAvailableFor(permset, e)) {
				SetupEntityAssignment assignment = getAssignment(permset, e);
				if (assignment != null) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isInAnyProset(SetupEntity e) {
		for (Proset permset : visibleProsets) {
			if (isChanged(permset, e)) 
				return true;
		}
		return false;
	}
	
	
	private boolean hasErroredAssignment(SetupEntity e) {
		for (Proset permset : visibleProsets) {
			SetupEntityAssignment assignment = getAssignment(permset, e);
			if (assignment != null && assignment.isErrored()) {
				return true;
			}
		}
		return false;
	}

	
	public boolean isPartiallyAssignedAt(int row) {
		SetupEntity e = entityAt(row);
		return isPartiallyAssigned(e);
	}
	
	private SetupEntity entityAt(int row) {
		return visibleEntities.get(row);
	}

	/**
	 * Collects "A" for each available proset with an entry and "U" for each without one; both
	 * present means mixed. Example: three available columns, two with entries and one without,
	 * gives {A, U} and true. An entity available in no visible proset gives an empty map and
	 * false.
	 */
	public boolean isPartiallyAssigned(SetupEntity e) {		
		Map<String,Boolean> states = new HashMap<String,Boolean>();
		
		for (Proset permset : visibleProsets) {
			if (isAvailableFor(permset, e)) {
				SetupEntityAssignment assignment = getAssignment(permset, e);
				if (assignment != null) {
					states.put("A", true);
				} else {
					states.put("U", true);
				}
			} 
		}
			
		if (states.size() > 1)
			return true;
		else 
			return false;
	}	
	
	public AssignType getAssignType(int col, int row) {
		// Returns null for a cell whose entity does not exist in that column's connection.
		if (!isAvailable(col, row)) return null;
		
		SetupEntity e = entityAt(row);
		Proset p = visibleProsets.get(col);
		return assignTypeOf(p, e);
	}


	private AssignType assignTypeOf(Proset p, SetupEntity e) {
		SetupEntityAssignment asn = assignments.get(assignmentKey(p, e));
		
		// An entry marked deleted displays as unassigned.
		if (asn != null && !asn.isDeleted()) 
			return AssignType.assigned;
		else 
			return AssignType.unassigned;
	}
	
	private String assignmentKey(Proset p, SetupEntity e) {
		return assignmentKey(p.getConnectionId(), p.getPermsetId(), e.getId());
	}
	
	/**
	 * Joins connection, entity and permset ids in that order. Example: connection "c1", permset
	 * "p1", entity "e1" gives "c1-e1-p1".
	 */
	private String assignmentKey(String connId, String permsetId, String entityId) {
		return new StringBuilder().append(connId).append("-").append(entityId).append("-").append(permsetId).toString();
	}

	public void setAssignType(int col, int row, AssignType assignType) {
		if (!isAvailable(col, row)) return;
		// Columns that are neither profiles nor custom are read-only; edits to them are ignored
		// without error.
		if (!isAssignable(col, row)) return;

		SetupEntity entity = entityAt(row);
		Proset proset = visibleProsets.get(col);
		applyAssignType(proset, entity, assignType);
	}

	private void applyAssignType(Proset proset, SetupEntity entity, AssignType assignType) {
		String assignmentKey = assignmentKey(proset, entity);
		SetupEntityAssignment assignment = assignments.get(assignmentKey);
		// No entry yet: a record is created only for an assigning type, with its entity id looked
		// up by full name in the proset's own connection.
		if (assignment == null) {
			if (assignType != AssignType.unassigned) {
				assignment = new SetupEntityAssignment(resolveEntityId(proset.getConnection(), entity.getFullName()), proset.getPermsetId());
				assignment.setConnection(proset.getConnection());
				assignments.put(assignmentKey, assignment);
			}
		} else {
			if (assignType == AssignType.unassigned) {
				// If assignment already in SFDC then mark for delete, otherwise just remove it
				if (assignment.getId() == null) {
					assignments.remove(assignmentKey);
				} else {
					assignment.setDeleted(true);
				}
			} else {
				// Reassigning an entry marked deleted clears the flag instead of creating a new
				// record.
				assignment.setDeleted(false);
			}
		}
		// Any edit that leaves a record in place clears its stale errors.
		if (assignment != null)
			assignment.clearErrors();
	}

	private String resolveEntityId(SalesforceConnection conn, String fullName) {
		SetupEntity entity = conn.getComparisonManager().getSetupEntity(entityType, fullName);
		// Throws when the connection's comparison manager has no entity of this type with the
		// given full name, which stops applyAssignType before it stores anything.
		if ( entity == null ) {
			throw new BusinessException(entityType.getLabel() + " entity not found for [" + fullName + "]");
		}
		
		return entity.getId();
	}

	public boolean isModified(int col, int row) {
		if (!isAvailable(col, row)) return false;

		SetupEntity e = entityAt(row);
		return isChanged(visibleProsets.get(col), e);
	}

	public boolean isChanged(Proset p, SetupEntity e) {
		String assignmentKey = assignmentKey(p, e);
		SetupEntityAssignment asn = assignments.get(assignmentKey);
		SetupEntityAssignment savedAsn = savedAssignments.get(assignmentKey);
		// Only existence and the deleted flag are compared. Example: a newly added, unsaved entry
		// has no saved counterpart and counts as changed.
		if (savedAsn == null && asn == null) return false;
		
		if (savedAsn == null || asn == null ) return true;
		
		if (savedAsn.isDeleted() != asn.isDeleted()) return true;
		
		return false;
		
	}
	
	public String validateAssignment(int col, int row) {
		// An unavailable cell yields a message naming the entity and connection; otherwise the
		// assignment's error list text, or null when there is no entry or no error.
		if (!isAvailable(col,row)) return entityType.getLabel() + " [" + entityAt(row).getFullName() + "] is not available in connection [" + visibleProsets.get(col).getConnection().getName() + "]"; 
		
		SetupEntityAssignment asn = getAssignmentAt(col, row);
		if (asn == null) return null;
		if (!asn.getErrors().isEmpty()) return asn.getErrors().toString();
		if (isModified(col,row)) {
			return null;
		}
		return null;
	}

	private SetupEntityAssignment getAssignmentAt(int col, int row) {
		SetupEntity entity = entityAt(row);
		Proset permset = visibleProsets.get(col);
		return getAssignment(permset, entity);
	}
	
	private SetupEntityAssignment getAssignment(Proset permset, SetupEntity entity) {
		String key = assignmentKey(permset, entity);
		return assignments.get(key);
	}

	public void revertAssignment(Integer col, Integer row) {
		if (!isAvailable(col,row)) return;
		SetupEntity e = visibleEntities.get(row);
		String key = assignmentKey(visibleProsets.get(col), e);
		// The live entry is removed first so a cell with no saved counterpart simply reverts to
		// empty; otherwise a fresh clone keeps later edits from altering the snapshot.
		assignments.remove(key);
		SetupEntityAssignment asn = savedAssignments.get(key);
		if (asn != null) {
			assignments.put(key, asn.deepClone());
		}
	}

	public void clearAllErrors() {
		for (SetupEntityAssignment asn : assignments.values()) {
			asn.clearErrors();
		}
	}

	public void commitAssignments() {
		// Iterates over a copied list because deleted entries are removed from assignments inside
		// the loop. Errored entries are skipped and stay pending.
		for (SetupEntityAssignment asn : Dtils.listOf(assignments.values())) {
			if (asn.isErrored()) continue;

			String key = assignmentKey(asn.getConnection().getConfigId(), asn.getProsetId(), asn.getSetupEntityId());
			if (asn.isDeleted()) {
				savedAssignments.remove(key);
				assignments.remove(key);
			} else {
				savedAssignments.put(key, asn.deepClone());
			}
		}
	}

	public List<Proset> getVisibleProsets() {
		return this.visibleProsets;
	}
	
	public List<SetupEntity> getVisibleEntities() {
		return this.visibleEntities;
	}

	public boolean hasErrorsAt(int col, int row) {
		// Negative indices report no errors instead of indexing the lists.
		if (row < 0 || col < 0 )
			return false;
		String key = assignmentKey(this.visibleProsets.get(col), entityAt(row));
		SetupEntityAssignment asn = this.assignments.get(key);
		if (asn == null || asn.getErrors().isEmpty()) return false;
		return true;
	}
	
	public boolean hasAnyErrors() {
		return assignments.values().stream().filter(a -> !a.getErrors().isEmpty()).findFirst().isPresent();
	}
	
	public List<String> getErrorsAt(int col, int row) {
		SetupEntityAssignment asn = getAssignmentAt(col, row);
		return asn == null ? new ArrayList<String>() : asn.getErrors() ;
	}

	
	public List<SetupEntityAssignment> getPendingAssignments() {
		List<SetupEntityAssignment> results = new ArrayList<SetupEntityAssignment>();
		for (String key : assignments.keySet() ) {
			SetupEntityAssignment asn = assignments.get(key);
			// Pending means marked for deletion or not yet holding an id, the latter meaning still
			// to be created.
			if (asn.isDeleted() || asn.getId() == null) {
				results.add(asn);
			}
		}
		return results;
	}



	public boolean isAssignable(int col, int row) {
		// Depends only on the column; row is not used.
		Proset p = visibleProsets.get(col);
		if ( p.isProfile() || p.isCustom() ) {
			return true;
		} else  {
			return false;
		}
	}
	
	public boolean isAvailable(int col, int row) {
		Proset p = visibleProsets.get(col);
		SetupEntity entity = entityAt(row);
		return isAvailableFor(p, entity);		
	}

	public boolean isAvailableFor(Proset p, SetupEntity e) {
		List<String> entityNames = entityNamesByConnection.get2(p.getConnectionId());
		return entityNames.contains(e.getFullName().toLowerCase());
	}

	public String getCountSummary() {
		// Example: 40 entities with 10 visible and 5 prosets all visible gives "Showing 10 of 40
		// <plural label> and 5 Profiles/Permsets".
		String entityCount = allEntities.size() ==  visibleEntities.size() ? visibleEntities.size() + " " + entityType.getPluralLabel()   :  visibleEntities.size() + " of " + allEntities.size() + " " + entityType.getPluralLabel();
		String permsetCount = allProsets.size() ==  visibleProsets.size() ? visibleProsets.size() + " Profiles/Permsets" : visibleProsets.size() + " of " + allProsets.size() + " Profiles/Permsets";
		return "Showing " + entityCount + " and " + permsetCount;
	}
	
	public String getProsetLabelAt(int i) {
		Proset proset = visibleProsets.get(i);
		return getProsetLabel(proset);
	}

	public String getProsetLabel(Proset proset) {
		String licenseLabel = "";
		
		// The label is URL-decoded, a profile labelled "Admin" is shown as "System Administrator",
		// "*" marks non-custom prosets and a non-blank license is appended. Example: custom
		// permset "Sales", license "L", connection "Prod" gives "Sales\n(Permset - L) \n Prod".
		String label = Dtils.urlDecode(proset.getLabel());
		if (proset.isProfile() && label.equals("Admin"  )) {
			label = "System Administrator";
		}
		
		if (!Dtils.isBlank(proset.getLicense())) {
			licenseLabel = proset.getLicense();
		}
		
		String profPermset = proset.isProfile() ? "Profile" : "Permset";
		String groupName = !proset.isCustom() ? "*" : "";
		licenseLabel = Dtils.isBlank(licenseLabel) ? "" : " - " + licenseLabel;
		return  (label + "\n(" + profPermset + groupName + licenseLabel + ") \n "  + proset.getConnection().getName()).trim();
	}
	
	public Proset getProset(Integer col) {
		return visibleProsets.get(col); 
	}

	public void copyAssignmentsToOthers(int col, List<Integer> rows) {
		Proset currProset = getProset(col);
		// Targets are all other visible prosets, matched by id, so the source column is excluded.
		copyAssignments(rows, currProset, visibleProsets.stream().filter(p -> !p.getId().equals(currProset.getId())).collect(Collectors.toList()));		
	}

	/**
	 * Copies the source's assigned or unassigned state row by row. As in setAssignType, target
	 * cells that are unavailable or not assignable are skipped.
	 */
	public void copyAssignments(List<Integer> rows, Proset source, List<Proset> targets) {
		for (Proset target : targets) {
			for (Integer row : rows) {
				// Applies the same checks as isAssignable and isAvailable, but on the Proset
				// directly because targets are not addressed by column index.
				if (!(target.isProfile() || target.isCustom()) || !isAvailableFor(target, entityAt(row))) continue;
				applyAssignType(target, entityAt(row), assignTypeOf(source, entityAt(row)));
			}
		}
	}

}
