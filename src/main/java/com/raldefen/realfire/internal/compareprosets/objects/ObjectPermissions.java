package com.raldefen.realfire.internal.compareprosets.objects;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.ProsetFilter;
import com.raldefen.realfire.internal.compareprosets.objects.model.GlobalObjectSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Model behind the proset comparison grid: one permission per proset column and object row, plus a
 * deep-cloned baseline used to detect edits and a filtered row list.
 */
public class ObjectPermissions extends ProsetFilter {
	
    // Current object permissions, keyed on connection, permsetId and object name
    private Map<String, ObjectPermission> permissions = Dtils.newMapIgnoreCase();
    
    // Copy of the permissions as they were when the Compare was created. Used to detect changes
    private Map<String, ObjectPermission> initialPermissions = Dtils.newMapIgnoreCase();
    
    // All of the SObjects to be shown, if no filter
	private List<SecuritySobject> allObjects;

	// The SObjects currently visible due to filtering
    private List<SecuritySobject> visibleObjects;

    private GlobalObjectSecurityInfo securityInfo;
    
    
	public ObjectPermissions(GlobalObjectSecurityInfo securityInfo) {
		// Save the list of Prosets in ProsetFilter
		super(securityInfo.getProsets());

		this.securityInfo = securityInfo;

		// Save the SObjects ... for easy access while filtering
		this.allObjects = securityInfo.getObjects();
		
   		// At the beginning, with no filter, the visible set is the full sobject set
   		this.visibleObjects = allObjects;

   		// Copy over each permission into the lookup map, for easy access.
   		// In addition, make a deep clone to compare later in determining
   		// what was changed
   		for (ObjectPermission objectInfo : securityInfo.getPermissions()) {
   			// Same key shape as permissionKey, so lookups by proset and object find these loaded
   			// entries.
   			String objectKey = buildKey(objectInfo.getConnection().getConfigId(), objectInfo.getPermsetId(), objectInfo.getObject());
   			permissions.put(objectKey, objectInfo);
   			
   			// Make the deep clone
   			ObjectPermission initialObjectInfo = objectInfo.deepClone();
   			// The baseline must be a separate clone, otherwise edits to the live permission would
   			// also change the baseline and nothing would ever show as changed.
   			initialPermissions.put(objectKey, initialObjectInfo);
   		}
	}
	
	public void setFilter(CompareMode compareMode, String filterText) {
		
		if (Dtils.isBlank(filterText) && compareMode == CompareMode.all) {
			// RESET filter ... include ALL objects
			this.visibleObjects = allObjects;
		} else {
			// Lowercased once so matchesFilter can compare it against lowercased labels; a null
			// filter becomes empty, which matches every name.
			this.filterText = Dtils.emptyIfNull(filterText).toLowerCase();
			this.mode = compareMode;

			// RESET FILTER
			this.visibleObjects = allObjects.stream().filter(sobject -> {return matchesFilter(sobject);})
					.collect(Collectors.toList());
		}
	}

	// Check if sobject matches either the name or the custom property filter
	private boolean matchesFilter(SecuritySobject sobject) {

		// NAME
		boolean matches = Dtils.isBlank(this.filterText)? true : sobject.getUILabel().toLowerCase().contains(this.filterText);

		// ALL OTHER FILTERS ... can be additive . 
		if (matches && this.mode != CompareMode.all) {
			// Only one mode applies, and it can only narrow the name match, never widen it.
			switch(this.mode) {
			case modified:
				matches &= anyProsetChanged(sobject);
				break;
				
			case difference:
				matches &= hasConflict(sobject);
				break;

			case same:
				matches &= !hasConflict(sobject);
				break;
				
			case error:
				matches &= anyProsetErrored(sobject);
				break;
			
			// Access
			case anyaccess:
				// True when no available proset has a blank access code. This includes an object
				// that no proset's connection has.
				matches &= !hasAccessCode(sobject, "");
				break;
				
			case noaccess:
				matches &= hasAccessCode(sobject, "");
				break;
				
			// CRUD
			case create:
				// The single letters are matched with contains against the permission's access
				// code.
				matches &= hasAccessCode(sobject, "C");
				break;
				
			case edit:
				matches &= hasAccessCode(sobject, "U");
				break;
				
			case delete:
				matches &= hasAccessCode(sobject, "D");
				break;
				
			case viewall:
				matches &= hasAccessCode(sobject, "V");
				break;
				
			case modifyall:
				matches &= hasAccessCode(sobject, "M");
				break;

			default:
				break;
				
			}
		}

		return matches;
	}
	
