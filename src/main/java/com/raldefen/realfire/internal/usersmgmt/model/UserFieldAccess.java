/*
 * Describes one user's access to one field of an sobject. It holds the object and field names and
 * labels, a list of access entries (one per proset), and a combined effective access.
 * getProsetsString is rebuilt from the access entries rather than the inherited proset list, and
 * it lists read/edit per proset. It caches its result in the inherited prosetsString. The access
 * list has no default, so setAccess must be called before getProsetsString, getEffectiveAccess or
 * getSearchKey.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UserFieldAccess extends UserBaseAccess  {

	private String sobjectName;
	private String sobjectLabel;
	private String fieldLabel;
	private String fieldName;
	private List<UserFieldAccessEntry> access;
	/**
	 * Filled lazily by getEffectiveAccess unless preset through setEffectiveAccess. setAccess does
	 * not reset it, so a cached value outlives a changed list.
	 */
	private UserFieldAccessEntry effectiveAccess; // combined access of all prosets of this user

	public String getSobjectName() {
		return sobjectName;
	}

	public UserFieldAccess setSobjectName(String sobjectName) {
		this.sobjectName = sobjectName;
		return this;
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public UserFieldAccess setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}

	public String getFieldLabel() {
		return fieldLabel;
	}

	public UserFieldAccess setFieldLabel(String fieldLabel) {
		this.fieldLabel = fieldLabel;
		return this;
	}

	public String getFieldName() {
		return fieldName;
	}

	public UserFieldAccess setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}

	public UserFieldAccess setEffectiveAccess(UserFieldAccessEntry efa) {
		this.effectiveAccess = efa;
		return this;
	}
	
	@Override
	public String getProsetsString(Proset profile) {
		if (prosetsString == null) {
			UserFieldAccessEntry userProf = getAccess().stream().filter(ufa -> ufa.getProset().isProfile()).findFirst()
					.orElse(null);
			List<UserFieldAccessEntry> pss = getAccess().stream().filter(ufa -> ufa.getProset().isPermset())
					.collect(Collectors.toList());
			String accessStr = null;
			if (userProf != null)
				accessStr = "Profile: " + userProf.getProset().getLabel() + " (" + getAccessString(userProf) + ")";
			else
				accessStr = "Profile: " + profile.getLabel() + " (" + getAccessString(new UserFieldAccessEntry()) + ")";

			accessStr += "\n"
					+ pss.stream().map((ufa) -> "PermSet: " + ufa.getProset().getLabel() + " (" + getAccessString(ufa) + ")")
							.sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
			prosetsString = accessStr;
		}
		return prosetsString;
	}

	/**
	 * Collects "read" and then "edit" for the flags that are set and joins them with
	 * Dtils.toSpacedCsv. An entry with neither flag passes an empty list.
	 */
	private String getAccessString(UserFieldAccessEntry ufa) {
		List<String> l = new ArrayList<>();
		if (ufa.isRead())
			l.add("read");
		if (ufa.isEdit())
			l.add("edit");
		return Dtils.toSpacedCsv(l);
	}

	public List<UserFieldAccessEntry> getAccess() {
		return access;
	}

	public UserFieldAccess setAccess(List<UserFieldAccessEntry> access) {
		this.access = access;
		return this;
	}

	/**
	 * ORs the read and edit flags of every entry into one new entry, so a flag granted by any
	 * proset ends up granted. For example, entries {read} and {edit} combine to read plus edit.
	 * The result is computed only on the first call.
	 */
	public UserFieldAccessEntry getEffectiveAccess() {
		if (effectiveAccess == null) {
			effectiveAccess = new UserFieldAccessEntry();
			access.forEach(ufa -> {
				effectiveAccess.setRead(ufa.isRead() || effectiveAccess.isRead());
				effectiveAccess.setEdit(ufa.isEdit() || effectiveAccess.isEdit());
			});
		}
		return effectiveAccess;
	}

	public String getSearchKey(Proset profile) {
		// Plain concatenation, so an unset name or label appears in the key as "null". The key
		// also embeds the cached proset text, so it reflects the first profile passed to
		// getProsetsString.
		return sobjectLabel + sobjectName + fieldLabel + fieldName + getProsetsString(profile);
	}
}
