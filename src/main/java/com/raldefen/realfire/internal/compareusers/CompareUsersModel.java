/*
 * Holds the data behind a users-by-items access grid: users sorted by name, items sorted by label,
 * and access entries looked up by a key built from connection config id, user id and item name.
 * Two filtered lists, one of users and one of items, sit over the full lists, and every
 * index-based accessor reads those filtered lists. setUserFilter rebuilds the user list, and
 * setFilterMode rebuilds the item list by name and access mode. The access-mode tests read the
 * current filtered users, so the user filter should be set before the item filter is applied.
 * Applicability checks ask each user's connection whether the item exists there, depending on the
 * access category.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.CompareMode;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersBaseAccess;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CompareUsersModel {
	
	private List<UserRecord> allUsers;
	private List<UserRecord> filteredUsers;
	private List<SobjectItem> allItems;
	private List<SobjectItem> filteredItems;
	/**
	 * Entries are keyed by their own getKey(), and lookups in findEntry build the key with
	 * buildKey, so the two must produce the same text for an entry to be found. A later entry with
	 * a duplicate key replaces the earlier one.
	 */
	private Map<String, CompareUsersItem> entriesByKey = new StringMap();
	private String userFilter;
	private String itemFilter;
	private CompareMode filterType;
	private AccessCategory type;
	
	public CompareUsersModel(AccessCategory type, List<UserRecord> users, List<SobjectItem> objects, List<CompareUsersItem> entries) {
		this.type = type;
		
		this.allUsers  = users.stream().sorted(TypeUtils.compare(user -> user.getName())).collect(Collectors.toList());
		this.allItems  = objects.stream().sorted(TypeUtils.compare(obj -> getItemLabel(obj))).collect(Collectors.toList());

		// Both filtered lists start as the very same list objects as the full lists, so with no
		// filter applied the summary reports plain totals.
		this.filteredUsers = allUsers;
		this.filteredItems = allItems;
		
		for (CompareUsersItem entry: entries) {
			entriesByKey.put(entry.getKey(), entry);
		}
		
		for (SobjectItem object: filteredItems) {
			for (UserRecord user: filteredUsers) {
				CompareUsersItem entry = findEntry(user, object);
				if (entry != null) applyAccess(user, object);
			}
		}
	}
	
	private void applyAccess(UserRecord user, SobjectItem object) {
		new CompareUsersItem(user.getConnection(), user.getId(), object.getName(), null);
		type.createAccess();
	}
	
	/**
	 * For example, connection "c1", user "u9" and item "Account" give "c1-u9-Account".
	 */
	public String buildKey(String connectionId, String userId, String objectName) {
		return connectionId+"-"+userId+"-"+objectName;
	}
	
	/**
	 * A null filter counts as empty. Filtering always starts from allUsers, so filters replace
	 * each other rather than stack. The filtered item list is not rebuilt here, so call
	 * setFilterMode again to refresh mode filters that depend on which users are shown.
	 */
	public void setUserFilter(String nameFilter) {
		this.userFilter = (String) Dtils.firstNotNull(nameFilter, "");
		this.filteredUsers = allUsers.stream().filter(user -> matchesUserFilter(user)).collect(Collectors.toList());
	}
	
	private boolean matchesUserFilter(UserRecord user) {
		if (Dtils.isNotBlank(this.userFilter)) {
			if (!user.getUILabel().toLowerCase().contains(this.userFilter.toLowerCase())) return false;
		}
		return true;
	}

	public void setFilterMode(CompareMode filterType, String text) {
		// The text is lower-cased and trimmed here, and matchesItem relies on that when it
		// compares against lower-cased labels. Blank text with mode all resets to the full list
		// and leaves the stored filterType unchanged.
		this.itemFilter = Dtils.emptyIfNull(text).toLowerCase().trim();
		if (Dtils.isBlank(this.itemFilter) && filterType == CompareMode.all) {
			this.filteredItems = this.allItems;
		} else {
			this.filterType = filterType;
			this.filteredItems = allItems.stream().filter(obj -> matchesItem(obj, this.itemFilter, filterType)).collect(Collectors.toList());
		}
	}
	
	/**
	 * Both indexes point into the filtered lists, so an index past their size throws from
	 * List.get.
	 */
	public CompareUsersItem getAccessEntry(int userIdx, int objectIdx) {
		SobjectItem item = getItem(objectIdx);
		UserRecord user = getUser(userIdx);
		return findEntry(user, item);
	}

	private CompareUsersItem findEntry(UserRecord user, SobjectItem item) {
		String key = buildKey(user.getConnection().getConfigId(), user.getId(), getItemName(item));
		return entriesByKey.get(key);
	}

	public UserRecord getUser(int idx) {
		return filteredUsers.get(idx);
	}

	public SobjectItem getItem(int idx) {
		return filteredItems.get(idx);
	}

	/**
	 * For example, an item labelled "Invoice" that is absent for user "Ann" on connection "Prod"
	 * gives "Invoice is not applicable for Ann in connection Prod". When the item does apply and
	 * there is no profile text, the result is an empty string.
	 */
	public String getCellDescription(int userIdx, int objectIdx) {
		if (isApplicable(userIdx, objectIdx)) {
			return (String) Dtils.emptyIfNull(getProsetsText(userIdx, objectIdx));
		} else {
			UserRecord user = getUser(userIdx);
			SobjectItem item = getItem(objectIdx);
			return item.getLabel() + " is not applicable for " + user.getName() + " in connection " + user.getConnection().getName();
		}
	}

	public List<UserRecord> getFilteredUsers() {
		return filteredUsers;
	}

	public List<SobjectItem> getFilteredItems() {
		return filteredItems;
	}

	/**
	 * For example, showing all 3 users and 10 of 40 items gives "Showing 10 of 40 <category label>
	 * and 3 Users".
	 */
	public String getSummary() {
		String objSummary = (allItems.size() == filteredItems.size()) ? (filteredItems.size() + " " + type.getLabel()) : (filteredItems.size() + " of " + allItems.size() + " " + type.getLabel());  
		String userSummary = (allUsers.size() == filteredUsers.size()) ? (filteredUsers.size() + " Users") : (filteredUsers.size() + " of " + allUsers.size() + " Users");
		
		return "Showing " + objSummary + " and " + userSummary;
	}

	/**
	 * Name, username, profile name and connection name, each on its own line.
	 */
	public String getUserLabel(UserRecord user) {
		return user.getName() + "\n" + user.getUsername() + "\n" + user.getProfileName() + "\n" + user.getConnection().getName(); 
	}

	public boolean isApplicable(int userIdx, int itemIdx) {
		UserRecord user = getUser(userIdx);
		SobjectItem item = getItem(itemIdx);

		return isValidForConnection(user.getConnection(), item);
	}
	
	protected boolean matchesItem(SobjectItem item, String nameFilter, CompareMode filterType) {
		// A blank name filter matches every label. Otherwise the match is a substring test against
		// the lower-cased label, which only works if the filter is already lower case. A name
		// match then has to pass the mode test, and modes not listed fall through and keep the
		// name result.
		boolean match = (Dtils.isBlank(nameFilter) || item.getLabel().toLowerCase().contains(nameFilter));
		
		if (match && filterType != CompareMode.all) {
			switch (filterType) {
			case difference: return hasMixedValues(item);
			case same: return !hasMixedValues(item);
			// True when no shown user with an entry has a blank code, so items where no shown user
			// has an entry at all also count.
			case anyaccess: return !anyEntryContains(item, "");
			case noaccess: return anyEntryContains(item, "");
			case create: return anyEntryContains(item, "C");
			case edit: return anyEntryContains(item, "U");
			case delete: return anyEntryContains(item, "D");
			case viewall: return anyEntryContains(item, "V");
			case modifyall: return anyEntryContains(item, "M");
			case assigned: return anyEntryContains(item, "A");
			case unassigned: return !anyEntryContains(item, "A");
			case defaultoff: return anyEntryContains(item, "N");
			case defaulton: return anyEntryContains(item, "O");
			case hidden: return (!anyEntryContains(item, "O") && !anyEntryContains(item, "N"));
			default: 
			}
		}
		
		return match;
	}

	/**
	 * Users without an entry are skipped. An empty access string asks for an entry with a blank
	 * code, that is, no access.
	 */
	private boolean anyEntryContains(SobjectItem item, String access) {
		for (UserRecord user: filteredUsers) {
			CompareUsersItem entry = findEntry(user, item);
			if (entry == null) continue;
			
			// Codes are tested with contains, so a single letter matches anywhere in a longer
			// code; for example, "C" matches "CRU".
			String entryAccess = entry.getAccessCode();
			if (Dtils.isBlank(entryAccess)) {
				if (Dtils.isBlank(access)) return true;
			} else {
				if (Dtils.isNotBlank(access) && entryAccess.contains(access)) return true;				
			}
		}
		return false;
	}
	
	boolean hasMixedValues(SobjectItem item) {
		Map accessCodes = new HashMap();
		
		// For example, one user with code "CU", another with code "CU", and a third with no entry
		// give the keys {"CU", "X"}, so the result is mixed. Users who are filtered out are never
		// counted.
		for (UserRecord user: filteredUsers) {
			CompareUsersItem entry = findEntry(user, item);
			if (entry != null) {
				accessCodes.put(entry.getAccessCode(), true);
			} else {
				// Users without an entry count as a distinct value
				accessCodes.put("X", true);
			}
		}
		
		if (accessCodes.size() > 1) return true;
		return false;
	}
	
	protected String getItemLabel(SobjectItem item) {
		return item.getLabel();
	}

	protected String getItemName(SobjectItem item) {
		return item.getName();
	}

	protected boolean isValidForConnection(SalesforceConnection connection, SobjectItem item) {
		switch (type) {
		case details: {
			// Details items are fields on the User object of that connection.
			SobjectDetails details = connection.getObjectDetails("User");
			return details.isValidField(item.getName());
		}
		case objects: {
			return connection.isObjectKnown(item.getName());
		}
		case fields: {
			// Field names are qualified as Object.Field
			SobjectDetails details = connection.getObjectDetails(StringUtils.substringBefore(item.getName(), "."));
			if (details == null) return false;
			
			return details.isValidField(StringUtils.substringAfter(item.getName(), "."));
		}
		case Tabs: {
			return connection.getAttachmentsManager().getTab(item.getName()) != null;
		}
		case SystemPerms: {
			return connection.getFavoritesManager().getPermissionFieldNames().contains(item.getName());
		}
		case ApexClass:
		case ApexPage:
		case ConnectedApplication:
		case CustomPermission:
		case ExternalDataSource:
		case ExternalSocialAccount:
		case NamedCredential:
		case Network:{
			return connection.getAttachmentsManager().getEntityByFullName(type.getEntityType(), item.getName(), new NullProgressMonitor()) != null;
		}
		default:
		}
		
		// Categories with no case here are treated as valid on every connection.
		return true;
	}

	public Object getValue(int userIdx, int objIdx) {
		CompareUsersItem entry = getAccessEntry(userIdx, objIdx);
		// Null when the user has no entry for that item.
		return (entry == null) ? null : entry.getAccess();
	}

	public String getProsetsText(int userIdx, int objIdx) {
		CompareUsersItem entry = getAccessEntry(userIdx, objIdx);
		if (entry == null) return null;

		Object access = entry.getAccess();
		UserRecord user = getUser(userIdx);

		if (access instanceof CompareUsersBaseAccess) {
			// The user's profile proset is looked up by profile id in the connection's favorites
			// manager and passed in. Null is returned when there is no entry or the access is not
			// a CompareUsersBaseAccess.
			Proset userProset = (Proset) user.getConnection().getFavoritesManager().getProfilesById().get(user.getProfileId());
			return ((CompareUsersBaseAccess)access).getProsetsString(userProset);				
		} else {
			return null;
		}
	}

}
