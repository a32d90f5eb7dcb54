/*
 * Facade over one connection that builds one loader or repository per security category, all from
 * that connection. It exposes paired load and save calls for objects, fields, setup entities,
 * system permissions and tabs. Callers load an info object for a set of prosets, then pass
 * permissions or assignments back to the matching save method. The proset manager is taken from
 * the connection's favorites manager rather than created here.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.realfire.internal.compareprosets.fields.FieldSecurityLoader;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.ObjectSecurityLoader;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.SetupEntityRepository;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntitySecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.TabAssignmentService;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabSecurityInfo;
import com.raldefen.realfire.internal.connection.ProsetManager;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.testdatagenerator.PermissionsAccessLoader;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntity;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class ProsetSecurityService {
  private SalesforceConnection connection;
  private ProsetManager prosetManager;
  private ObjectSecurityLoader objectLoader;
  private SetupEntityRepository setupEntityRepository;
  private PermissionsAccessLoader permissionsLoader;
  private TabAssignmentService tabService;
  private FieldSecurityLoader fieldLoader;

  public ProsetSecurityService(SalesforceConnection connection) {
    this.connection = connection;
    prosetManager = connection.getFavoritesManager();
    objectLoader = new ObjectSecurityLoader(connection);
    setupEntityRepository = new SetupEntityRepository(connection);
    permissionsLoader = new PermissionsAccessLoader(connection);
    tabService = new TabAssignmentService(connection);
    fieldLoader = new FieldSecurityLoader(connection);
  }

  /**
   * Stamps the requested prosets onto the loaded info so it carries the list it was built for.
   */
  public ObjectSecurityInfo loadObjectSecurity(List<Proset> prosets, List<SecuritySobject> sobjects, IProgressMonitor monitor) {
    ObjectSecurityInfo info = objectLoader.loadSecurityInfo(prosets, sobjects, monitor);
    info.setProsets(prosets);
    return info;
  }

  public void saveObjectSecurity(List<ObjectPermission> permissions, IProgressMonitor monitor) {
    objectLoader.savePermissions(permissions, monitor);
  }

  /**
   * Resets the caches of the proset manager and of the object, setup entity, permissions and tab
   * loaders. The field loader is not touched by this call.
   */
  public void clearCaches() {
    prosetManager.clearCache();
    objectLoader.clearCache();
    setupEntityRepository.clearCache();
    permissionsLoader.reset();
    tabService.clearCache();
  }

  /**
   * One repository serves all setup entity types; the type argument selects which kind of
   * assignments is loaded.
   */
  public SetupEntitySecurityInfo loadSetupEntitySecurity(SetupEntityType entityType,
      List<Proset> prosets, IProgressMonitor monitor) {

    return setupEntityRepository.getSecurityInfo(entityType, prosets, true, monitor);
  }

  /**
   * Saves go through the same repository used for loading, with the entity type naming which kind
   * of assignments is written.
   */
  public void saveSetupEntitySecurity(SetupEntityType entityType, List<SetupEntityAssignment> assignments,
      IProgressMonitor monitor) {
    setupEntityRepository.saveAssignments(entityType, assignments, monitor);
  }

  /**
   * Uses a NullProgressMonitor because this lookup takes no monitor from its caller, so no
   * progress is reported.
   */
  public SetupEntity getSetupEntity(SetupEntityType type, String name) {
    return setupEntityRepository.getEntity(type, name, new NullProgressMonitor());
  }

  /**
   * Delegates to the permissions access loader, whose reset is what clearCaches calls.
   */
  public PermissionsAccessInfo loadPermissionsSecurity(List<Proset> prosets, IProgressMonitor monitor) {
    return permissionsLoader.buildAccessInfo(prosets, monitor);
  }

  public void savePermissionsSecurity(List<PermissionsAssignment> assignments, IProgressMonitor monitor) {
    permissionsLoader.saveAssignments(assignments, monitor);
  }

  public TabSecurityInfo loadTabSecurity(List<Proset> prosets, IProgressMonitor monitor) {
    return tabService.getTabSecurityInfo(prosets, true, monitor);
  }

  public void saveTabSecurity(List<TabAssignment> assignments, IProgressMonitor monitor) {
    tabService.saveAssignments(assignments, monitor);
  }

  public FieldSecurityInfo loadFieldSecurity(List<Proset> prosets, List<String> sobjectNames,
      IProgressMonitor monitor) {
    // Object names the connection does not know are dropped before loading. For example, Account
    // and an unknown Foo__c pass only Account on, and an empty list passes through empty.
    List<String> knownNames = sobjectNames.stream().filter(name -> connection.isObjectKnown(name))
        .collect(Collectors.toList());

    return fieldLoader.loadPermissions(prosets, knownNames, monitor);
  }

  /**
   * Exposes the loaders this service built, so callers work with the same instances as the
   * service's load and save calls.
   */
  public FieldSecurityLoader getFieldLoader() {
    return fieldLoader;
  }
  
  public ObjectSecurityLoader getObjectLoader() {
    return objectLoader;
  }

  /**
   * Field permissions are saved through the same field loader that loadFieldSecurity reads them
   * with.
   */
  public void saveFieldSecurity(List<FieldPermission> permissions, IProgressMonitor monitor) {
    fieldLoader.savePermissions(permissions, monitor);
  }
}
