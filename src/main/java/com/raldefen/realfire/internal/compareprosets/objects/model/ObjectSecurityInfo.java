/*
 * Plain holder for one connection's permissions, objects and profiles or permsets, with chained
 * setters. The lists start empty, and the getters return the held lists themselves, so callers see
 * and share the same instances.
 */
package com.raldefen.realfire.internal.compareprosets.objects.model;

import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;

public class ObjectSecurityInfo {

  private List<ObjectPermission> permissions = new ArrayList<>();
  private List<SecuritySobject> objects = new ArrayList<>();
  private List<Proset> prosets = new ArrayList<>();

  public ObjectSecurityInfo() {

  }

  public List<ObjectPermission> getPermissions() {
    return permissions;
  }

  public ObjectSecurityInfo setPermissions(List<ObjectPermission> permissions) {
    this.permissions = permissions;
    return this;
  }

  public List<SecuritySobject> getObjects() {
    return objects;
  }

  public ObjectSecurityInfo setObjects(List<SecuritySobject> objects) {
    this.objects = objects;
    return this;
  }

  public List<Proset> getProsets() {
    return prosets;
  }

  public ObjectSecurityInfo setProsets(List<Proset> prosets) {
    this.prosets = prosets;
    return this;
  }
}
