/*
 * Describes one system permission's state for a single user, combining items for the user's
 * profile and permission sets. It produces a cached summary text used for display and searching,
 * and a cached effective item that drives the access code and grid label. setAccess has to be
 * called before either of these is read.
 */
package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CompareUsersSysPermsAccess extends CompareUsersBaseAccess {

	private String entityName;
	private String entityLabel;
	/**
	 * One item per profile or permission set. A null list makes every derived getter throw a
	 * NullPointerException.
	 */
	private List<CompareUsersSysPermsAccessItem> access;
	private CompareUsersSysPermsAccessItem effectiveAccess;

	public CompareUsersSysPermsAccess(SalesforceConnection conn, String userId) {
		super(conn, userId);
	}

	public String getEntityName() {
		return entityName;
	}

	public CompareUsersSysPermsAccess setEntityName(String permName) {
		this.entityName = permName;
		return this;
	}

	public List<CompareUsersSysPermsAccessItem> getAccess() {
		return access;
	}

	public CompareUsersSysPermsAccess setAccess(List<CompareUsersSysPermsAccessItem> entryTypes) {
		this.access = entryTypes;
		return this;
	}

	@Override
	public String getProsetsString(Proset userProfile) {
		// The cache lives in the inherited prosetsString field; once it is set, the list and the
		// argument are no longer read.
		if (prosetsString == null) {
			CompareUsersSysPermsAccessItem profileAccess = getAccess().stream()
					.filter(a -> a.getProset().isProfile()).findFirst().orElse(null);
			List<CompareUsersSysPermsAccessItem> permsetAccess = getAccess().stream()
					.filter(a -> a.getProset().isPermset()).collect(Collectors.toList());
			String result = "";
			// If the list has no profile item, the summary still shows a profile line, using the
			// user's own profile label and a default item that reads as unassigned.
			if (profileAccess != null) {
				result += "Profile: " + profileAccess.getProset().getLabel() + " ("
						+ getAccessString(profileAccess) + ")";
			} else {
				result += "Profile: " + userProfile.getLabel() + " ("
						+ getAccessString(new CompareUsersSysPermsAccessItem()) + ")";
			}
			result += "\n";
			// Lines are sorted case-insensitively. For example, "PermSet: beta" is placed after
			// "PermSet: Alpha".
			result += permsetAccess.stream().map(ps -> "PermSet: " + ps.getProset().getLabel() + " ("
					+ getAccessString(ps) + ")").sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
			prosetsString = result;
			// With no permission-set items the text is just the profile line; trim removes the
			// trailing newline.
			prosetsString = StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();
		}
		return prosetsString;
	}

	private String getAccessString(CompareUsersSysPermsAccessItem entry) {
		return entry.isAssigned() ? "assigned" : "unassigned";
	}

	public String getSearchKey(Proset userProfile) {
		return entityLabel + entityName + getProsetsString(userProfile);
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public CompareUsersSysPermsAccess setEntityLabel(String entityLabel) {
		this.entityLabel = entityLabel;
		return this;
	}

	public CompareUsersSysPermsAccessItem getEffectiveAccess() {
		if (effectiveAccess == null) {
			effectiveAccess = new CompareUsersSysPermsAccessItem();
			// Uses OR logic: a single assigned item from any source makes the permission
			// effectively assigned.
			effectiveAccess.setAssigned(access.stream().filter(a -> a.isAssigned()).findAny().isPresent());
		}
		return effectiveAccess;
	}

	@Override
	public String getAccessCode() {
		return getEffectiveAccess().getAccessCode();
	}

	@Override
	public List<String> getDatagridLabels() {
		List<String> ret = new ArrayList<>();
		// An assigned permission shows as active, anything else as unassigned.
		if (getEffectiveAccess().isAssigned()) {
			ret.add("REALFIRE_ACTIVE");
		} else {
			ret.add("REALFIRE_UNASSIGNED");
		}
		return ret;
	}
}
