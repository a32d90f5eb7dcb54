/*
 * Keeps the state of a permission comparison: fields as rows, profiles/permsets (prosets) as
 * columns, and one PermissionsAssignment per connection-proset-field key. The constructor sorts
 * fields by UI label and prosets by name, indexes the assignments and saves each assignment's
 * enabled flag as its initial value, which is the baseline for change detection. Filters replace
 * customProsets and customFields, the visible lists that every index-based method reads, so an
 * index is only valid for the latest filter. Missing assignments are created on demand as disabled
 * entries and stored. commitInitialValues makes the current values the new baseline.
 */
package com.raldefen.realfire.internal.compareprosets.permissions;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.massassigner.permsets.model.AssignType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("restriction")
public class PermissionsMatrix {
	
	private Map<String, PermissionsAssignment> assignmentsByKey = Dtils.newMapIgnoreCase();
	private List<Proset> prosets;
	private List<Proset> customProsets;
	private List<SobjectField> fields;
	private List<SobjectField> customFields;
	private GlobalPermissionsAccessInfo info;
	private CompareMode fieldFilterMode;
	private String fieldFilterText;

	public PermissionsMatrix(GlobalPermissionsAccessInfo info) {
		this.info = info; 
		this.fields = Dtils.listOf(info.getPermissionFieldsMap().values());
		Collections.sort(fields, TypeUtils.compare(field -> field.getUILabel()));
		// Both visible lists start as the same objects as the full sorted lists.
		this.customFields = this.fields;
		
		this.prosets = info.getProsets().stream().sorted(TypeUtils.compare(Proset::getName)).collect(Collectors.toList());
		this.customProsets = this.prosets;
		
		for (PermissionsAssignment a:info.getAssignments())
		{
			// This key uses the connection's config id, while later lookups use
			// proset.getConnectionId(); the two must give the same string, or a stored assignment
			// is not found and a new one is created.
			String key = buildKey(a.getConnection().getConfigId(), a.getProsetId(), a.getField());
			assignmentsByKey.put(key, a);
			a.setInitialValue(a.isEnabled());
		}
	}

	/**
	 * Null text shows every proset. Label and text are lowercased before matching.
	 */
	public void filterProsets(String text) {
		// Blank text, not only null, also keeps every proset, because matchesProset skips the
		// check when the text is blank. For example "adm" keeps a proset whose UI label is "Sales
		// Admin".
		String nnText = Dtils.firstNotNull(new String[]{text, ""}).toLowerCase();
		customProsets = prosets.stream().filter(proset -> matchesProset(proset, nnText)).collect(Collectors.toList());
	}
	
	private boolean matchesProset(Proset proset, String text) {
		if (Dtils.isNotBlank(text) && !proset.getUILabel().toLowerCase().contains(text))
			return false;
		return true;
	}

	public void setFieldFilter(CompareMode filterMode, String text) {
		
		// This early return leaves fieldFilterMode and fieldFilterText at their old values; that
		// does no harm, because only the stream below reads them.
		if (Dtils.isBlank(text) && filterMode == CompareMode.all) {
			customFields = fields;
			return;
		}
		
		this.fieldFilterMode = filterMode;
		this.fieldFilterText = Dtils.emptyIfNull(text).toLowerCase();
		
		// The mode checks read customProsets, so this result depends on the current proset filter;
		// a later call to filterProsets does not recompute customFields.
		customFields = fields.stream().filter(field -> matchesFieldFilter(field)).collect(Collectors.toList());
	}
	
