/*
 * Describes one user's access to one sobject. It holds the object's name and label, a list of
 * access entries (one per proset), and a lazily built union of their permissions. getProsetsString
 * is rebuilt from these entries and lists the enabled permissions per proset, caching the result
 * in the inherited prosetsString. The access list has no default, so setAccess must precede
 * getProsetsString, getEffectiveAccess and getSearchKey.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class UserObjectAccess extends UserBaseAccess {
	private String sobjectName;
	private String sobjectLabel;
	private List<UserObjectAccessEntry> access;
	/**
	 * Once computed by getEffectiveAccess it is never cleared here, so later changes to the access
	 * list are not reflected.
	 */
	private UserObjectAccessEntry effectiveAccess; // combined access of all prosets of this user

	public String getSobjectName() {
		return sobjectName;
	}

	public UserObjectAccess setSobjectName(String sobject) {
		this.sobjectName = sobject;
		return this;
	}

	public List<UserObjectAccessEntry> getAccess() {
		return access;
	}

	public UserObjectAccess setAccess(List<UserObjectAccessEntry> uoa) {
		this.access = uoa;
		return this;
	}

	@Override
	public String getProsetsString(Proset userProfile) {
		if (prosetsString == null) {
			UserObjectAccessEntry userProf = getAccess().stream().filter(ufa -> ufa.getProset().isProfile()).findFirst()
					.orElse(null);
			List<UserObjectAccessEntry> pss = getAccess().stream().filter(ufa -> ufa.getProset().isPermset())
					.collect(Collectors.toList());
			String accessStr = null;
			if (userProf != null)
				accessStr = "Profile: " + userProf.getProset().getLabel() + " ("
						+ getObjectAccessString(userProf) + ")";
			else
				accessStr = "Profile: " + userProfile.getLabel() + " (" + getObjectAccessString(new UserObjectAccessEntry()) + ")";

			accessStr += "\n"
					+ pss.stream().map(
							(ufa) -> "PermSet: " + ufa.getProset().getLabel() + " (" + getObjectAccessString(ufa) + ")")
							.sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
			this.prosetsString = accessStr;

		}
		return prosetsString;
	}

	/**
	 * Lists enabled permissions in a fixed order: create, read, edit, delete, view all, modify
	 * all. ObjectAccessType.update is worded as "edit". For example, an entry with read and update
	 * yields ["read","edit"] before Dtils.toSpacedCsv joins it.
	 */
	private String getObjectAccessString(UserObjectAccessEntry ufa) {
		List<String> l = new ArrayList<>();
		if (ufa.isEnabled(ObjectAccessType.create))
			l.add("create");
		if (ufa.isEnabled(ObjectAccessType.read))
			l.add("read");
		if (ufa.isEnabled(ObjectAccessType.update))
			l.add("edit");
		if (ufa.isEnabled(ObjectAccessType.delete))
			l.add("delete");
		if (ufa.isEnabled(ObjectAccessType.viewall))
			l.add("view all");
		if (ufa.isEnabled(ObjectAccessType.modifyall))
			l.add("modify all");

		return Dtils.toSpacedCsv(l);
	}

	public String getSearchKey(Proset profile) {
		// Concatenation turns an unset label or name into "null". The proset text comes from the
		// cache, so it is fixed by the first getProsetsString call.
		return sobjectLabel + sobjectName + getProsetsString(profile);
	}

	public String getSobjectLabel() {
		return sobjectLabel;
	}

	public UserObjectAccess setSobjectLabel(String sobjectLabel) {
		this.sobjectLabel = sobjectLabel;
		return this;
	}

	/**
	 * Starts from a new entry and, for each proset entry, checks all six permission types. For
	 * example, a profile with read and a permission set with delete give an effective entry with
	 * read and delete.
	 */
	public UserObjectAccessEntry getEffectiveAccess() {
		if (effectiveAccess == null) {
			effectiveAccess = new UserObjectAccessEntry();
			access.forEach(uoa -> {
				setEffectiveAccessForType(uoa, ObjectAccessType.create);
				setEffectiveAccessForType(uoa, ObjectAccessType.read);
				setEffectiveAccessForType(uoa, ObjectAccessType.update);
				setEffectiveAccessForType(uoa, ObjectAccessType.delete);
				setEffectiveAccessForType(uoa, ObjectAccessType.viewall);
				setEffectiveAccessForType(uoa, ObjectAccessType.modifyall);
			});
		}
		return effectiveAccess;
	}

	/**
	 * Only ever sets a permission to true and never back to false, which makes the result a union
	 * across entries. It writes into effectiveAccess, so it is valid only after getEffectiveAccess
	 * has created that entry.
	 */
	private void setEffectiveAccessForType(UserObjectAccessEntry uoa, ObjectAccessType type) {
		if (uoa.isEnabled(type))
			effectiveAccess.setAccess(type, true);
	}
}
