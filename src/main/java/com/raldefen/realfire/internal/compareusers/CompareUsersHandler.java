/*
 * Builds comparison models of the access a set of users has in one category: User field values,
 * object permissions, field permissions, tab visibility, system permissions, or setup-entity
 * access. getAccess picks the builder for the category, and each builder hands its work to
 * runPerConnection, which groups the users by connection and runs the work once per connection, in
 * parallel when there are several. Inside each pass, permission-set rows are queried, mapped to
 * the assigned users through PermissionSetAssignments, merged under "userId-entityName" keys,
 * sorted and turned into CompareUsersItem rows. Column entries and rows from all passes go into a
 * StringMap and an ArrayList shared by the passes and guarded by synchronized blocks, and the
 * CompareUsersModel is built only after runPerConnection returns.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectAccessType;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignType;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersFieldAccess;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersFieldAccessItem;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersObjectAccess;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersObjectAccessItem;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersSetupEntityAccess;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersSetupEntityAccessItem;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersSysPermsAccess;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersSysPermsAccessItem;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersTabsAccess;
import com.raldefen.realfire.internal.compareusers.model.CompareUsersTabsAccessItem;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.SobjectSummary;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SoqlQueryState;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectField;
import com.raldefen.realfire.internal.editor.bindvariable.ScriptExecutor;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompareUsersHandler {

	private static final Logger log = LoggerFactory
			.getLogger("com.raldefen.realfire.internal.compareusers.CompareUsersHandler");

	/**
	 * Users are grouped by the connection they came from. With one group the handler runs on the
	 * calling thread with the original list; the users.get(0) call is reached only then, so the
	 * list is non-empty. Otherwise one ParallelExecutor task is submitted per connection, and
	 * await blocks until they end, so the builders' shared collections are complete when this
	 * returns.
	 */
	private void runPerConnection(String jobTitle, List<UserRecord> users,
			BiConsumer<SalesforceConnection, List<UserRecord>> handler) {
		var groupedByConnection = Dtils.toMultiMap(users, u -> u.getConnection());

		if (groupedByConnection.size() == 1) {
			handler.accept(users.get(0).getConnection(), users);
		} else {
			var par = new ParallelExecutor(jobTitle, groupedByConnection.size());

			for (var d : groupedByConnection.keySet()) {
				par.submit(() -> {
					handler.accept(d, groupedByConnection.get(d));
				});
			}

			par.await();
		}
	}

	/**
	 * Categories flagged as setup entities are routed to the generic setup-entity builder before
	 * the switch. The other categories map one-to-one to a builder, and any category not listed
	 * throws UnsupportedOperationException.
	 */
	public CompareUsersModel getAccess(List<UserRecord> users, List<SecuritySobject> secSobjects, AccessCategory ctype,
			IProgressMonitor pmon) {

		if (ctype.isSetupEntity()) {
			return getSetupEntityAccess(users, pmon, ctype);
		}

		switch (ctype) {
		case details:
			return getUserDetailsAccess(users, pmon);
		case objects:
			return getObjectAccess(users, secSobjects, pmon);
		case fields:
			return getFieldAccess(users, secSobjects, pmon);
		case Tabs:
			return getTabAccess(users, pmon);
		case SystemPerms:
			return getSystemPermAccess(users, pmon);
		default:
			throw new UnsupportedOperationException("Type " + ctype + " not supported!");
		}
	}

	/**
	 * Field columns come from FieldPermissions rows, whose Field value is qualified as
	 * "Sobject.Field". Each row becomes one access item for every listed user assigned to the
	 * row's permission set.
	 */
	private CompareUsersModel getFieldAccess(List<UserRecord> users, List<SecuritySobject> secSobjects,
			IProgressMonitor pmon) {

		var sobjectsModel = new StringMap<SobjectItem>();
		var accessList = new ArrayList<CompareUsersItem>();

		runPerConnection("Get User Field Details...", users, (connection, utasks) -> {
			// The query keeps only permission sets assigned to the users and only the object types
			// in secSobjects.
			SoqlQueryState results = queryUserObjectField(connection, getUserIds(users), secSobjects, pmon);

			var permSetAssignments = new PermissionSetAssignments(connection, users, pmon);

			var userFieldToAccessList = new MultiMap<String, CompareUsersFieldAccessItem>();

			for (var d : results.getRecords()) {
				String sobjectName = d.getString("SobjectType");
				String fieldNameWithSobject = d.getString("Field");

				var sobjDetails = connection.getCachedObjectDetails(sobjectName);
				// The describe lookup uses only the part after the first dot, e.g. "Account.Name"
				// gives "Name". When no field is found, the label falls back to the qualified
				// name.
				var ty = sobjDetails.getField(StringUtils.substringAfter(fieldNameWithSobject, "."));

				// The synchronized block is needed because parallel passes put into the same map.
				// Keying by the qualified name gives one column per field, even when many rows or
				// connections report it.
				synchronized (sobjectsModel) {
					sobjectsModel.put(fieldNameWithSobject, new SobjectItem(fieldNameWithSobject, ty != null ? ty.getLabel() : fieldNameWithSobject));
				}
				// A null result means no listed user holds this permission set, so the row is
				// skipped.
				List<String> permSetAssigned = permSetAssignments.getAssigneeIds(d.getString("ParentId"));

				if (permSetAssigned != null) {
					for (String asgTo : permSetAssigned) {
						CompareUsersFieldAccessItem access = new CompareUsersFieldAccessItem();

						access.setRead(d.getBoolean("PermissionsRead"));
						access.setEdit(d.getBoolean("PermissionsEdit"));
						access.setProset(getProset(connection, d.getString("ParentId")));

						// Items are merged per user and field. For example, user 005A and
						// "Account.Name" give the key "005A-Account.Name", and every permission
						// set granting that field adds to the same list.
						userFieldToAccessList.put(asgTo + "-" + fieldNameWithSobject, access);
					}
				}
			}

			var allUserFieldAcess = new ArrayList<CompareUsersFieldAccess>();

			for (var userField : userFieldToAccessList.keySet()) {
				// The key is split at its first hyphen, so this relies on user ids having no
				// hyphen. Any hyphen in the entity part stays in the name.
				var userId = StringUtils.substringBefore(userField, "-");
				var fieldName = StringUtils.substringAfter(userField, "-");

				var access = new CompareUsersFieldAccess(connection, userId);
				access.setSobjFieldName(fieldName);
				access.setAccess(userFieldToAccessList.get(userField));

				allUserFieldAcess.add(access);
			}

			// Sorting is per connection, case-insensitive by field name. With several connections,
			// each block of rows lands in accessList in the order the passes finish.
			allUserFieldAcess
					.sort((a, b) -> Dtils.compareStringsIgnoreCase(a.getSobjFieldName(), b.getSobjFieldName()));

			synchronized (accessList) {
				for (var d : allUserFieldAcess) {
					accessList.add(new CompareUsersItem(connection, d.getUserId(), d.getSobjFieldName(), d));
				}
			}
		});

		return new CompareUsersModel(AccessCategory.fields, users, Dtils.listOf(sobjectsModel.values()), accessList);
	}

	private CompareUsersModel getSystemPermAccess(List<UserRecord> users, IProgressMonitor pmon) {

		var sobjectsModel = new StringMap<SobjectItem>();
		var accessList = new ArrayList<CompareUsersItem>();

		// System-permission columns are the permission field names the favorites manager reports
		// for this connection, labelled through the same manager.
		runPerConnection("Get User System Permission Details...", users, (connection, utasks) -> {
			// system permissions of the current connection
			connection.getFavoritesManager().getPermissionFieldNames().stream().map(
					s -> new SobjectItem(s, connection.getFavoritesManager().getPermissionLabel(s))).forEach(o -> {
						synchronized (sobjectsModel) {
							sobjectsModel.put(o.getName(), o);
						}
					});

			// This query returns PermissionSet rows, so the record Id itself is the permission set
			// id. The other categories use the row's ParentId instead.
			SoqlQueryState results = queryUserSystemPermission(connection, getUserIds(users), pmon);

			var permSetAssignments = new PermissionSetAssignments(connection, users, pmon);

			var userSysPermAccessList = new MultiMap<String, CompareUsersSysPermsAccessItem>();

			// Every permission set row is expanded across every permission field name. Each
			// assigned user gets one item per field, holding that permission set's boolean value
			// for the column named s.
			for (var d : results.getRecords()) {
				for (var s : connection.getFavoritesManager().getPermissionFieldNames()) {
					List<String> permSetAssigned = permSetAssignments.getAssigneeIds(d.getId());

					if (permSetAssigned != null) {
						for (String asg : permSetAssigned) {
							CompareUsersSysPermsAccessItem access = new CompareUsersSysPermsAccessItem();
							access.setProset(getProset(connection, d.getId()));
							access.setAssigned(d.getBoolean(s));
							userSysPermAccessList.put(asg + "-" + s, access);
						}
					}
				}
			}

			var allUserSysPermAcess = new ArrayList<CompareUsersSysPermsAccess>();

			for (var k : userSysPermAccessList.keySet()) {
				var userId = StringUtils.substringBefore(k, "-");
				var entityName = StringUtils.substringAfter(k, "-");

				var access = new CompareUsersSysPermsAccess(connection, userId);
				access.setEntityName(entityName);
				// The label is looked up again by name, so it matches the column label set above.
				access.setEntityLabel(connection.getFavoritesManager().getPermissionLabel(entityName));
				access.setAccess(userSysPermAccessList.get(k));

				allUserSysPermAcess.add(access);
			}

			allUserSysPermAcess.sort((a, b) -> Dtils.compareStringsIgnoreCase(a.getEntityName(), b.getEntityName()));

			synchronized (accessList) {
				for (var d : allUserSysPermAcess) {
					accessList.add(new CompareUsersItem(connection, d.getUserId(), d.getEntityName(), d));
				}
			}
		});

		var sObjectList = Dtils.listOf(sobjectsModel.values());

		return new CompareUsersModel(AccessCategory.SystemPerms, users, sObjectList, accessList);
	}

	private CompareUsersModel getTabAccess(List<UserRecord> users, IProgressMonitor pmon) {
		var sobjectsModel = new StringMap<SobjectItem>();
		var accessList = new ArrayList<CompareUsersItem>();

		runPerConnection("Get User Tabs Details...", users, (connection, utasks) -> {
			// get tabs for connection
			connection.getAttachmentsManager().listTabs(true).forEach(d -> {
				synchronized (sobjectsModel) {
					sobjectsModel.put(d.getName(), new SobjectItem(d.getName(), d.getLabel()));
				}
			});

			// The tab query filters by ParentId only, so the ids of the permission sets assigned
			// to the users are collected first. Null ids and repeats are dropped before they go
			// into the IN list.
			var permSetIds = connection.querySoql(
					"SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in "
							+ UiUtils.joinQuoted(getUserIds(users)),
					pmon)
					.getRecords().stream().map(d -> d.getString("PermissionSetId")).filter(Objects::nonNull).distinct()
					.collect(Collectors.toList());

			SoqlQueryState results = queryUserTab(connection, permSetIds, pmon);

			var permSetAssignments = new PermissionSetAssignments(connection, users, pmon);

			var userTabsAccessList = new MultiMap<String, CompareUsersTabsAccessItem>();

			for (var d : results.getRecords()) {
				List<String> permSetAssigned = permSetAssignments.getAssigneeIds(d.getString("ParentId"));

				if (permSetAssigned != null) {
					for (String userId : permSetAssigned) {
						CompareUsersTabsAccessItem access = new CompareUsersTabsAccessItem();
						// Enum.valueOf throws IllegalArgumentException when a Visibility value is
						// not exactly a TabAssignType constant name. That aborts this connection's
						// pass.
						access.setAssignType(TabAssignType.valueOf(d.getString("Visibility")));
						access.setProset(getProset(connection, d.getString("ParentId")));
						userTabsAccessList.put(userId + "-" + d.getName(), access);
					}
				}
			}

			var allUserTabAcess = new ArrayList<CompareUsersTabsAccess>();

			for (var k : userTabsAccessList.keySet()) {
				var userId = StringUtils.substringBefore(k, "-");
				var tabName = StringUtils.substringAfter(k, "-");

				var access = new CompareUsersTabsAccess(connection, userId);
				access.setEntityName(tabName);

				// A tab name that the attachments manager cannot resolve is logged and left out,
				// so it produces no row. A resolved tab with a blank label shows its name instead.
				var tab = connection.getAttachmentsManager().getTab(access.getEntityName());
				if (tab == null) {
					log.warn("SetupEntity of type tab with name " + access.getEntityName()
							+ " not found so ignorning it.");
					continue;
				}
				access.setEntityName(tab.getName());
				access.setEntityLabel(Dtils.firstNotBlank(tab.getLabel(), tab.getName()));
				access.setAccess(userTabsAccessList.get(k));

				allUserTabAcess.add(access);
			}

			allUserTabAcess.sort((a, b) -> Dtils.compareStringsIgnoreCase(a.getEntityName(), b.getEntityName()));

			synchronized (accessList) {
				for (var d : allUserTabAcess) {
					accessList.add(new CompareUsersItem(connection, d.getUserId(), d.getEntityName(), d));
				}
			}
		});

		var sObjectList = Dtils.listOf(sobjectsModel.values());

		return new CompareUsersModel(AccessCategory.Tabs, users, sObjectList, accessList);
	}

	private CompareUsersModel getSetupEntityAccess(List<UserRecord> users, IProgressMonitor pmon,
			AccessCategory ctype) {

		var sobjectsModel = new StringMap<SobjectItem>();
		var accessList = new ArrayList<CompareUsersItem>();

		// This builder serves every setup-entity category. ctype supplies the job title, the
		// entity type to list and resolve, and the SetupEntityType filter.
		runPerConnection("Get User " + ctype.getLabel() + " Details...", users, (connection, utasks) -> {
			try {
				connection.getAttachmentsManager().listEntities(ctype.getEntityType(), pmon).forEach(d -> {
					synchronized (sobjectsModel) {
						// Columns are keyed by each entity's full name, and a blank label falls
						// back to that full name.
						sobjectsModel.put(d.getFullName(), new SobjectItem(d.getFullName(), Dtils.firstNotBlank(d.getLabel(), d.getFullName())));
					}
				});

				SoqlQueryState results = queryUserSetupEntity(connection, getUserIds(users), ctype, pmon);

				var permSetAssignments = new PermissionSetAssignments(connection, users, pmon);

				var userSetupEntityAccessList = new MultiMap<String, CompareUsersSetupEntityAccessItem>();

				for (var d : results.getRecords()) {
					List<String> permSetAssigned = permSetAssignments.getAssigneeIds(d.getString("ParentId"));

					if (permSetAssigned != null) {
						for (String userId : permSetAssigned) {
							CompareUsersSetupEntityAccessItem access = new CompareUsersSetupEntityAccessItem();
							// A SetupEntityAccess row means the permission set grants the entity,
							// so the item is always marked assigned. Permission sets that do not
							// grant it return no row at all.
							access.setAssigned(true);
							access.setProset(getProset(connection, d.getString("ParentId")));
							// Rows are keyed by SetupEntityId, not by name. The id is resolved to
							// a name and label only when the per-user entries are built below.
							userSetupEntityAccessList.put(userId + "-" + d.getString("SetupEntityId"), access);
						}
					}
				}

				var allUserSetupEntityAcess = new ArrayList<CompareUsersSetupEntityAccess>();

				for (var k : userSetupEntityAccessList.keySet()) {
					var userId = StringUtils.substringBefore(k, "-");
					var setupEntityId = StringUtils.substringAfter(k, "-");

					var access = new CompareUsersSetupEntityAccess(connection, userId);
					access.setEntityId(setupEntityId);

					var setupEntity = connection.getAttachmentsManager().getEntity(ctype.getEntityType(),
							access.getEntityId(), pmon);

					// An id that getEntity cannot resolve is logged and skipped, so the rows that
					// reach the model all have a resolved name.
					if(setupEntity==null) {
						log.warn("SetupEntity of type " + ctype + " with id " + access.getEntityId()
						+ " not found so ignorning it.");
						continue;
					}
					
					access.setEntityName(setupEntity.getName());
					access.setEntityLabel(Dtils.firstNotBlank(setupEntity.getLabel(), setupEntity.getName()));
					access.setAccess(userSetupEntityAccessList.get(k));
					allUserSetupEntityAcess.add(access);
				}

				allUserSetupEntityAcess
						.sort((a, b) -> Dtils.compareStringsIgnoreCase(a.getEntityName(), b.getEntityName()));

				synchronized (accessList) {
					for (var d : allUserSetupEntityAcess) {
						accessList.add(new CompareUsersItem(connection, d.getUserId(), d.getEntityName(), d));
					}
				}
			} catch(Exception e) {
				// errors about entities that are not found are ignored
				if(!e.getMessage().contains("not found"))
					throw e;
			}
		});

		var sObjectList = Dtils.listOf(sobjectsModel.values());

		return new CompareUsersModel(ctype, users, sObjectList, accessList);
	}

	/**
	 * Unlike the permission categories, this builds one cell per user per User field, holding the
	 * raw field value rather than an access object.
	 */
	private CompareUsersModel getUserDetailsAccess(List<UserRecord> users, IProgressMonitor pmon) {

		var sobjectModel = new StringMap<SobjectItem>();
		var userDetailsList = new ArrayList<CompareUsersItem>();

		runPerConnection("Get User Details...", users, (connection, utasks) -> {

			// The select is built from the cached User describe, so the queried columns match the
			// fields iterated below.
			List<SfdcRecord> userFull = connection
					.querySoql(ScriptExecutor.buildSelectByIds(connection.getCachedObjectDetails("User"), getUserIds(users)), pmon)
					.getRecords();

			var sobjectDetails = connection.getCachedObjectDetails("User");

			synchronized (sobjectModel) {
				for (var f : sobjectDetails.getFields()) {
					sobjectModel.put(f.getName(), new SobjectItem(f.getName(), f.getLabel()));
				}
			}

			synchronized (userDetailsList) {
				for (SfdcRecord u : userFull) {
					for (SobjectField f : sobjectDetails.getFields()) {
						userDetailsList.add(new CompareUsersItem(connection, u.getId(), f.getName(), u.getValue(f.getName())));
					}
				}
			}

		});

		return new CompareUsersModel(AccessCategory.details, users, Dtils.listOf(sobjectModel.values()), userDetailsList);
	}

	private CompareUsersModel getObjectAccess(List<UserRecord> users, List<SecuritySobject> secSobjects,
			IProgressMonitor pmon) {

		var sobjectsModel = new StringMap<SobjectItem>();
		var accessList = new ArrayList<CompareUsersItem>();

		// Object columns come from ObjectPermissions rows. Each assigned user gets an item that
		// records six permission flags and the permission set's Proset.
		runPerConnection("Get User Object Details...", users, (connection, utasks) -> {
			SoqlQueryState results = queryUserObjectAccess(connection, getUserIds(users), secSobjects, pmon);

			var permSetAssignments = new PermissionSetAssignments(connection, users, pmon);

			var userObjectAccessList = new MultiMap<String, CompareUsersObjectAccessItem>();

			for (var d : results.getRecords()) {
				String sobjectName = d.getString("SobjectType");

				synchronized (sobjectsModel) {
					// The label falls back to the object name when the connection has no summary
					// for that object.
					sobjectsModel.put(sobjectName, new SobjectItem(sobjectName,
							connection.getSobjectSummary(sobjectName) == null ? sobjectName
									: connection.getSobjectSummary(sobjectName).getLabel()));
				}
				List<String> permSetAssigned = permSetAssignments.getAssigneeIds(d.getString("ParentId"));

				if (permSetAssigned != null) {
					for (String userId : permSetAssigned) {
						CompareUsersObjectAccessItem access = new CompareUsersObjectAccessItem();
						access.setAccess(ObjectAccessType.create, d.getBoolean("PermissionsCreate"));
						access.setAccess(ObjectAccessType.read, d.getBoolean("PermissionsRead"));
						access.setAccess(ObjectAccessType.update, d.getBoolean("PermissionsEdit"));
						access.setAccess(ObjectAccessType.delete, d.getBoolean("PermissionsDelete"));
						access.setAccess(ObjectAccessType.viewall, d.getBoolean("PermissionsViewAllRecords"));
						access.setAccess(ObjectAccessType.modifyall, d.getBoolean("PermissionsModifyAllRecords"));
						access.setProset(getProset(connection, d.getString("ParentId")));
						userObjectAccessList.put(userId + "-" + sobjectName, access);
					}
				}
			}

			var allUserObjectAcess = new ArrayList<CompareUsersObjectAccess>();

			for (var k : userObjectAccessList.keySet()) {
				var userId = StringUtils.substringBefore(k, "-");
				var sobjectName = StringUtils.substringAfter(k, "-");

				var access = new CompareUsersObjectAccess(connection, userId);
				access.setSobjectName(sobjectName);

				// When there is no summary, the sobject label is simply left unset on the access
				// object.
				SobjectSummary summary = connection.getSobjectSummary(sobjectName);
				if (summary != null) {
					access.setSobjectLabel(summary.getLabel());
				}
				access.setAccess(userObjectAccessList.get(k));

				allUserObjectAcess.add(access);
			}

			allUserObjectAcess.sort((a, b) -> Dtils.compareStringsIgnoreCase(a.getSobjectName(), b.getSobjectName()));

			synchronized (accessList) {
				for (var d : allUserObjectAcess) {
					accessList.add(new CompareUsersItem(connection, d.getUserId(), d.getSobjectName(), d));
				}
			}
		});

		return new CompareUsersModel(AccessCategory.objects, users, Dtils.listOf(sobjectsModel.values()), accessList);
	}

	/**
	 * The ParentId semi-join keeps only permission sets assigned to the given users. The type
	 * filter compares against the category's enum constant name, so that name must equal the
	 * SetupEntityType value.
	 */
	private SoqlQueryState queryUserSetupEntity(SalesforceConnection connection, List<String> userIds,
			AccessCategory ctype, IProgressMonitor pmon) {
		return connection
				.querySoql("select ParentId, SetupEntityId, SetupEntityType from SetupEntityAccess where ParentId IN "
						+ "(SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in "
						+ UiUtils.joinQuoted(userIds) + ") and SetupEntityType = '" + ctype.name() + "'", pmon);
	}

	private SoqlQueryState queryUserSystemPermission(SalesforceConnection connection, List<String> userIds,
			IProgressMonitor pmon) {
		// The select list is Id followed by every permission field name, so each result row holds
		// all the system-permission booleans of one assigned permission set.
		return connection.querySoql("select Id, " + Dtils.toSpacedCsv(connection.getFavoritesManager().getPermissionFieldNames())
				+ " from PermissionSet where Id IN "
				+ "(SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in "
				+ UiUtils.joinQuoted(userIds)
				+ ")", pmon);
	}

	private SoqlQueryState queryUserTab(SalesforceConnection connection, List<String> permSetIds,
			IProgressMonitor pmon) {
		return connection.querySoql("select ParentId, Name, Visibility from PermissionSetTabSetting where "
				+ "ParentId IN " + UiUtils.joinQuoted(permSetIds),
				pmon);
	}

	/**
	 * Unlike the object query, the SobjectType filter here is always added, whatever secSobjects
	 * holds.
	 */
	private SoqlQueryState queryUserObjectField(SalesforceConnection connection, List<String> userIds,
			List<SecuritySobject> sobjects, IProgressMonitor pmon) {
		return connection.querySoql("select PermissionsEdit, Field, ParentId, PermissionsRead, SobjectType"
				+ " from FieldPermissions where ParentId IN "
				+ "(SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in "
				+ UiUtils.joinQuoted(userIds) + ") and SobjectType in "
				+ UiUtils.joinQuoted(Dtils.mapValues(sobjects, r -> r.getName()))
				, pmon);
	}

	private SoqlQueryState queryUserObjectAccess(SalesforceConnection connection, List<String> userIds,
			List<SecuritySobject> sobjects, IProgressMonitor pmon) {
		String soql = "select PermissionsCreate, PermissionsDelete, " + "PermissionsModifyAllRecords, " + "PermissionsEdit, "
				+ "ParentId, PermissionsViewAllRecords, PermissionsRead, " + "SobjectType from ObjectPermissions "
				+ "where " + "ParentId IN (SELECT PermissionSetId FROM PermissionSetAssignment WHERE AssigneeId in "
				+ UiUtils.joinQuoted(userIds) + ")";

		// With a null or empty secSobjects, the filter is omitted and permissions for every object
		// type are returned.
		if (sobjects != null && !sobjects.isEmpty()) {
			soql += " and SobjectType in " + UiUtils.joinQuoted(Dtils.mapValues(sobjects, r -> r.getName()));
		}

		return connection.querySoql(soql, pmon);
	}

	/**
	 * Looks up the Proset that the favorites manager maps to this permission set id, so every
	 * access item can show where its grant came from.
	 */
	private Proset getProset(SalesforceConnection conn, String permSetOrProsetId) {
		return conn.getFavoritesManager().getProsetsByPermsetId().get(permSetOrProsetId);
	}

	private List<String> getUserIds(List<UserRecord> users) {
		return Dtils.mapValues(users, r -> r.getId());
	}

}