	private boolean matchesFieldFilter(SobjectField field) {
		
		boolean x = Dtils.isBlank(fieldFilterText) ? true : field.getUILabel().toLowerCase().contains(fieldFilterText);
		if (!x)
			return false;
		if (fieldFilterMode == CompareMode.all)
			return true;
		
		// modified keeps fields changed in any visible proset; difference and same compare
		// assigned against unassigned across the applicable visible prosets; any other mode keeps
		// the field.
		switch (fieldFilterMode) {
		case assigned:
			return isAssignedInFirstApplicable(field);
		case modified:
			return appliesToAnyProset(field);
		case difference:
			return isFieldMixed(field);
		case error:
			return hasErroredAssignment(field);
		case same:
			return !isFieldMixed(field);
		case unassigned:
			return !isAssignedInFirstApplicable(field);
		default:
			break;
		}
		
		return true;
	}

	// Decided by the first visible proset the field applies to
	private boolean isAssignedInFirstApplicable(SobjectField field) {

		// Looking up an assignment here may add a disabled entry to the map. A field with no
		// applicable visible proset returns false, so the unassigned filter keeps it.
		for (Proset p: customProsets)
			if (isFieldApplicable(p, field))
				return getOrCreateAssignment(p, field).isEnabled();
		return false;
	}

	private boolean appliesToAnyProset(SobjectField field) {
		for (Proset p: customProsets)
			if (isChanged(p, field))
				return true;
		return false;
	}

	private boolean hasErroredAssignment(SobjectField field) {
		// Checks every visible proset, applicable or not, and may create an entry for each pair.
		for (Proset p: customProsets)
		{
			PermissionsAssignment a = getOrCreateAssignment(p, field);
			if (a != null && a.isErrored())
				return true;
		}
		return false;
	}

	public boolean isFieldMixedAt(int index) {
		return isFieldMixed(getField(index));
	}
		
	public SobjectField getField(int index) {
		return customFields.get(index); 
	}

	public boolean isFieldMixed(SobjectField field) {
		
		// The map only records whether an assigned and an unassigned state were both seen. For
		// example, prosets that are enabled, enabled and disabled give keys A and U, so the size
		// is 2 and the field is mixed; with no applicable proset the size is 0, which is not
		// mixed.
		Map<String,Boolean> map = new HashMap<>();
		for (Proset proset: customProsets)
		{
			if (isFieldApplicable(proset, field))
			{
				if (getOrCreateAssignment(proset, field).isEnabled())
					map.put("A", true);
				else
					map.put("U", true);
			}
		}
		
		if (map.size() > 1)
			return true;
		
		return false;
	}

	public AssignType getAssignType(int colIndex, int rowIndex) {
		SobjectField field = getField(rowIndex);
		return toAssignType(customProsets.get(colIndex), field);
	}

	private AssignType toAssignType(Proset proset, SobjectField field) {

		return getOrCreateAssignment(proset, field).isEnabled() ? AssignType.assigned : AssignType.unassigned;
	}

	/**
	 * A created entry is stored, so later edits and change checks reach the same object.
	 */
	private PermissionsAssignment getOrCreateAssignment(Proset p, SobjectField field) {

		String key = assignmentKey(p, field);
		
		PermissionsAssignment a = assignmentsByKey.get(key);
		
		if (a != null) //Assignment exist
			return a;
		
		a = new PermissionsAssignment(p.getType(), p.getId(), field.getName(), false);
		assignmentsByKey.put(key, a);
		return a;
	}

	private String assignmentKey(Proset proset, SobjectField field) {
		return buildKey(proset.getConnectionId(), proset.getId(), field.getName());
	}
	
	private String buildKey(String connectionId, String prosetId, String fieldName) {
		// String.valueOf turns a null connection id into "null" instead of throwing. The key has
		// the form connection-proset-field, such as "c1-p7-Account.Name".
		return new StringBuilder(String.valueOf(connectionId)).append("-").append(prosetId).append("-").append(fieldName).toString();
	}

	public void setAssignType(int colIndex, int rowIndex, AssignType newValue2) {

		if (!isApplicableAt(colIndex, rowIndex))
			return;
		
		Proset proset = customProsets.get(colIndex);
		SobjectField field = getField(rowIndex);
		
		applyAssignment(proset, field, newValue2);
	}

