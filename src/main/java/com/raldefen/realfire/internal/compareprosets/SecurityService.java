/*
 * Fetches and saves security settings (object, field, setup entity, system/app permission and tab
 * access) for profiles and permission sets that can come from several Salesforce connections.
 * Every method groups its input by connection into a MultiMap, starts a ParallelExecutor sized to
 * the number of connections, and submits one task per connection that hands that connection's
 * group to its comparison manager. The fetch methods collect each connection's result into one
 * global info object through add, which is called from the tasks. The save methods only forward
 * the changes. Each method calls await before it returns.
 */
package com.raldefen.realfire.internal.compareprosets;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.core.utils.MultiMap;
import com.raldefen.common.core.utils.ParallelExecutionException;
import com.raldefen.common.core.utils.ParallelExecutor;
import com.raldefen.realfire.internal.compareprosets.fields.model.FieldPermission;
import com.raldefen.realfire.internal.compareprosets.fields.model.GlobalFieldSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.model.GlobalObjectSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.objects.model.ObjectPermission;
import com.raldefen.realfire.internal.compareprosets.objects.model.SecuritySobject;
import com.raldefen.realfire.internal.compareprosets.permissions.model.GlobalPermissionsAccessInfo;
import com.raldefen.realfire.internal.compareprosets.permissions.model.PermissionsAssignment;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.GlobalSetupEntitySecurityInfo;
import com.raldefen.realfire.internal.compareprosets.setupentity.model.SetupEntityAssignment;
import com.raldefen.realfire.internal.compareprosets.tabs.model.GlobalTabSecurityInfo;
import com.raldefen.realfire.internal.compareprosets.tabs.model.TabAssignment;
import com.raldefen.realfire.internal.connection.SalesforceConnection;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;
import com.raldefen.realfire.internal.usersmgmt.model.SetupEntityType;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class SecurityService {

	/**
	 * For example, prosets A and B on connection 1 and C on connection 2 give two tasks:
	 * connection 1 loads [A, B] and connection 2 loads [C], both against the same sobjects list
	 * and monitor.
	 */
	public GlobalObjectSecurityInfo fetchObjectSecurity(List<Proset> prosets, List<SecuritySobject> sobjects, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, Proset> groupByConnection = groupByConnection(prosets);
		GlobalObjectSecurityInfo globalInfo = new GlobalObjectSecurityInfo();
		// The second argument is the number of distinct connections, which matches the number of
		// tasks submitted below.
		ParallelExecutor executor = new ParallelExecutor("Fetch Object Security Details", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				// Each task adds its result to the shared globalInfo under its own connection, so
				// results from different connections end up in one object.
				globalInfo.add(connection, 
						connection.getComparisonManager().loadObjectSecurity(groupByConnection.get(connection), sobjects, monitor));
			});
		}
		
		// Waits for the submitted tasks; returning before this point could hand back a partly
		// filled globalInfo.
		executor.await();
				
		return globalInfo;
	}
	

	/**
	 * Each proset's own connection is the key, so one input list can span several orgs.
	 */
	private MultiMap<SalesforceConnection, Proset> groupByConnection(List<Proset> prosets) {
		return Dtils.toMultiMap(prosets, Proset::getConnection);
	}

	/**
	 * Changes are grouped by each permission record's own connection, so each org receives only
	 * its own changes.
	 */
	public void saveObjectSecurity(List<ObjectPermission> permissions, IProgressMonitor monitor) {
		
		MultiMap<SalesforceConnection, ObjectPermission> groupByConnection = Dtils.toMultiMap(permissions, ObjectPermission::getConnection);
		ParallelExecutor executor = new ParallelExecutor("Save Object Security Changes", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				System.out.println("Conn " + connection);
				connection.getComparisonManager().saveObjectSecurity(groupByConnection.get(connection), monitor);
			});
		}
		
		executor.await();
	}


	public GlobalSetupEntitySecurityInfo fetchSetupEntitySecurity(
			SetupEntityType type, List<Proset> prosets, IProgressMonitor monitor) {

		MultiMap<SalesforceConnection, Proset> groupByConnection = groupByConnection(prosets);
		GlobalSetupEntitySecurityInfo globalInfo = new GlobalSetupEntitySecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Setup Entity Details", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				globalInfo.add(connection, 
						connection.getComparisonManager().loadSetupEntitySecurity(type, groupByConnection.get(connection), monitor));
			});
		}
		
		// When the first collected failure is a BusinessException, it is rethrown alone, so
		// callers get that error's own type and message. Any other failure keeps the
		// ParallelExecutionException wrapper, and only the first entry of getExceptions is
		// inspected.
		try {
			executor.await();
		} catch (ParallelExecutionException e) {
			if(e.getExceptions().get(0) instanceof BusinessException)
				throw (BusinessException)e.getExceptions().get(0);
			else
				throw e;
		}
		
		return globalInfo;
	}


	/**
	 * The same type is passed to every connection, so one call saves assignments of a single setup
	 * entity type.
	 */
	public void saveSetupEntitySecurity(SetupEntityType type, List<SetupEntityAssignment> assignments, IProgressMonitor monitor) {
		
		MultiMap<SalesforceConnection, SetupEntityAssignment> groupByConnection = Dtils.toMultiMap(assignments, SetupEntityAssignment::getConnection);
		ParallelExecutor executor = new ParallelExecutor("Save " + type.getLabel() + " Security Changes", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				connection.getComparisonManager().saveSetupEntitySecurity(type, groupByConnection.get(connection), monitor);
			});
		}
		
		executor.await();
	}


	public GlobalFieldSecurityInfo fetchFieldSecurity(List<Proset> prosets, List<String> objectFields, IProgressMonitor monitor) {

		MultiMap<SalesforceConnection, Proset> groupByConnection = groupByConnection(prosets);
		GlobalFieldSecurityInfo globalInfo = new GlobalFieldSecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Field Security Details", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				globalInfo.add(connection, 
						connection.getComparisonManager().loadFieldSecurity(groupByConnection.get(connection), objectFields, monitor));
			});
		}
		
		try {
			executor.await();
		} catch (ParallelExecutionException e) {
			if(e.getExceptions().get(0) instanceof BusinessException)
				throw (BusinessException)e.getExceptions().get(0);
			else
				throw e;
		}
		
		// The prosets are attached only after all loads finish, in the caller's order rather than
		// grouped by connection.
		globalInfo.setProsets(prosets);
		return globalInfo;
	}


	/**
	 * Unlike the field, setup entity and tab fetches, this method does not unwrap a failure, which
	 * surfaces as whatever await throws.
	 */
	public GlobalPermissionsAccessInfo fetchPermissionsSecurity(List<Proset> prosets, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, Proset> groupByConnection = groupByConnection(prosets);
		GlobalPermissionsAccessInfo globalInfo = new GlobalPermissionsAccessInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch System/App Permission Security Details", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				globalInfo.add(connection, 
						connection.getComparisonManager().loadPermissionsSecurity(groupByConnection.get(connection), monitor));
			});
		}
		
		executor.await();
				
		return globalInfo;
	}


	/**
	 * Assignments are grouped by their own connection, as in the other save methods.
	 */
	public void savePermissionsSecurity(List<PermissionsAssignment> changedSystemPredefinedPermissions, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, PermissionsAssignment> groupByConnection = Dtils.toMultiMap(changedSystemPredefinedPermissions, PermissionsAssignment::getConnection);
		ParallelExecutor executor = new ParallelExecutor("Save System Permission Security Changes", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				connection.getComparisonManager().savePermissionsSecurity(groupByConnection.get(connection), monitor);
			});
		}
		
		executor.await();		
	}


	public GlobalTabSecurityInfo fetchTabSecurity(List<Proset> prosets, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, Proset> groupByConnection = groupByConnection(prosets);
		GlobalTabSecurityInfo globalInfo = new GlobalTabSecurityInfo();
		ParallelExecutor executor = new ParallelExecutor("Fetch Tab Details", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				globalInfo.add(connection, 
						connection.getComparisonManager().loadTabSecurity(groupByConnection.get(connection), monitor));
			});
		}
		
		// A leading BusinessException is unwrapped in the same way as in fetchSetupEntitySecurity.
		try {
			executor.await();
		} catch (ParallelExecutionException e) {
			if(e.getExceptions().get(0) instanceof BusinessException)
				throw (BusinessException)e.getExceptions().get(0);
			else
				throw e;
		}
		
		return globalInfo;
	}
	
	
	/**
	 * Tab assignments are grouped by their own connection and saved with one task per org.
	 */
	public void saveTabSecurity(List<TabAssignment> assignments, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, TabAssignment> groupByConnection = Dtils.toMultiMap(assignments, TabAssignment::getConnection);
		ParallelExecutor executor = new ParallelExecutor("Save Tab Security Changes", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				connection.getComparisonManager().saveTabSecurity(groupByConnection.get(connection), monitor);
			});
		}
		
		executor.await();
	}

	
	/**
	 * As in saveObjectSecurity, field permission changes go to their own connection's comparison
	 * manager in parallel, and the call returns once await does.
	 */
	public void saveFieldSecurity(List<FieldPermission> permissions, IProgressMonitor monitor) {
		MultiMap<SalesforceConnection, FieldPermission> groupByConnection = Dtils.toMultiMap(permissions, FieldPermission::getConnection);
		ParallelExecutor executor = new ParallelExecutor("Save Field Security Changes", groupByConnection.size());
		
		for (SalesforceConnection connection : groupByConnection.keySet()) {
			executor.submit(() -> {
				connection.getComparisonManager().saveFieldSecurity(groupByConnection.get(connection), monitor);
			});
		}
		
		executor.await();
	}
	

}
