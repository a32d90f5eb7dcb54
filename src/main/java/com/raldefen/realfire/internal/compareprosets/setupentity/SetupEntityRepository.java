/*
 * Loads Salesforce setup entities of each SetupEntityType through a SalesforceConnection and
 * caches them per type, indexed both by id and by full name. getSecurityInfo combines the cached
 * entity list with the SetupEntityAccess rows linking those entities to a set of prosets.
 * saveAssignments writes edits back: it deletes removed rows first, then inserts new ones, and
 * copies per-record errors or new ids onto the SetupEntityAssignment objects. Both caches are
 * filled together by loadEntities and emptied together by clearCache.
 */
package com.raldefen.realfire.internal.compareprosets.setupentity;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecordSet;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;

public class SetupEntityRepository {

	private SalesforceConnection connection;
	/**
	 * The outer maps are keyed by type; each inner map comes from Dtils.newMapIgnoreCase. Both
	 * outer maps always gain a type's entry in the same call.
	 */
	private Map<SetupEntityType, Map<String, SetupEntity>> entitiesById = new HashMap<>();
	private Map<SetupEntityType, Map<String, SetupEntity>> entitiesByFullName = new HashMap<>();

	public SetupEntityRepository(SalesforceConnection connection) {
		this.connection = connection;
	}

	/**
	 * After this, the next lookup of any type queries the org again.
	 */
	public void clearCache() {
		entitiesById.clear();
		entitiesByFullName.clear();
	}

	/**
	 * Never forces a refresh, so the first call for a type loads it and later calls hit the cache;
	 * an unknown name returns null.
	 */
	public SetupEntity getEntity(SetupEntityType type, String name, IProgressMonitor monitor) {
		return getEntityMapByFullName(type, false, monitor).get(name);
	}

	private Map<String, SetupEntity> getEntityMapById(SetupEntityType type, boolean refresh, IProgressMonitor monitor) {
		// A refresh reloads the type and replaces both maps, not just the one asked for.
		if (!entitiesById.containsKey(type) || refresh) {
			loadEntities(type, monitor);
		}
		return entitiesById.get(type);
	}

	private Map<String, SetupEntity> getEntityMapByFullName(SetupEntityType type, boolean refresh,
			IProgressMonitor monitor) {
		if (!entitiesByFullName.containsKey(type) || refresh) {
			loadEntities(type, monitor);
		}
		return entitiesByFullName.get(type);
	}

	/**
	 * Fresh maps are built and then swapped in, so a reload fully replaces the earlier entries.
	 */
	private void loadEntities(SetupEntityType type, IProgressMonitor monitor) {
		final Map<String, SetupEntity> idMap = Dtils.newMapIgnoreCase();
		final Map<String, SetupEntity> fullNameMap = Dtils.newMapIgnoreCase();
		// A type without a name field runs no query but still gets empty maps cached, so later
		// lookups don't retry.
		if (Dtils.isNotBlank(type.getNameField())) {
			// With a name field N and namespace field S but no label field, the query for a type T
			// is "select id, N, S from T".
			String query = "select id, " + type.getNameField();
			if (Dtils.isNotBlank(type.getNamespaceField())) {
				query += ", " + type.getNamespaceField();
			}
			if (Dtils.isNotBlank(type.getLabelField())) {
				query += ", " + type.getLabelField();
			}
			query += " from " + type.name();
			// If two records share an id or full name, the later one overwrites the earlier in
			// that map.
			connection.queryAllSoql(query, monitor).getRecords().stream().map(r -> toEntity(type, r)).forEach(e -> {
				idMap.put(e.getId(), e);
				fullNameMap.put(e.getFullName(), e);
			});

		}
		entitiesById.put(type, idMap);
		entitiesByFullName.put(type, fullNameMap);
	}

	/**
	 * Label and namespace are set only when the type defines those fields; otherwise they stay
	 * unset.
	 */
	private SetupEntity toEntity(SetupEntityType type, SfdcRecord record) {
		SetupEntity entity = new SetupEntity();
		entity.setId(record.getId());
		entity.setName(record.getString(type.getNameField()));
		entity.setType(type);
		if (Dtils.isNotBlank(type.getLabelField())) {
			entity.setLabel(record.getString(type.getLabelField()));
		}
		if (Dtils.isNotBlank(type.getNamespaceField())) {
			entity.setNamespace(record.getString(type.getNamespaceField()));
		}
		return entity;
	}

