/*
 * Lazily loads and caches org setup entities per SetupEntityType, indexing each one by id and by
 * full name, and caches tab definitions by tab name. The first lookup for a type runs one SOQL
 * query through the connection and fills both maps for that type together, so later lookups read
 * the maps without querying. Tabs are fetched through the connection's object manager inside a
 * progress run, either on first use or when a refresh is requested. clear() drops everything, so
 * the next call reloads from the org.
 */
package com.raldefen.realfire.internal.connection;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;
import com.raldefen.realfire.internal.connection.model.query.TabRecord;
import com.raldefen.realfire.internal.ui.UiUtils;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class SetupEntityCache {
  
  private SalesforceConnection connection;
  
  /**
   * These are per-type maps keyed by record id, and a type's presence here marks it as loaded even
   * when its map is empty.
   */
  private Map<SetupEntityType, Map<String, SetupEntity>> entitiesById = new HashMap<SetupEntityType, Map<String, SetupEntity>>();
  private Map<SetupEntityType, Map<String, SetupEntity>> entitiesByFullName = new HashMap<SetupEntityType, Map<String, SetupEntity>>();
  /**
   * Null until the first tab request, and null again after clear().
   */
  private Map<String, TabRecord> tabsByName;

  public SetupEntityCache(SalesforceConnection connection) {
    this.connection = connection;
  }

  public TabRecord getTab(String tabName) {
    return this.getTabs(false).get(tabName);
  }

  private Map<String, TabRecord> getTabs(boolean refresh) {
    if (this.tabsByName == null || refresh) {
      loadTabs();
    }
    return this.tabsByName;
  }

  private void loadTabs() {
    // The map is built locally and assigned to the field only after every tab is added, and a
    // later tab with the same name key replaces an earlier one.
    UiUtils.runWithProgress("Initializing Tab Definitions...", -1, (monitor) -> {
      Map<String, TabRecord> tabsByName = Dtils.newMapIgnoreCase();
      for (TabRecord tab : this.connection.getObjectManager().getTabs(true, monitor)) {
        tabsByName.put(tab.getName(), tab);
      }
      this.tabsByName = tabsByName;
    });
  }
  
  public SetupEntity getEntity(SetupEntityType type, String id, IProgressMonitor monitor) {
    Map<String, SetupEntity> entities = getEntityMap(type, monitor);
    // Null when no entity of that type has the id.
    SetupEntity entity = entities.get(id);
    return entity;
  }

  private Map<String, SetupEntity> getEntityMap(SetupEntityType type, IProgressMonitor monitor) {
    if (!this.entitiesById.containsKey(type)) {
      loadEntities(type, monitor);
    }
    return this.entitiesById.get(type);
  }
  
  public List<SetupEntity> listEntities(SetupEntityType type, IProgressMonitor monitor) {
    Map<String, SetupEntity> entities = getEntityMap(type, monitor);
    return Dtils.listOf(entities.values());
  }
  
  private void loadEntities(SetupEntityType type, IProgressMonitor monitor) {
    Map<String, SetupEntity> entities = Dtils.newMapIgnoreCase();
    Map<String, SetupEntity> entitiesByFullName = Dtils.newMapIgnoreCase();
    try {
      // With a blank name field no query runs and the type is cached with empty maps, so it is not
      // queried again.
      if (Dtils.isNotBlank(type.getNameField())) {
        String soql = "select id, " + type.getNameField();
        if (Dtils.isNotBlank(type.getNamespaceField())) {
          soql += ", " + type.getNamespaceField();
        }
        if (Dtils.isNotBlank(type.getLabelField())) {
          soql += ", " + type.getLabelField();
        }
        // For example, name field Name, no namespace field, label field Label and a type whose
        // name() is X give "select id, Name, Label from X".
        soql += " from " + type.name();
        
        this.connection.queryAllSoql(soql, monitor).getRecords().stream()
          .map((rec) -> toSetupEntity(type, rec))
          .forEach((entity) -> {
            entities.put(entity.getId(), entity);
            entitiesByFullName.put(entity.getFullName(), entity);
          });
      }
    } catch (Exception ex) {
      // a type unknown to the org leaves its maps empty
      if (!ex.getMessage().contains("not found"))
        throw ex;
    }
    // These are stored even after a swallowed "not found" error, so an unknown type is not queried
    // again until clear().
    this.entitiesById.put(type, entities);
    this.entitiesByFullName.put(type, entitiesByFullName);
  }

  private SetupEntity toSetupEntity(SetupEntityType type, SfdcRecord rec) {
    SetupEntity entity = new SetupEntity();
    entity.setId(rec.getId());
    // Only the id, name and type are copied from the record, plus the label and namespace where
    // the type defines those fields.
    entity.setName(rec.getString(type.getNameField()));
    entity.setType(type);
    
    if (Dtils.isNotBlank(type.getLabelField())) {
      entity.setLabel(rec.getString(type.getLabelField()));
    }
    if (Dtils.isNotBlank(type.getNamespaceField())) {
      entity.setNamespace(rec.getString(type.getNamespaceField()));
    }
    return entity;
  }

  public void clear() {
    this.entitiesById.clear();
    this.entitiesByFullName.clear();
    this.tabsByName = null;
  }

  public List<TabRecord> listTabs(boolean refresh) {
    Map<String, TabRecord> tabMap = getTabs(refresh);
    return Dtils.listOf(tabMap.values());
  }

  public SetupEntity getEntityByFullName(SetupEntityType type, String fullName, IProgressMonitor monitor) {
    // Checks the id map but reads the full-name map, which works because loadEntities fills both
    // in the same call; the result is null when no entity has that full name.
    if (!this.entitiesById.containsKey(type)) {
      loadEntities(type, monitor);
    }
    return this.entitiesByFullName.get(type).get(fullName);
  }

}
