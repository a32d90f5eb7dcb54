/*
 * Merges per-connection object security results into combined lists. Each connection's
 * ObjectSecurityInfo is stored in a map, and the getters walk every entry to build the objects
 * (unique by name), prosets and permissions across all connections.
 */
package com.raldefen.realfire.internal.compareprosets.objects.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.StringMap;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GlobalObjectSecurityInfo {

  /**
   * One entry per connection; add replaces any earlier result for the same connection.
   */
  private Map<SalesforceConnection, ObjectSecurityInfo> connsMap = new HashMap<>();

  public GlobalObjectSecurityInfo() {

  }

  public void add(SalesforceConnection conn, ObjectSecurityInfo objectSecurityInfo) {
    connsMap.put(conn, objectSecurityInfo);
  }

  public List<SecuritySobject> getObjects() {
    Map<String, SecuritySobject> objectsMap = new StringMap<>();
    // Objects are merged by name and the first one seen wins; which connection supplies it depends
    // on HashMap iteration order.
    for (SalesforceConnection conn : connsMap.keySet()) {
      System.out.println("Available objects in " + conn.getName() + " are " + connsMap.get(conn).getObjects());
      for (SecuritySobject sobj : connsMap.get(conn).getObjects()) {
        if(!objectsMap.containsKey(sobj.getName())) {
          objectsMap.put(sobj.getName(), sobj);          
        }
      }
    }
    
    // Sorted case-insensitively by display label such as "Label (Name)", not by API name.
    List<SecuritySobject> objects = objectsMap.values().stream().sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getUILabel(), o2.getUILabel())).collect(Collectors.toList());

    return objects;
  }

  public List<Proset> getProsets() {
    List<Proset> prosets = new ArrayList<Proset>();
    // Prosets from all connections are concatenated without removing duplicates and then sorted
    // case-insensitively by label.
    for(SalesforceConnection conn : connsMap.keySet()) {
      prosets.addAll(connsMap.get(conn).getProsets());
    }
    
    List<Proset> prosetList = prosets.stream().sorted((o1, o2) -> Dtils.compareStringsIgnoreCase(o1.getLabel(), o2.getLabel())).collect(Collectors.toList());
    return prosetList;
  }

  public List<ObjectPermission> getPermissions() {
    List<ObjectPermission> permissions = new ArrayList<>();
    // Plain concatenation with no sorting; the order follows the map's key iteration.
    for (SalesforceConnection conn : connsMap.keySet()) {      
      permissions.addAll(connsMap.get(conn).getPermissions());
    }
    
    return permissions;
  }
}
