/*
 * Loads a connection's profiles and permission sets from PermissionSet records and keeps them in
 * per-instance caches, along with lookups derived from them. The caches are built on first use and
 * dropped by clearCache. The combined list from fetchProsets feeds the profile, permset, id and
 * license views. Assignments for permission sets and permission set licenses are fetched inside
 * connection progress runs and handed to success or error callbacks. saveAssignments writes edited
 * assignments back through the connection and copies each record's result onto its assignment
 * object. Permission field names and labels come from the PermissionSet object's field
 * description.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.PermAssignmentInfo;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.massassigner.permsets.PermsetAssignments;
import com.raldefen.realfire.internal.massassigner.permsets.model.PermAssignment;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetGroup;
import com.raldefen.realfire.internal.prosetgroups.model.ProsetType;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ProsetManager {
	
	private SalesforceConnection connection;
	private List<Proset> allProsets;
	private Map<String, Proset> prosetsByPermsetId;
	private List<Proset> profiles;
	private Map<String, Proset> profilesById;
	private List<Proset> permsets;
	private List<Proset> permsetLicenses;
	private List<String> licenseNames;
	private List<String> permissionFieldNames;
	private Map<String, String> permissionLabels;
	private Map<String, Proset> prosetsByName;
	
	public ProsetManager(SalesforceConnection connection) {
		super();
		this.connection = connection;
	}
	
	public void clearCache() {
		allProsets = null;
		profiles = null;
		profilesById = null;
		prosetsByPermsetId = null;
		prosetsByName = null;
		permsets = null;
		permsetLicenses = null;
		licenseNames = null;
		permissionFieldNames = null;
	}

	/**
	 * Keys are permission set ids, matched ignoring case, so a profile can also be found through
	 * the permission set it owns.
	 */
	public Map<String, Proset> getProsetsByPermsetId() {
		if(prosetsByPermsetId == null) {
			prosetsByPermsetId = Dtils.newMapIgnoreCase();
			getAllProsets(false).forEach(p -> prosetsByPermsetId.put(p.getPermsetId(), p));
		}
		return prosetsByPermsetId;
	}

	public List<Proset> getAllProsets() {
		return getAllProsets(false);
	}

	/**
	 * Only a missing cache or a refresh request goes through the progress UI. Otherwise
	 * fetchProsets returns the cached list at once with a no-op monitor.
	 */
	public List<Proset> getAllProsets(boolean refresh) {
		if(allProsets == null || refresh) {
			return UiUtils.runWithProgressResult("Fetching Profiles/Permsets...", -1, (m) -> fetchProsets(refresh, m));
		} else {
			return fetchProsets(refresh, new NullProgressMonitor());
		} 
	}
	
	/**
	 * Callers that already hold a monitor can call this directly. With refresh false and a loaded
	 * cache, it runs no query and returns the cached list.
	 */
	public List<Proset> fetchProsets(boolean refresh, IProgressMonitor m) {
		if(allProsets == null || refresh) {
			// One PermissionSet query covers both kinds: profiles appear as the permission sets
			// they own, and IsOwnedByProfile tells the two apart below.
			SoqlQueryState state = connection.queryAllSoqlState(new SoqlQueryState(connection,  
					"select NamespacePrefix, "
					+ " Description, IsCustom, License.Name, label, Name, ProfileId, Profile.Name, IsOwnedByProfile, "
					+ "CreatedBy.Name, CreatedDate, LastModifiedBy.Name, LastModifiedDate from PermissionSet"
					), m);
			// The built list is sorted by label, ignoring case, before it replaces the cache.
			allProsets = state.getRecords().stream().map(rec-> {
				Proset prop = new Proset();
				prop.setConnectionId(connection.getConfigId());
				prop.setConnection(connection);
				prop.setDescription(rec.getString("Description"));
				prop.setNamespace(rec.getString("Namespaceprefix"));
				prop.setCreatedBy(rec.getString("CreatedBy.Name"));
				prop.setCreatedDate(rec.getDatetime("CreatedDate"));
				prop.setModifiedBy(rec.getString("LastModifiedBy.Name"));
				prop.setModifiedDate(rec.getDatetime("LastModifiedDate"));
				prop.setCustom(rec.getBoolean("IsCustom"));
				prop.setLicense(rec.getParentValue("License.Name").getValueAsString());
				prop.setPermsetId(rec.getId());
				// A profile row takes its id from ProfileId and its name from the profile, while
				// permsetId keeps the owning permission set's id. This is why
				// getProsetsByPermsetId and getProfilesById use different keys for the same
				// object.
				if(rec.getBoolean("IsOwnedByProfile")) {
					prop.setId(rec.getString("ProfileId"));
					// one case for System Administrator -> Admin
					prop.setName(rec.getParentValue("Profile.Name").getValueAsString());
					prop.setLabel(prop.getName());
					// Only the name is shortened; the label keeps the full name. For example,
					// "System Administrator" ends up with name "Admin" and label "System
					// Administrator", so findProset must be given "Admin".
					if(prop.getName().equalsIgnoreCase("System Administrator")) {
						prop.setName("Admin");
					}
					prop.setType(ProsetType.profile);
				} else {
					prop.setId(rec.getId());
					prop.setName(rec.getString("name"));
					prop.setLabel(rec.getString("Label"));
					prop.setType(ProsetType.permset);
				}
				return prop;
			}).sorted((p1, p2) -> Dtils.compareStringsIgnoreCase(p1.getLabel(), p2.getLabel())).collect(Collectors.toList());
			
			// Assignment counts are grouped per permission set. Each count is stored under both
			// the permission set id and its profile id, so the lookup below matches profiles
			// (whose id is the ProfileId) as well as plain permission sets.
			state = connection.queryAllSoql("select PermissionSetId, PermissionSet.ProfileId, count(id) userscount from PermissionSetAssignment group by PermissionSetId, PermissionSet.ProfileId", m);
			Map<String, Integer> countById = new HashMap<>();
			for (SfdcRecord rec : state.getRecords()) {
				int userscount = rec.getInteger("userscount");
				countById.put(rec.getString("PermissionSetId"), userscount);
				countById.put(rec.getString("ProfileId"), userscount);
			}
			// Prosets with no assignment row get no count set here.
			for (Proset prop : allProsets) {
				if(countById.containsKey(prop.getId())) {
					prop.setAssignedUsers(countById.get(prop.getId()));
				}
			}
		}
		return allProsets;
	}
	
	public List<Proset> getProfiles() {
		if(profiles == null) {
			// Filtered once from the combined list. A later getAllProsets(true) does not update
			// this copy until clearCache is called.
			profiles = getAllProsets(false).stream().filter(Proset::isProfile).collect(Collectors.toList());
		}
		return profiles;
	}
	
	public Map<String, Proset> getProfilesById() {
		if(profilesById == null) {
			profilesById = Dtils.newMapIgnoreCase();
			getProfiles().forEach(d-> profilesById.put(d.getId(), d));
		}
		return profilesById;
	}
	
	public List<Proset> getPermsets() {
		if(permsets == null) {
			// Like getProfiles, this is a filtered snapshot that a refresh of the combined list
			// does not update until clearCache is called.
			permsets = getAllProsets(false).stream().filter(Proset::isPermset).collect(Collectors.toList());
		}
		return permsets;
	}
	
	public List<Proset> getPermsetLicenses() {
		if(permsetLicenses == null) {
			// Loaded once inside a progress run. Only active en_US licenses are kept, each wrapped
			// as a Proset of type permset_license so the assignment code can treat them like
			// permission sets.
			UiUtils.runWithProgress("Fetching Permission Set Licenses...", -1, m-> {
				permsetLicenses = connection.queryAllSoql("select DeveloperName, MasterLabel from PermissionSetLicense where Status = 'Active' and Language = 'en_US'",
						m).getRecords().stream().map(r-> {
							Proset permset = new Proset();
							permset.setConnectionId(connection.getConfigId());
							permset.setConnection(connection);
							permset.setId(r.getId());
							permset.setName(r.getString("DeveloperName"));
							permset.setLabel(r.getString("MasterLabel"));
							permset.setType(ProsetType.permset_license);
							return permset;
						}).collect(Collectors.toList());
			});
		}
		return permsetLicenses;
	}
	
	public List<String> getLicenseNames() {
		if(licenseNames == null) {
			// The TreeSet drops duplicate and blank-free license names but orders them
			// case-sensitively. The list is therefore re-sorted ignoring case: {"Salesforce",
			// "analytics"} becomes "analytics", "Salesforce".
			TreeSet<String> lnames = new TreeSet<>();
			getPermsets().stream().filter(ps-> Dtils.isNotBlank(ps.getLicense())).forEach(ps-> lnames.add(ps.getLicense()));
			licenseNames = Dtils.listOf(lnames).stream().sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.toList());
		}
		return licenseNames;
	}
	
	public void fetchPermAssignments(ProsetGroup group, Consumer<PermAssignmentInfo> onSuccess, Consumer<Exception> onError) {
		connection.runWithProgress("", (m) -> {
			m.beginTask("Fetching Permission Assignments...", -1);
			// A null group means every non-profile permission set; otherwise the group decides
			// which ones match.
			List<Proset> permSets = getAllProsets(false).stream().filter(ps-> ps.isPermset() && (group == null || group.isProsetMatches(ps))).collect(Collectors.toList());
			// With nothing to look up, an empty result is reported and no query is built from an
			// empty id list.
			if(permSets.isEmpty()) {
				onSuccess.accept(new PermAssignmentInfo());
				return;
			}
			
			// The ids are joined into a quoted IN list; ids A and B give "in ('A', 'B')". Inactive
			// users and profile-owned permission sets are excluded.
			String query = "select AssigneeId, PermissionSetId, Id from PermissionSetAssignment where Assignee.IsActive = true " + 
					"and PermissionSet.IsOwnedByProfile = false and PermissionSetId in ('" +
					permSets.stream().map(Proset::getId).collect(Collectors.joining("', '")) + "')";
			// Only the query and mapping are guarded. A failure while loading prosets above does
			// not reach onError.
			try {
				SoqlQueryState state = connection.queryAllSoql(query, m);
				
				List<PermAssignment>  assignments = state.getRecords().stream().map(r-> new PermAssignment(r.getId(), r.getString("AssigneeId"), r.getString("PermissionSetId")))
						.collect(Collectors.toList());
				
				onSuccess.accept(new PermAssignmentInfo().setPermSets(permSets).setAssignments(assignments));
			} catch(Exception e) {
				onError.accept(e);
			}
		});
	}
	
	/**
	 * For a profile, proset.getId() is the ProfileId, so users are read from User. For a
	 * permission set, they are read from its assignments' AssigneeId.
	 */
	public List<UserRecord> getProsetUsers(Proset proset, IProgressMonitor m) {
		String profileQuery = "select id from User where ProfileId = '" + proset.getId() +"'"; 
		String permsetQuery = "select AssigneeId from PermissionSetAssignment where PermissionSetId = '" + proset.getId() +"'";
		
		String query = proset.isProfile() ? profileQuery: permsetQuery;
		
		SoqlQueryState state = connection.queryAllSoql(query, m);
		
		List<UserRecord> userRecords = new ArrayList<>();
		for (SfdcRecord rec : state.getRecords()) {
			String id = proset.isProfile() ? rec.getId(): rec.getString("AssigneeId");
			// Each id is resolved one at a time through the users manager. Ids it cannot resolve
			// to a record are left out, and the result is sorted by user name.
			UserRecord userRec = connection.getUsersManager().getUserById(id, m);
			if(userRec != null) {
				userRecords.add(userRec);
			}
		}
		Collections.sort(userRecords, TypeUtils.compare(u-> u.getName()));
		return userRecords;
	}	
	
	public void fetchPermLicenseAssignments(ProsetGroup group, Consumer<PermAssignmentInfo> onSuccess, Consumer<Exception> onError) {
		connection.runWithProgress("", (m) -> {
			m.beginTask("Fetching Permission License Assignments...", -1);
			// Uses every cached active license. An empty list reports an empty result without
			// querying, as in fetchPermAssignments.
			List<Proset> permSets = getPermsetLicenses();
			if(permSets.isEmpty()) {
				onSuccess.accept(new PermAssignmentInfo());
				return;
			}
			
			String query = "select Id, PermissionSetLicenseId, AssigneeId from PermissionSetLicenseAssign where Assignee.IsActive = true" + 
					" and PermissionSetLicenseId in ('" +
					permSets.stream().map(Proset::getId).collect(Collectors.joining("', '")) + "')";
			
			try {
				SoqlQueryState state = connection.queryAllSoql(query, m);
				List<PermAssignment>  assignments = state.getRecords().stream().map(r-> new PermAssignment(r.getId(), r.getString("AssigneeId"), r.getString("PermissionSetLicenseId")))
						.collect(Collectors.toList());
				
				onSuccess.accept(new PermAssignmentInfo().setPermSets(permSets).setAssignments(assignments));
			} catch(Exception e) {
				onError.accept(e);
			}
		});
	}
	
	public void savePermsetAssignments(PermsetAssignments permsetAssignments, IProgressMonitor m) {
		saveAssignments(permsetAssignments, "PermissionSetAssignment", "PermissionSetId", m);
	}
	
	public void savePermLicenseAssignments(PermsetAssignments permsetAssignments, IProgressMonitor m) {
		saveAssignments(permsetAssignments, "PermissionSetLicenseAssign", "PermissionSetLicenseId", m);
	}
	
	/**
	 * objectName and idName select the assignment object and the field that points to the
	 * permission, so the same code serves permission sets and licenses.
	 */
	public void saveAssignments(PermsetAssignments permsetAssignments, String objectName, String idName, IProgressMonitor m) {
		Map<String, PermAssignment> pendingAssignments = new HashMap<>();
		
		// New records come from assignments with no id that are not marked deleted. An unsaved
		// assignment that is also marked deleted is neither created nor deleted.
		List<SfdcRecord> creationRecords = permsetAssignments.getAssignments().stream()
				.filter(p-> p.getId() == null && !p.isDeleted())
				.map(pa-> {
					SfdcRecord rec = new SfdcRecord().setNew(true).setField("assigneeid", pa.getAssigneeId())
							.setField(idName, pa.getPermId());
					// The internal id ties each outgoing record back to its assignment, so results
					// can be copied over after the connection calls.
					pendingAssignments.put(rec.getInternalId(), pa);
					return rec;
				}).collect(Collectors.toList());
		// Only assignments that already exist in the org (have an id) can be deleted. Their record
		// carries just that id.
		List<SfdcRecord> deletionRecords = permsetAssignments.getAssignments().stream()
				.filter(p-> p.getId() != null && p.isDeleted())
				.map(pa-> {
					SfdcRecord rec = new SfdcRecord().setId(pa.getId());
					pendingAssignments.put(rec.getInternalId(), pa);
					return rec;
				}).collect(Collectors.toList());
		
		// Deletions are sent first, then insertions. Each batch is skipped when empty, and both
		// use the cached description of the target object.
		if(!deletionRecords.isEmpty()) {
			SfdcRecordSet recordSet = new SfdcRecordSet(connection.getCachedObjectDetails(objectName), deletionRecords);
			connection.deleteRecords(recordSet, m);
		}
		
		if(!creationRecords.isEmpty()) {
			SfdcRecordSet recordSet = new SfdcRecordSet(connection.getCachedObjectDetails(objectName), creationRecords);
			connection.insertRecords(recordSet, m);
		}
		
		// Reads the errors the connection recorded on the same record objects back onto each
		// assignment. A successful insert also gives the assignment its new id, so a later save
		// will not insert it again.
		for (SfdcRecord rec : creationRecords) {
			pendingAssignments.get(rec.getInternalId()).setErrors(rec.getErrors());
			if(!rec.isErrored()) {
				pendingAssignments.get(rec.getInternalId()).setId(rec.getId());
			}
		}
		// A deleted assignment only receives errors; it keeps its id and deleted flag.
		for (SfdcRecord rec : deletionRecords) {
			pendingAssignments.get(rec.getInternalId()).setErrors(rec.getErrors());
		}
	}
	
	public List<String> getPermissionFieldNames() {
		if(permissionFieldNames == null) {
			SobjectDetails permSetDetails = connection.getObjectDetails("PermissionSet");
			// Permission fields are the PermissionSet fields whose name starts with "permissions",
			// compared in lower case, sorted ignoring case.
			permissionFieldNames = permSetDetails.getFields().stream().filter(f-> f.getName().toLowerCase().startsWith("permissions"))
				.map(SobjectField::getName)
				.sorted(Dtils::compareStringsIgnoreCase)
				.collect(Collectors.toList());
		}
		return permissionFieldNames;
	}

	/**
	 * Labels for the same permission fields are loaded into a map that ignores case. The map is
	 * filled on the first call.
	 */
	public String getPermissionLabel(String field) {
		if(permissionLabels == null) {
			permissionLabels = Dtils.newMapIgnoreCase();
			SobjectDetails permSetDetails = connection.getObjectDetails("PermissionSet");
			permSetDetails.getFields().stream().filter(f-> f.getName().toLowerCase().startsWith("permissions"))
					.forEach(f-> permissionLabels.put(f.getName(), f.getLabel()));
		}
		String label = permissionLabels.get(field);
		// An unknown field falls back to a title-cased form of its name, which is cached so the
		// conversion runs once per field.
		if(label == null) {
			label = UiUtils.toTitleCase(field);
			permissionLabels.put(field, label);
		}
		return label;
	}

	/**
	 * Matches the type exactly and the name case-sensitively against the stored name. A profile
	 * named "System Administrator" is found as "Admin". Returns null when nothing matches.
	 */
	public Proset findProset(ProsetType type, String name) {
		for (Proset prop : getAllProsets(false)) {
			if(prop.getType() == type && prop.getName().equals(name)) {
				return prop;
			}
		}
		return null;
	}

}