	/**
	 * A non-custom proset is skipped without notice, so neither direct edits nor bulk copies
	 * change it. A custom one gets the new enabled flag and its errors are cleared.
	 */
	private void applyAssignment(Proset proset, SobjectField field, AssignType assignType) {
		
		if (!proset.isCustom())
			return;
		
		PermissionsAssignment a = getOrCreateAssignment(proset, field);
		a.setEnabled(assignType == AssignType.assigned ? true : false);
		
		if (a != null)
			a.clearErrors();
	}

	public boolean isChangedAt(int colIndex, int rowIndex) {

		Proset proset = customProsets.get(colIndex);
		SobjectField field = getField(rowIndex);
		
		return isChanged(proset, field);
	}

	public boolean isChanged(Proset proset, SobjectField field) {

		String key = assignmentKey(proset, field);
		return isChangedKey(key);
	}
	
	private boolean isChangedKey(String key) {
		PermissionsAssignment a = assignmentsByKey.get(key);
		// XOR is true only when enabled differs from the baseline; a key that was never stored
		// counts as unchanged.
		return a == null ? false : a.isEnabled() ^ a.isInitialValue();
	}

	/**
	 * For a non-applicable cell, returns a sentence naming the field, the proset type and label,
	 * and the connection. Otherwise returns the entry's errors in List.toString form, such as
	 * "[e1, e2]", or null when there are none.
	 */
	public String getErrorMessage(int colIndex, int rowIndex) {
		
		if (!isApplicableAt(colIndex, rowIndex))
		{
			Proset proset = getProset(colIndex);
			return getField(rowIndex).getUILabel() + " is not applicable for " + proset.getType().getLabel() + " "
					+ proset.getLabel() + " in connection " + proset.getConnection().getName();
		}

		PermissionsAssignment a = findAssignment(colIndex, rowIndex);

		if (a == null)
			return null;

		List<String> errors = a.getErrors();
		if (!errors.isEmpty())
			return errors.toString();

		isChangedAt(colIndex, rowIndex);
		return null;
	}

	private PermissionsAssignment findAssignment(int colIndex, int rowIndex) {
		SobjectField field = getField(rowIndex);
		Proset proset = customProsets.get(colIndex);
		return getOrCreateAssignment(proset, field);
	}

	/**
	 * Sets the value back to the baseline and drops the errors; non-applicable pairs are ignored.
	 */
	public void revertAssignment(Integer colIndex, Integer rowIndex) {

		if (!isApplicableAt(colIndex, rowIndex))
			return;
		
		SobjectField field = customFields.get(rowIndex);
		Proset proset = customProsets.get(colIndex);
		
		PermissionsAssignment a = getOrCreateAssignment(proset, field);
		a.setEnabled(a.isInitialValue());
		a.clearErrors();
	}

	public boolean hasChanges() {
		
		// Scans every stored entry, including entries hidden by the filters.
		for (String key: assignmentsByKey.keySet())
			if (isChangedKey(key))
				return true;
		
		return false;
	}
	
	public void clearAllErrors() {

		for (PermissionsAssignment a: assignmentsByKey.values())
			a.clearErrors();
	}

	public void commitInitialValues() {
		
		// Errored entries keep their old baseline, so they still count as changed.
		for	(PermissionsAssignment a: Dtils.listOf(assignmentsByKey.values()))
		{
			if (!a.isErrored())
				a.setInitialValue(a.isEnabled());
		}
		
	}

	public List<Proset> getVisibleProsets() {
		return customProsets;
	}

	public List<SobjectField> getVisibleFields() {
		return customFields;
	}

	public boolean isCustomProsetAt(int colIndex, int rowIndex) {
		Proset proset = customProsets.get(colIndex);
		return proset.isCustom();
	}

