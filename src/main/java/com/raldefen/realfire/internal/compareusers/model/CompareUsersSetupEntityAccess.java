/*
 * Models one setup entity's access for a single user, built from one item per profile or
 * permission set. Setters return this so calls can be chained, and setAccess must run before any
 * derived getter, since both the summary text and the effective item stream over the list. Both of
 * those are computed on first request and cached, so later changes to the item list do not show up
 * in them.
 */
package com.raldefen.realfire.internal.compareusers.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CompareUsersSetupEntityAccess extends CompareUsersBaseAccess {

	private String entityId;
	private String entityName;
	private String entityLabel;
	/**
	 * Items whose proset is neither a profile nor a permission set are left out of the summary
	 * text but still count toward the effective access.
	 */
	private List<CompareUsersSetupEntityAccessItem> access;
	private CompareUsersSetupEntityAccessItem effectiveAccess;

	public CompareUsersSetupEntityAccess(SalesforceConnection conn, String userId) {
		super(conn, userId);
	}

	public String getEntityName() {
		return entityName;
	}

	public CompareUsersSetupEntityAccess setEntityName(String permName) {
		this.entityName = permName;
		return this;
	}

	public List<CompareUsersSetupEntityAccessItem> getAccess() {
		return access;
	}

	public CompareUsersSetupEntityAccess setAccess(List<CompareUsersSetupEntityAccessItem> entryTypes) {
		this.access = entryTypes;
		return this;
	}

	@Override
	public String getProsetsString(Proset userProfile) {
		// The text is built once, so userProfile only matters on the first call; later calls
		// return the cached text whatever profile they pass.
		if (prosetsString == null) {
			CompareUsersSetupEntityAccessItem profileAccess = getAccess().stream().filter(a -> a.getProset().isProfile())
					.findFirst().orElse(null);
			List<CompareUsersSetupEntityAccessItem> permsetAccess = getAccess().stream()
					.filter(a -> a.getProset().isPermset()).collect(Collectors.toList());
			String result = "";
			// Only the first profile item is used. With no profile item, the user's own profile is
			// shown with a fresh item, which reads as unassigned because its flag defaults to
			// false.
			if (profileAccess != null) {
				result += "Profile: " + profileAccess.getProset().getLabel() + " ("
						+ getAccessString(profileAccess) + ")";
			} else {
				result += "Profile: " + userProfile.getLabel() + " ("
						+ getAccessString(new CompareUsersSetupEntityAccessItem()) + ")";
			}
			result += "\n";
			// Sorting is on the whole line using Dtils.compareStringsIgnoreCase, so the labels
			// decide the order. For example, permission sets b (unassigned) and A (assigned) come
			// out as "PermSet: A (assigned)" and then "PermSet: b (unassigned)".
			result += permsetAccess.stream().map(ps -> "PermSet: " + ps.getProset().getLabel() + " ("
					+ getAccessString(ps) + ")").sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
			prosetsString = result;
			// Removes any empty parenthesis pair. The trim drops the newline left after the
			// profile line when there are no permission-set items.
			prosetsString = StringUtils.replaceAll(prosetsString, "\\(\\)", "").trim();
		}
		return prosetsString;
	}

	private String getAccessString(CompareUsersSetupEntityAccessItem entry) {
		return entry.isAssigned() ? "assigned" : "unassigned";
	}

	public String getSearchKey(Proset userProfile) {
		return entityLabel + entityName + getProsetsString(userProfile);
	}

	public String getEntityLabel() {
		return entityLabel;
	}

	public CompareUsersSetupEntityAccess setEntityLabel(String entityLabel) {
		this.entityLabel = entityLabel;
		return this;
	}

	public CompareUsersSetupEntityAccessItem getEffectiveAccess() {
		// The result is assigned when any item is assigned; an empty list gives unassigned.
		if (effectiveAccess == null) {
			effectiveAccess = new CompareUsersSetupEntityAccessItem();
			effectiveAccess.setAssigned(access.stream().filter(a -> a.isAssigned()).findAny().isPresent());
		}
		return effectiveAccess;
	}

	public String getEntityId() {
		return entityId;
	}

	public CompareUsersSetupEntityAccess setEntityId(String entityId) {
		this.entityId = entityId;
		return this;
	}

	@Override
	public String getAccessCode() {
		return getEffectiveAccess().getAccessCode();
	}

	@Override
	public List<String> getDatagridLabels() {
		List<String> ret = new ArrayList<>();
		// Always exactly one label, depending only on the effective assigned flag.
		if (getEffectiveAccess().isAssigned()) {
			ret.add("REALFIRE_ACTIVE");
		} else {
			ret.add("REALFIRE_UNASSIGNED");
		}
		return ret;
	}
}
