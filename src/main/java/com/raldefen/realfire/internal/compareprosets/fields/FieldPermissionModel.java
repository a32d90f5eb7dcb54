/*
 * Holds the editable field-permission grid, in which rows are fields and columns are the prosets
 * kept by ProsetFilter. Two maps, both keyed by buildKey from connection, permset and field, hold
 * the loaded baseline and the working entries. The constructor fills both maps from the same
 * source, and the baseline gets deep clones. Edits change working entries through setAccess,
 * applyAccess, copyPermissions and resetPermission. isChanged, getChangedPermissions and
 * hasModifications compare only the read and edit flags against the baseline. saveChanges copies
 * unerrored working entries into the baseline. Reads also create blank working entries on demand
 * for any available cell.
 */
package com.raldefen.realfire.internal.compareprosets.fields;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.ProsetFilter;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldAccessType;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.fields.model.GlobalFieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.fields.model.SecurityField;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class FieldPermissionModel extends ProsetFilter {

	private Map<String, FieldPermission> savedPermissions = Dtils.newMapIgnoreCase();
	private Map<String, FieldPermission> editedPermissions = Dtils.newMapIgnoreCase();

	private List<SecurityField> visibleFields;
	private List<SecurityField> allFields;
	/**
	 * Number of distinct sobject names among all fields, computed once in the constructor and not
	 * changed by filtering.
	 */
	private int objectCount;

	public FieldPermissionModel(GlobalFieldSecurityInfo source) {
		super(source.getProsets());
		this.allFields = source.getFields();
		// Visible rows start as the same list as all fields; applyFilter replaces this reference.
		this.visibleFields = allFields;

		for (FieldPermission perm : source.getPermissions()) {
			String key = buildKey(perm.getConnection().getConfigId(), perm.getPermsetId(), perm.getField());
			editedPermissions.put(key, perm);
			// The clone keeps the baseline fixed while the working entry under the same key is
			// edited.
			savedPermissions.put(key, perm.deepClone());
		}

		objectCount = countObjects();
	}

	public int getObjectCount() {
		return objectCount;
	}

	/**
	 * The StringMap serves as a set, so fields Account.Name, Account.Phone and Contact.Email give
	 * a count of 2.
	 */
	private int countObjects() {
		StringMap objectsCount = new StringMap();
		for (SecurityField f : allFields)
			objectsCount.put(f.getSobjectName(), true);
		return objectsCount.size();
	}

	public List<SecurityField> getVisibleFields() {
		return visibleFields;
	}

	/**
	 * Apply the specified filter conditions. The filter is ANDed with the specified mode.
	 * 
	 * @param mode    Comparison mode
	 * @param filter  filter text
	 */
	public void applyFilter(CompareMode mode, String filter) {
		// A blank filter in mode all restores the full list without storing the filter or
		// evaluating any field.
		if (Dtils.isBlank(filter) && mode == CompareMode.all) {
			visibleFields = allFields;
			return;
		}

		// matchesFilter reads the stored name filter and mode, so both must be set before the
		// stream runs.
		setNameFilter(filter);
		this.mode = mode;
		this.visibleFields = allFields.stream().filter(f -> matchesFilter(f)).collect(Collectors.toList());
	}

	private boolean matchesFilter(SecurityField f) {
		// The name test on the UI label always applies; the mode can only narrow the result
		// further.
		boolean result = matchesName(f.getUILabel());

		if (result && mode != CompareMode.all) {
			result = false;

			switch (mode) {
			// Keeps the field only when no available proset has a blank access code.
			case anyaccess:
				if (!hasAccessCode(f, ""))
					result = true;
				break;
			// Keeps the field when at least one available proset has a blank access code.
			case noaccess:
				if (hasAccessCode(f, ""))
					result = true;
				break;
			case edit:
				if (hasAccessCode(f, "U"))
					result = true;
				break;
			case read:
				if (hasAccessCode(f, "R"))
					result = true;
				break;
			case error:
				result = anyProsetErrored(f);
				break;
			case difference:
				result = hasMixedAccess(f);
				break;
			case same:
				result = !hasMixedAccess(f);
				break;
			// Keeps the field when any visible proset's working entry differs from its baseline.
			case modified:
				result = anyProsetMatches(f);
				break;
			default:
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * A blank accessCode means searching for a blank code; otherwise the code must match exactly.
	 * Prosets where the field is unavailable yield null and are skipped.
	 */
	private boolean hasAccessCode(SecurityField f, String accessCode) {
		for (Proset p : visibleProsets) {
			FieldPermission fp = getOrCreatePermission(p, f);
			if (fp == null)
				continue;
			String code = fp.getAccessCode();
			if (Dtils.isBlank(accessCode)) {
				if (Dtils.isBlank(code))
					return true;
			} else if (code.equals(accessCode))
				return true;
		}
		return false;
	}

	private boolean anyProsetMatches(SecurityField f) {
		for (Proset p : visibleProsets)
			if (isChangedFor(p, f))
				return true;
		return false;
	}

	private boolean anyProsetErrored(SecurityField f) {
		for (Proset p : visibleProsets) {
			FieldPermission sp = getOrCreatePermission(p, f);
			if (sp != null && sp.isErrored())
				return true;
		}
		return false;
	}

	public boolean hasMixedAccess(int rowIndex) {
		return hasMixedAccess(getField(rowIndex));
	}

	/**
	 * Collects the distinct access codes of the available prosets. Codes R, R and U give two keys,
	 * so the result is true. A single proset, or none available, gives false. Calling
	 * getOrCreatePermission here can add blank working entries.
	 */
	public boolean hasMixedAccess(SecurityField f) {
		Map<String, Boolean> accessKeys = new HashMap<>();

		for (Proset p : visibleProsets) {
			FieldPermission sp = getOrCreatePermission(p, f);
			if (sp != null)
				accessKeys.put(sp.getAccessCode(), true);
		}
		return (accessKeys.size() > 1) ? true : false;
	}

	public void setAccess(int colIndex, int rowIndex, FieldAccessType accessType) {
		FieldPermission permission = null;

		if (!isAvailable(colIndex, rowIndex))
			return;

		permission = getPermission(colIndex, rowIndex);
		applyAccess(permission, accessType);
	}

	/**
	 * The edit flag is set only when the connection's field loader says the field is writable. For
	 * a read-only field, a request for edit sets read and leaves the edit flag as it was. Errors
	 * are cleared after every change so the cell no longer shows as errored.
	 */
	public void applyAccess(FieldPermission permission, FieldAccessType accessType) {
		boolean readOnly = permission.getConnection().getComparisonManager().getFieldLoader()
				.isFieldReadonly(permission.getField());
		
		switch (accessType) {
		case none:
			permission.setEdit(false);
			permission.setRead(false);
			break;
		case read:
			permission.setEdit(false);
			permission.setRead(true);
			break;
		case edit:
			if (!readOnly)
				permission.setEdit(true);
			permission.setRead(true);
			break;
		}
		permission.clearErrors();
	}

	public boolean isChanged(int colIndex, int rowIndex) {
		if (!isAvailable(colIndex, rowIndex))
			return false;
		FieldPermission permission = getPermission(colIndex, rowIndex);
		return differs(getSavedPermission(colIndex, rowIndex), permission);
	}

	public boolean isChangedFor(Proset proset, SecurityField f) {
		if (!isFieldAvailable(proset, f))
			return false;
		FieldPermission permission = getOrCreatePermission(proset, f);
		return differs(getSavedPermission(proset, f), permission);
	}

	/**
	 * With no baseline the entry is new and counts as changed only if it grants some access.
	 * Otherwise only the read and edit flags are compared, so the id and errors are ignored.
	 */
	private boolean differs(FieldPermission saved, FieldPermission current) {
		if (saved == null)
			return !current.isNoAccess();

		if (saved.isRead() != current.isRead())
			return true;
		if (saved.isEdit() != current.isEdit())
			return true;

		return false;
	}

	/**
	 * Checked in order: unavailable cell, missing permission, recorded errors, a pending change
	 * showing initial and current access, and plain access.
	 */
	public String getCellMessage(int colIndex, int rowIndex) {
		if (!isAvailable(colIndex, rowIndex))
			return "Field is not available in connection [" + getProset(colIndex).getConnection().getName() + "]";

		FieldPermission permission = null;
		permission = getPermission(colIndex, rowIndex);

		if (permission == null)
			return "";

		if (!permission.getErrors().isEmpty())
			return permission.getErrors().toString();
		else if (isChanged(colIndex, rowIndex))
			return "Initial: "
					+ describeAccess(savedPermissions.get(buildKey(permission.getConnection().getConfigId(),
							permission.getPermsetId(), permission.getField())))
					+ "\nCurrent: " + describeAccess(permission);
		else
			return describeAccess(permission);
	}

	private String describeAccess(FieldPermission permission) {
		if (permission == null)
			return null;
		// Joins the non-blank words: read plus edit gives "Read, Edit", read alone gives "Read",
		// and neither gives an empty string.
		return Dtils.listOf(permission.isRead() ? "Read" : "", permission.isEdit() ? "Edit" : "").stream()
				.filter(s -> Dtils.isNotBlank(s)).collect(Collectors.joining(", "));
	}

	public void clearErrors() {
		for (FieldPermission perm : editedPermissions.values())
			perm.clearErrors();
	}

	/**
	 * Errored entries are not copied into the baseline, so they still differ and stay in
	 * getChangedPermissions.
	 */
	public void saveChanges() {
		for (String key : Dtils.listOf(editedPermissions.keySet())) {

			FieldPermission edited = editedPermissions.get(key);
			if (edited.isErrored())
				continue;

			savedPermissions.remove(key);
			savedPermissions.put(key, edited.deepClone());
		}
	}

	public String getSummary() {
		// With 40 of 120 fields visible this reads "Showing 40 of 120 Fields from 5 Objects and
		// ..."; with all 120 visible, only "120" is shown.
		String fieldCountPart = allFields.size() == visibleFields.size() ? "" + visibleFields.size()
				: "" + visibleFields.size() + " of " + allFields.size();
		String info = fieldCountPart + " Fields from " + objectCount + " Objects";
		return "Showing " + info + " and " + countLabel();
	}

	public SecurityField getField(int index) {
		return visibleFields.get(index);
	}

	public FieldPermission getPermission(int colIndex, int rowIndex) {
		return getOrCreatePermission(getProset(colIndex), getField(rowIndex));
	}

	/**
	 * Returns null when the field is unavailable in the proset's connection. Otherwise a missing
	 * working entry is created with the connection, field and permset but no id. It is stored so
	 * that later edits persist and compare against the baseline.
	 */
	public FieldPermission getOrCreatePermission(Proset proset, SecurityField f) {
		if (!isFieldAvailable(proset, f))
			return null;

		String key = permissionKey(proset, f);
		FieldPermission perm = editedPermissions.get(key);
		if (perm == null) {
			perm = new FieldPermission();
			perm.setConnection(proset.getConnection());
			perm.setField(f.getFullName());
			perm.setPermsetId(proset.getPermsetId());
			editedPermissions.put(key, perm);
		}
		return perm;
	}

	public FieldPermission getSavedPermission(int colIndex, int rowIndex) {
		return getSavedPermission(getProset(colIndex), getField(rowIndex));
	}

	public FieldPermission getSavedPermission(Proset proset, SecurityField f) {
		String key = permissionKey(proset, f);
		return savedPermissions.get(key);
	}

	public boolean isAvailable(int colIndex, int rowIndex) {
		return isFieldAvailable(getProset(colIndex), getField(rowIndex));
	}

	/**
	 * Asks the proset's own connection field loader, which loads and caches that connection's
	 * field list on first use.
	 */
	public boolean isFieldAvailable(Proset proset, SecurityField f) {
		return proset.getConnection().getComparisonManager().getFieldLoader().hasField(f.getFullName());
	}

	private String permissionKey(Proset proset, SecurityField f) {
		return buildKey(proset.getConnectionId(), proset.getPermsetId(), f.getFullName());
	}

	/**
	 * Produces keys such as "conn-perm-Account.Name"; both maps depend on this format staying
	 * consistent.
	 */
	private String buildKey(String connectionId, String permsetId, String field) {
		return connectionId + "-" + permsetId + "-" + field;
	}

	/**
	 * Needs no availability check, because getPermission returns null for unavailable cells, which
	 * reports false.
	 */
	public boolean isErrored(int colIndex, int rowIndex) {
		FieldPermission fp = getPermission(colIndex, rowIndex);
		if (fp == null)
			return false;
		return fp.isErrored();
	}

	public boolean hasModifications() {
		for (String key : editedPermissions.keySet()) {
			if (differs(savedPermissions.get(key), editedPermissions.get(key)))
				return true;
		}
		return false;
	}

	/**
	 * Without a baseline the working entry is dropped, and the next read recreates a blank one.
	 * With a baseline it is replaced by a clone, so later edits leave the baseline intact.
	 */
	public void resetPermission(Integer colIndex, Integer rowIndex) {
		if (!isAvailable(colIndex, rowIndex))
			return;
		FieldPermission original = getSavedPermission(colIndex, rowIndex);
		String key = permissionKey(getProset(colIndex), getField(rowIndex));

		if (original == null)
			editedPermissions.remove(key);
		else
			editedPermissions.put(key, original.deepClone());
	}

	/**
	 * Returns the working entries themselves rather than copies, so later updates to them show up
	 * in the grid.
	 */
	public List<FieldPermission> getChangedPermissions() {
		return editedPermissions.keySet().stream()
				.filter(k -> differs(savedPermissions.get(k), editedPermissions.get(k)))
				.map(k -> editedPermissions.get(k)).collect(Collectors.toList());
	}

	public boolean hasErrors() {
		return editedPermissions.values().stream().filter(p -> !p.getErrors().isEmpty()).findFirst().isPresent();
	}

	public List<String> getErrors(int colIndex, int rowIndex) {
		FieldPermission fp = getPermission(colIndex, rowIndex);
		if (fp == null)
			return new ArrayList<>();
		return fp.getErrors();
	}

	/**
	 * Copies the source column's selected rows to every other visible proset, matching prosets by
	 * id.
	 */
	public void copyPermissions(int colIndex, List<Integer> rowIndices) {
		Proset source = getProset(colIndex);
		List<Proset> targets = visibleProsets.stream().filter(p -> !p.getId().equals(source.getId()))
				.collect(Collectors.toList());
		copyPermissionsTo(rowIndices, source, targets);
	}

	/**
	 * Pairs where either side is unavailable are skipped. Copies go through applyAccess, so
	 * read-only limits and error clearing apply to each target.
	 */
	public void copyPermissionsTo(List<Integer> rowIndices, Proset source, List<Proset> targets) {
		for (Proset target : targets) {
			for (Integer rowIndex : rowIndices) {
				FieldPermission sourcePerm = getOrCreatePermission(source, getField(rowIndex));
				FieldPermission targetPerm = getOrCreatePermission(target, getField(rowIndex));
				if (sourcePerm == null || targetPerm == null)
					continue;
				copyAccess(sourcePerm, targetPerm);
			}
		}
	}

	/**
	 * Edit takes precedence: a source with edit set copies as edit even if read is false.
	 */
	private void copyAccess(FieldPermission source, FieldPermission target) {
		if (source.isRead() || source.isEdit()) {
			if (source.isEdit())
				applyAccess(target, FieldAccessType.edit);
			else
				applyAccess(target, FieldAccessType.read);
		} else
			applyAccess(target, FieldAccessType.none);
	}
}