	public boolean hasErrorsAt(int colIndex, int rowIndex) {
		// Negative indices return false here instead of being used to index the lists.
		if (rowIndex < 0 || colIndex < 0)
			return false;
		
		Proset proset = customProsets.get(colIndex);
		SobjectField field = getField(rowIndex);
		PermissionsAssignment a = getOrCreateAssignment(proset, field);
		if (a != null && !a.getErrors().isEmpty())
			return true;
		else
			return false;
	}
	

	public boolean hasAnyErrors() {
		
		return assignmentsByKey.values().stream()
				.filter(assignment -> !assignment.getErrors().isEmpty())
				.findFirst().isPresent();
	}


	public List<String> getErrors(int colIndex, int rowIndex) {
		PermissionsAssignment a = findAssignment(colIndex, rowIndex);
		return a == null ? new ArrayList<>() : a.getErrors();
	}

	public boolean isApplicableAt(int colIndex, int rowIndex) {
		Proset proset = customProsets.get(colIndex);
		SobjectField field = getField(rowIndex);
		return isFieldApplicable(proset, field);
	}

	public boolean isFieldApplicable(Proset proset, SobjectField field) {
		return info.isFieldApplicable(proset, field);
	}

	public List<PermissionsAssignment> getUpdatedAssignments() {
		// Uses each assignment's own isUpdated flag, not the enabled-versus-initial comparison
		// used in this class.
		return assignmentsByKey.values().stream().filter(a -> a.isUpdated()).collect(Collectors.toList());
	}

	public String getSummary() {
		
		// For example, 40 of 120 fields and all 8 prosets give "Showing 40 of 120 Permissions and
		// 8 Profiles/Permsets".
		String x1 = fields.size() == customFields.size() ? customFields.size() + " Permissions" : customFields.size() + " of " + fields.size() + " Permissions";
		String x2 = prosets.size() == customProsets.size() ? customProsets.size() + " Profiles/Permsets" : customProsets.size() + " of " + prosets.size() + " Profiles/Permsets";
		
		return "Showing " + x1 + " and " + x2;
	}

	public String getProsetLabel(Proset p) {
		// Builds three lines: the decoded label, then "(Profile" or "(Permset" with "*" for
		// non-custom and " - license" when a license is set, then the connection name. A custom
		// permset "Sales" with license "CRM" on connection "Prod" gives "Sales\n(Permset - CRM) \n
		// Prod".
		String label = Dtils.urlDecode(p.getLabel());
		if (p.isProfile() && label.equals("Admin"))
			label = "System Administrator";
		return (label + "\n"
				+ "(" + (p.isProfile() ? "Profile" : "Permset") 
				+ (!p.isCustom() ? "*" : "")
				+ (Dtils.isBlank(p.getLicense()) ? "" : (" - " + p.getLicense())) 
				+ ") \n "
				+ p.getConnection().getName()
				).trim();
	}

	public Proset getProset(int colIndex) {
		return customProsets.get(colIndex);
	}

	public void applyToOtherProsets(int colIndex, List<Integer> rowIndices) {
		
		Proset proset = getProset(colIndex);
		// Compares ids only, so a proset with the same id on another connection is also left out.
		List<Proset> otherProsets = customProsets.stream().filter(x -> !x.getId().equals(proset.getId())).collect(Collectors.toList());
		applyToProsets(rowIndices, proset, otherProsets);
	}

	/**
	 * For each target proset and visible row, copies the source proset's current assigned state.
	 * Non-applicable targets are skipped here, and non-custom targets are skipped in
	 * applyAssignment.
	 */
	public void applyToProsets(List<Integer> rowIndices, Proset proset, List<Proset> otherProsets) {

		for (Proset p: otherProsets)
		{
			for (Integer row: rowIndices)
			{
				SobjectField field = getField(row);
				if (!isFieldApplicable(p, field))
					continue;
				applyAssignment(p, field, toAssignType(proset, field));
			}
		}
	}
	
}