	/**
	 * True if any proset where the object is available matches. A blank accessCode means "has no
	 * access".
	 */
	private boolean hasAccessCode(SecuritySobject sobject, String accessCode) {
		for (Proset proset : this.visibleProsets) {
			// Side effect: filtering stores an empty permission for every available cell that had
			// none.
			ObjectPermission permission = getOrCreatePermission(proset, sobject);
			
			// No permission when the object is not available in that proset's connection
			if (permission == null) {
				continue;
			}
			
			String objectAccessCode = permission.getAccessCode();
			
			if (Dtils.isBlank(accessCode)) {
				// We are checking for NO access , in which case access code will be blank
				if (Dtils.isBlank(objectAccessCode)) {
					return true;
				}
			} else {
				// We are checking for a specific access, like C,U,D,V,M
				if (objectAccessCode.contains(accessCode)) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean anyProsetChanged(SecuritySobject sobject) {
		for (Proset proset : this.visibleProsets) {
			if (isChangedFor(proset, sobject)) {
				return true;
			}
		}
		return false;
	}

	private boolean anyProsetErrored(SecuritySobject sobject) {
		for (Proset proset : this.visibleProsets) {
			ObjectPermission permission = getOrCreatePermission(proset, sobject);
			if (permission != null && permission.isErrored()) {
				return true;
			}
		}
		return false;
	}

	public boolean hasConflictAt(int rowIndex) {
		return hasConflict(getObjectAt(rowIndex));
	}

	/** 
	 * Check if there is a difference in permission across the different Prosets for the given 
	 * SObject.  For the difference, we check the ACTUAL active permissions in the Profile / PermSet.
	 * 
	 * @param sobject
	 * @return true if the Prosets have different access codes
	 */
	public boolean hasConflict(SecuritySobject sobject) {
		// Used as a set of distinct access codes; unavailable prosets are skipped. For example,
		// codes "CU" and "C" give size 2, a conflict, while a single available proset never
		// conflicts.
		Map<String, Boolean> accessCodes = new HashMap<> ();
		for (Proset proset : this.visibleProsets) {
			ObjectPermission permission = getOrCreatePermission(proset, sobject);
			
			// If no object is there due to object being unavailable in that Profile
			if (permission != null) {
				accessCodes.put(permission.getAccessCode(),  true);
			}
		}

		// If different access codes, difference
		if (accessCodes.size() > 1) {
			return true;
		}
		return false;
	}
	
	// Get the current permission for the given proset column and object row
	public com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission getPermission(int fileNum, int row) {
		// fileNum selects the proset column. The row indexes the filtered list, so the same row
		// can mean another object after setFilter.
		return getOrCreatePermission(getProset(Integer.valueOf(fileNum)),
				getObjectAt(row)) ;
	}
	
	
	/**
	 * Returns null when the proset's connection lacks the object. Otherwise, a missing entry is
	 * created blank and stored, with no baseline entry.
	 */
	public ObjectPermission getOrCreatePermission(Proset proset, SecuritySobject sobject) {
		
		if (!isAvailableIn(proset, sobject)) {
			return null;
		}
		
		String permissionKey = permissionKey(proset, sobject);
		ObjectPermission permission = permissions.get(permissionKey);
		
		// If no record exists, then create a new one
		if (permission == null) {
			permission = new ObjectPermission();
			permission.setConnection(proset.getConnection());
			permission.setObject(sobject.getName());
			permission.setPermsetId(proset.getPermsetId());
			permissions.put(permissionKey, permission);
		}
		
		return permission;
	}

	public ObjectPermission getInitialPermissionAt(int fileNum, int row) {
		return getInitialPermission(getProset(Integer.valueOf(fileNum)), getObjectAt(row));
	}

	/**
	 * The row is relative to visibleObjects, not allObjects.
	 */
	private SecuritySobject getObjectAt(int row) {
		return visibleObjects.get(row);
	}

	public ObjectPermission getInitialPermission(Proset proset, SecuritySobject sobject) {
		return initialPermissions.get(permissionKey(proset, sobject));
	}

	private String permissionKey(Proset proset, SecuritySobject sobject) {
		return buildKey(proset.getConnectionId(), proset.getPermsetId(), sobject.getName());
	}

	/**
	 * For example, ("c1", "p2", "Account") gives "c1-p2-account". A null connection id becomes
	 * "null"; the object name must be non-null.
	 */
	private String buildKey(String connectionId, String permsetId, String objectName) {
		return new StringBuilder(String.valueOf(connectionId)).append("-").append(permsetId).append("-")
				.append(objectName.toLowerCase()).toString();
	}

	public void setAccessAt(int fileNum, int row, ObjectAccessType type, boolean enabled) {
		// The availability check means getPermission cannot return null here.
		if (!isAvailableAt(fileNum, row)) {
			return;
		}
		setAccess(getPermission(fileNum, row), type, enabled);
	}

	// Read is implied by the other rights; removing a right also removes the rights that depend on it
	public void setAccess(ObjectPermission permission, ObjectAccessType type, boolean enabled) {
		switch (type) {
		case read:
			permission.setRead(enabled);
			if (!enabled) {
				permission.setCreate(false);
				permission.setEdit(false);
				permission.setDelete(false);
				permission.setViewAll(false);
				permission.setModifyAll(false);
			}
			break;

		case create:
			permission.setCreate(enabled);
			if (enabled) {
				permission.setRead(true);
			}
			break;

		case update:
			permission.setEdit(enabled);
			if (enabled) {
				permission.setRead(true);
			}
			if (!enabled) {
				permission.setDelete(false);
				permission.setModifyAll(false);
			}
			break;

		case delete:
			permission.setDelete(enabled);
			if (enabled) {
				permission.setRead(true);
				permission.setEdit(true);
			}
			if (!enabled) {
				permission.setModifyAll(false);
			}
			break;

		case viewall:
			permission.setViewAll(enabled);
			if (enabled) {
				permission.setRead(true);
			}
			if (!enabled) {
				permission.setModifyAll(false);
			}
			break;

		case modifyall:
			permission.setModifyAll(enabled);
			if (enabled) {
				permission.setRead(true);
				permission.setEdit(true);
				permission.setDelete(true);
				permission.setViewAll(true);
			}
			break;

		default:
			break;
		}
		// Any edit clears the cell's errors, so it no longer shows as errored.
		permission.clearErrors();
	}

	public boolean isChangedAt(int fileNum, int row) {
		if (!isAvailableAt(fileNum, row)) {
			return false;
		}
		ObjectPermission permission = getPermission(fileNum, row);
		return isDifferent(getInitialPermissionAt(fileNum, row), permission);
	}

	public boolean isChangedFor(Proset proset, SecuritySobject sobject) {
		if (!isAvailableIn(proset, sobject)) {
			return false;
		}
		ObjectPermission permission = getOrCreatePermission(proset, sobject);
		return isDifferent(getInitialPermission(proset, sobject), permission);
	}

	// Without an initial permission, any access counts as a change
	private boolean isDifferent(ObjectPermission initial, ObjectPermission current) {
		// Entries created on demand have no baseline; they count as changed only once they grant
		// some access.
		if (initial == null) {
			return !current.isNoAccess();
		}
		if (initial.isCreate() != current.isCreate()) {
			return true;
		}
		if (initial.isRead() != current.isRead()) {
			return true;
		}
		if (initial.isEdit() != current.isEdit()) {
			return true;
		}
		if (initial.isDelete() != current.isDelete()) {
			return true;
		}
		if (initial.isViewAll() != current.isViewAll()) {
			return true;
		}
		if (initial.isModifyAll() != current.isModifyAll()) {
			return true;
		}
		return false;
	}

	public String getDescriptionAt(int fileNum, int row) {
		if (!isAvailableAt(fileNum, row)) {
			return new StringBuilder("Object is not available in connection [")
					.append(getProset(Integer.valueOf(fileNum)).getConnection().getName()).append("]").toString();
		}
		ObjectPermission permission = getPermission(fileNum, row);
		if (permission == null) {
			return "";
		}
		if (!permission.getErrors().isEmpty()) {
			return permission.getErrors().toString();
		}
		if (isChangedAt(fileNum, row)) {
			// A cell created on demand has no baseline, so the initial part comes from
			// describeAccess(null).
			return new StringBuilder("Initial: ")
					.append(describeAccess(initialPermissions.get(buildKey(permission.getConnection().getConfigId(),
							permission.getPermsetId(), permission.getObject()))))
					.append("\nCurrent: ").append(describeAccess(permission)).toString();
		}
		return describeAccess(permission);
	}

	/**
	 * For example, create and read give "Create, Read"; no rights give an empty string.
	 */
	private String describeAccess(ObjectPermission permission) {
		if (permission == null) {
			return null;
		}
		return (String) Dtils.listOf(new String[]{permission.isCreate() ? "Create" : "",
				permission.isRead() ? "Read" : "", permission.isEdit() ? "Edit" : "",
				permission.isDelete() ? "Delete" : "", permission.isViewAll() ? "View All" : "",
				permission.isModifyAll() ? "Modify All" : ""}).stream().filter(s -> Dtils.isNotBlank(s))
				.collect(Collectors.joining(", "));
	}

	// Restore the initial permission of the given cell
	public void revert(Integer fileNum, Integer row) {
		if (!isAvailableAt(fileNum.intValue(), row.intValue())) {
			return;
		}
		ObjectPermission permission = getInitialPermissionAt(fileNum.intValue(), row.intValue());
		String key = permissionKey(getProset(fileNum), visibleObjects.get(row.intValue()));
		if (permission == null) {
			// A cell created on demand has no baseline to restore, so the entry is dropped and
			// later recreated blank.
			permissions.remove(key);
		} else {
			// A clone, so later edits don't alter the baseline again.
			permissions.put(key, permission.deepClone());
		}
	}

	public boolean hasChanges() {
		for (String key : permissions.keySet()) {
			if (isDifferent(initialPermissions.get(key), permissions.get(key))) {
				return true;
			}
		}
		return false;
	}

	public void clearErrors() {
		for (ObjectPermission permission : permissions.values()) {
			permission.clearErrors();
		}
	}

	// Take the current permissions without errors as the new initial state
	public void commitChanges() {
		for (String key : (List<String>) (List) Dtils.listOf(permissions.keySet())) {
			ObjectPermission permission = permissions.get(key);
			// Errored entries keep their old baseline and so still count as changed after a
			// commit.
			if (!permission.isErrored()) {
				initialPermissions.remove(key);
				initialPermissions.put(key, permission.deepClone());
			}
		}
	}

	public List<SecuritySobject> getVisibleObjects() {
		return visibleObjects;
	}

	public String getObjectLabel(int fileNum, int row) {
		return getObjectAt(row).getUILabel();
	}

	public boolean isErroredAt(int fileNum, int row) {
		ObjectPermission permission = getPermission(fileNum, row);
		if (permission == null) {
			return false;
		}
		return permission.isErrored();
	}

	public boolean hasErrors() {
		// Uses a non-empty error list, whereas isErroredAt uses isErrored().
		return permissions.values().stream().filter(permission -> !permission.getErrors().isEmpty()).findFirst()
				.isPresent();
	}

	public List<String> getErrorsAt(int fileNum, int row) {
		ObjectPermission permission = getPermission(fileNum, row);
		if (permission == null) {
			return new ArrayList<>();
		}
		return permission.getErrors();
	}

	public List<ObjectPermission> getChangedPermissions() {
		return permissions.keySet().stream().filter(key -> isDifferent(initialPermissions.get(key), permissions.get(key)))
				.map(key -> (ObjectPermission) permissions.get(key)).collect(Collectors.toList());
	}

	public boolean isAvailableAt(int fileNum, int row) {
		return isAvailableIn(getProset(Integer.valueOf(fileNum)), getObjectAt(row));
	}

	public boolean isAvailableIn(Proset proset, SecuritySobject sobject) {
		// Availability depends only on the object's name being in the connection's object catalog.
		return proset.getConnection().isObjectKnown(sobject.getName());
	}

	public String getStatusText() {
		// For example, "Showing 12 of 40 Objects and " followed by the proset count text.
		String objectCount = allObjects.size() == visibleObjects.size()
				? new StringBuilder(String.valueOf(visibleObjects.size())).append(" Objects").toString()
				: new StringBuilder(String.valueOf(visibleObjects.size())).append(" of ").append(allObjects.size())
						.append(" Objects").toString();
		return new StringBuilder("Showing ").append(objectCount).append(" and ").append(countLabel()).toString();
	}

	public SecuritySobject getVisibleObject(Integer row) {
		return visibleObjects.get(row);
	}

	// Copy the permissions of the given proset to all other prosets for the given rows
	public void copyToOtherProsets(int fileNum, List<Integer> rows) {
		Proset source = getProset(Integer.valueOf(fileNum));
		// Other prosets are matched by id.
		copyPermissions(rows, source,
				this.visibleProsets.stream().filter(other -> !other.getId().equals(source.getId())).collect(Collectors.toList()));
	}

	public void copyPermissions(List<Integer> rows, Proset source, List<Proset> targets) {
		for (Proset target : targets) {
			for (Integer row : rows) {
				ObjectPermission sourcePermission = getOrCreatePermission(source, getVisibleObject(row));
				ObjectPermission targetPermission = getOrCreatePermission(target, getVisibleObject(row));
				if (sourcePermission != null && targetPermission != null) {
					copyAccess(sourcePermission, targetPermission);
				}
			}
		}
	}

	/**
	 * Order matters because each setAccess also changes dependent rights. Read comes after create,
	 * so a source without read leaves the target without create. Modify all comes last, so
	 * enabling it re-sets edit, delete and view all.
	 */
	private void copyAccess(ObjectPermission source, ObjectPermission target) {
		setAccess(target, ObjectAccessType.create, source.isCreate());
		setAccess(target, ObjectAccessType.read, source.isRead());
		setAccess(target, ObjectAccessType.update, source.isEdit());
		setAccess(target, ObjectAccessType.delete, source.isDelete());
		setAccess(target, ObjectAccessType.viewall, source.isViewAll());
		setAccess(target, ObjectAccessType.modifyall, source.isModifyAll());
	}

}
