package com.raldefen.realfire.internal.usersmgmt;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.connection.model.query.UserRecord;
import com.raldefen.realfire.internal.usersmgmt.model.UserRoleRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Role hierarchy built lazily from a flat role list; tree and id index are built on first use
 * only.
 */
public class UserRoleTree {

	private List<UserRoleRecord> roles;
	private List<UserRoleRecord> rootRoles;
	private Map<String, UserRoleRecord> roleIndex;

	public UserRoleTree(List<UserRoleRecord> roles) {
		this.roles = roles;
	}

	/*
	 * Returns the role with given id, or null if id is blank or unknown.
	 */
	public UserRoleRecord getRoleById(String id) {
		if(Dtils.isBlank(id))
			return null;
		return indexById().get(id);
	}
	
	/**
	 * Returns all top level roles.
	 * 
	 * If roles are not yet constructed as parent-child hierarchy, then constructs them and then returns.
	 */
	public List<UserRoleRecord> getRootRoles() {

		if (rootRoles == null) {
			rootRoles = new ArrayList<>();
			// A role whose parent id is not found is neither a root nor anyone's child, so it
			// drops out of the tree.
			for (UserRoleRecord role : roles) {
				if (Dtils.isBlank(role.getParentRoleId())) {
					rootRoles.add(role);
				} else {
					UserRoleRecord parentRole = indexById().get(role.getParentRoleId());
					if (parentRole != null)
						parentRole.addChild(role);
					else
						System.out.println("Parent role is null " + role);
				}
			}
			
			// Counts are computed only after every child is linked, so each subtree is complete.
			for(UserRoleRecord role: rootRoles) {
				role.updateCumulativeChildrenCount();
			}
		}

		return rootRoles;
	}

	private Map<String, UserRoleRecord> indexById() {

		if (roleIndex == null) {
			// Ids are matched ignoring case.
			roleIndex = Dtils.newMapIgnoreCase();
			for (UserRoleRecord r : roles) {
				if (Dtils.isBlank(r.getId()))
					System.out.println("Role id is null" + r);
				roleIndex.put(r.getId(), r);
			}
		}

		return roleIndex;
	}

	public List<UserRoleRecord> getRoles() {
		return roles;
	}

	
	/**
	 * Iterates through all users and updates number of users assigned to roles
	 * @param users
	 */
	public void countAssignedUsers(List<UserRecord> users) {
		
		// Reset first so repeated calls recount rather than add to earlier totals.
		for(UserRoleRecord role: roles) {
			role.setAssignedUsers(0);
		}
		
		for(UserRecord user: users) {
			// Users with a blank or unknown role id are not counted anywhere.
			UserRoleRecord role = getRoleById(user.getRoleId());
			if(role != null)
				role.incrementAssignedUsers();
		}
		
	}
	
}