	/**
	 * Returns a new list sorted by label each call, so callers may reorder it without touching the
	 * cache.
	 */
	public List<SetupEntity> listEntities(SetupEntityType type, boolean refresh, IProgressMonitor monitor) {
		return getEntityMapById(type, refresh, monitor).values().stream()
				.sorted(TypeUtils.compare(SetupEntity::getLabel))
				.collect(Collectors.toList());
	}

	public SetupEntitySecurityInfo getSecurityInfo(SetupEntityType type, List<Proset> prosets, boolean refresh,
			IProgressMonitor monitor) {

		// Check if it is there for current org configuration
		try {
			// The result is discarded; the call only probes whether the org knows this type, and
			// any failure becomes a BusinessException naming the org.
			connection.getCachedObjectDetails(type.name());
		} catch (Exception e) {
			throw new BusinessException(
					"The org [" + connection.getName() + "] doesn't support " + type.getPluralLabel());
		}

		SetupEntitySecurityInfo info = new SetupEntitySecurityInfo();
		info.setEntities(listEntities(type, refresh, monitor));
		// A null proset list falls back to all prosets from the favorites manager.
		info.setProsets((List<Proset>) Dtils.firstNotNull(prosets, connection.getFavoritesManager().getAllProsets()));
		String baseQuery = "select ParentId, SetupEntityId, Id from SetupEntityAccess where SetupEntityType = '"
				+ type.name() + "'";
		// Prosets are matched by their permset id, because SetupEntityAccess.ParentId points at
		// the permission set.
		String permsetIds = UiUtils.joinQuoted(
				Dtils.mapValues(info.getProsets(), Proset::getPermsetId));
		String query = baseQuery + " and ParentId in " + permsetIds;
		info.setAssignments(connection.queryAllSoql(query, monitor).getRecords().stream().map(this::toAssignment)
				.filter(Objects::nonNull).collect(Collectors.toList()));

		return info;
	}

	/**
	 * The assignment keeps the connection it was loaded through.
	 */
	private SetupEntityAssignment toAssignment(SfdcRecord r) {
		return new SetupEntityAssignment(r.getId(), r.getString("SetupEntityId"), r.getString("ParentId"))
				.setConnection(connection);
	}

	public void saveAssignments(SetupEntityType type, List<SetupEntityAssignment> assignments, IProgressMonitor monitor) {
		SobjectDetails details = connection.getCachedObjectDetails("SetupEntityAccess");

		// Only deleted assignments that already have a server id are deleted; a deleted one with
		// no id was never saved and is skipped.
		final List<SfdcRecord> deleteRecs = assignments.stream()
				.filter(p -> p.isDeleted() && p.getId() != null)
				.map(p -> {
					SfdcRecord r = new SfdcRecord().setId(p.getId());
					r.setData(p);
					return r;
				}).collect(Collectors.toList());

		if (!deleteRecs.isEmpty()) {
			// Deletes run before inserts, so removing and re-adding one entity for a proset in a
			// single save does not collide with the old row.
			connection.deleteRecords(
					new SfdcRecordSet(details, deleteRecs),
					monitor);
			// The loop reads errors from the same record objects after the call, and reaches the
			// assignment through the data attached above.
			for (SfdcRecord r : deleteRecs) {
				if (!r.getErrors().isEmpty()) {
					((SetupEntityAssignment) r.getData()).setErrors(r.getErrors());
				}
			}
		}

		// Assignments with an id that are not deleted are left untouched; this method only deletes
		// and inserts.
		final List<SfdcRecord> newRecs = assignments.stream()
				.filter(p -> p.getId() == null && !p.isDeleted())
				.map(p -> {
					SfdcRecord r = new SfdcRecord();
					r.setNewValue("ParentId", p.getProsetId());
					r.setNewValue("SetupEntityId", p.getSetupEntityId());
					r.setNew(true);
					r.setData(p);
					return r;
				}).collect(Collectors.toList());

		if (!newRecs.isEmpty()) {
			connection.insertRecords(
					new SfdcRecordSet(details, newRecs),
					monitor);
			for (SfdcRecord r : newRecs) {
				if (!r.getErrors().isEmpty()) {
					((SetupEntityAssignment) r.getData()).setErrors(r.getErrors());
				} else {
					((SetupEntityAssignment) r.getData()).setId(r.getId());
				}
			}
		}
	}
}
