/*
 * Role record read through the inherited getString field lookup. It also acts as a node in a role
 * tree. Callers attach children with addChild, tally users with incrementAssignedUsers, and then
 * call updateCumulativeChildrenCount on the root. That call recursively stores each node's number
 * of descendants. getCumulativeChildrenCount returns only the last stored value, which is 0 until
 * an update runs.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.common.core.model.ChildrenProvider;
import com.raldefen.realfire.internal.common.SearchQuery;
import com.raldefen.realfire.internal.connection.model.query.SfdcRecord;

import java.util.ArrayList;
import java.util.List;

public class UserRoleRecord extends SfdcRecord implements ChildrenProvider<UserRoleRecord> {
	private int assignedUsers;
	/**
	 * The list is returned directly by getChildren, so changes made through it affect the tree.
	 */
	private List<UserRoleRecord> children = new ArrayList<>();
	private int cumulativeChildrenCount = 0;
	
	@Override
	public List<UserRoleRecord> getChildren() {
		return children;
	}

	public void setSearcher(SearchQuery searcher) {}

	public String getParentRoleId() {
		return getString("ParentRoleId");
	}

	public void addChild(UserRoleRecord child) {
		this.children.add(child);
	}

	public int getAssignedUsers() {
		return assignedUsers;
	}

	public UserRoleRecord setAssignedUsers(int assigned) {
		this.assignedUsers = assigned;
		return this;
	}

	/**
	 * Lets a caller count users one at a time while scanning assignments, as an alternative to
	 * setting the total once.
	 */
	public void incrementAssignedUsers() {
		this.assignedUsers += 1;
	}
	
	public int getCumulativeChildrenCount() {
		return cumulativeChildrenCount;
	}

	// recomputes and returns the number of all descendants
	public int updateCumulativeChildrenCount() {
		// The counter is reset first so that repeated calls recompute rather than add to a
		// previous total.
		cumulativeChildrenCount = 0;
		this.children.forEach((ch) -> {cumulativeChildrenCount += calculateCount(ch);});
		return cumulativeChildrenCount;
	}

	/**
	 * Each child counts as itself plus all of its descendants. For example, a root whose only
	 * child A has two leaf children gets 2 for A and then 3 for the root. The recursion also
	 * refreshes every descendant's stored count, and it assumes the children links form no cycle.
	 */
	private int calculateCount(UserRoleRecord desc) {
		int cnt = desc.updateCumulativeChildrenCount(); // will return zero if no children
		cnt+=1;
		return cnt;
	}
	
	@Override
	public String getDeveloperName() {
		return getString("DeveloperName");
	}
}
