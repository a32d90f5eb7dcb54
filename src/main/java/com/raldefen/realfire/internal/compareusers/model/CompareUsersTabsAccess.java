/*
 * Summarizes one tab's visibility for a single user across the user's profile and permission sets.
 * Unlike the yes/no permission models, each item carries a three-way assignment type, and the
 * effective value picks the strongest type present. The summary text and the effective item are
 * built on first use and then cached.
 */
package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CompareUsersTabsAccess extends CompareUsersBaseAccess {

	private String entityName;
	private String entityLabel;
	/**
	 * Items whose proset is neither a profile nor a permission set are dropped from the summary
	 * but still take part in the effective value.
	 */
	private List<CompareUsersTabsAccessItem> access;
	private CompareUsersTabsAccessItem effectiveAccess;

	public CompareUsersTabsAccess(SalesforceConnection conn, String userId) {
		super(conn, userId);
	}

	public String getEntityName() {
		return entityName;
	}

	public CompareUsersTabsAccess setEntityName(String permName) {
		this.entityName = permName;
		return this;
	}

	public List<CompareUsersTabsAccessItem> getAccess() {
		return access;
	}

	public CompareUsersTabsAccess setAccess(List<CompareUsersTabsAccessItem> entryTypes) {
		this.access = entryTypes;
		return this;
	}

	@Override
	public String getProsetsString(Proset userProfile) {
		// The first call fixes the text; the userProfile passed on later calls is ignored.
		if (prosetsString == null) {
			CompareUsersTabsAccessItem profileAccess = getAccess().stream().filter(a -> a.getProset().isProfile())
					.findFirst().orElse(null);
			List<CompareUsersTabsAccessItem> permsetAccess = getAccess().stream()
					.filter(a -> a.getProset().isPermset()).collect(Collectors.toList());
			String result = "";
			if (profileAccess != null) {
				result += "Profile: " + profileAccess.getProset().getLabel() + " ("
						+ getAccessString(profileAccess) + ")";
			} else {
				// The type is set explicitly because a new item's assign type is null, and
				// getAccessString would throw a NullPointerException on it.
				CompareUsersTabsAccessItem unassignedAccess = new CompareUsersTabsAccessItem();
				unassignedAccess.setAssignType(TabAssignType.unassigned);
				result += "Profile: " + userProfile.getLabel() + " ("
						+ getAccessString(unassignedAccess) + ")";
			}
			result += "\n";
			// Each line shows the enum constant name, such as "PermSet: Sales (DefaultOff)", and
			// lines are sorted case-insensitively.
			result += permsetAccess.stream().map(ps -> "PermSet: " + ps.getProset().getLabel() + " ("
					+ getAccessString(ps) + ")").sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
			prosetsString = result;
			prosetsString = StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();
		}
		return prosetsString;
	}

	private String getAccessString(CompareUsersTabsAccessItem entry) {
		// Each item must have a non-null assign type, or name() throws a NullPointerException.
		return entry.getAssignType().name();
	}

	public String getSearchKey(Proset userProfile) {
		return entityLabel + entityName + getProsetsString(userProfile);
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public CompareUsersTabsAccess setEntityLabel(String entityLabel) {
		this.entityLabel = entityLabel;
		return this;
	}

	public CompareUsersTabsAccessItem getEffectiveAccess() {
		if (effectiveAccess == null) {
			effectiveAccess = new CompareUsersTabsAccessItem();
			// The order of precedence is DefaultOn, then DefaultOff, then unassigned. For example,
			// items DefaultOff and DefaultOn give DefaultOn, and an empty list gives unassigned.
			if (access.stream().filter(a -> a.getAssignType() == TabAssignType.DefaultOn).findAny().isPresent()) {
				effectiveAccess.setAssignType(TabAssignType.DefaultOn);
			}
			else if (access.stream().filter(a -> a.getAssignType() == TabAssignType.DefaultOff).findAny().isPresent()) {
				effectiveAccess.setAssignType(TabAssignType.DefaultOff);
			}
			else {
				effectiveAccess.setAssignType(TabAssignType.unassigned);
			}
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
		CompareUsersTabsAccessItem item = getEffectiveAccess();
		// An unassigned tab returns an empty list, so the grid shows no label for it.
		if (item.getAssignType() == TabAssignType.DefaultOn) {
			ret.add("REALFIRE_ASSIGNED");
		}
		else if (item.getAssignType() == TabAssignType.DefaultOff) {
			ret.add("REALFIRE_ASSIGNED_DISABLED");
		}
		return ret;
	}
}
