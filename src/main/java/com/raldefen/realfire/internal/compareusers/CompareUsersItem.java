/*
 * One comparison cell: the access held by one user for one entity on one connection. getKey and
 * getAccessCode are computed on first call and cached.
 */
package com.raldefen.realfire.internal.compareusers;

import com.raldefen.realfire.internal.compareusers.model.CompareUsersBaseAccess;
import com.raldefen.realfire.internal.connection.SalesforceConnection;

public class CompareUsersItem {

	private SalesforceConnection connection;
	private String userId;
	private String entityName;
	private Object access;
	private String cachedKey;
	private String cachedAccessCode;

	public CompareUsersItem(SalesforceConnection connection, String userId, String entityName, Object access) {
		this.connection = connection;
		this.userId = userId;
		this.entityName = entityName;
		this.access = access;
	}

	public Object getAccess() {
		return access;
	}

	/**
	 * Putting the connection's config id in the key keeps the same user and entity on different
	 * connections apart, e.g. "cfg1-005A-Account".
	 */
	public String getKey() {
		if(this.cachedKey == null) {
			this.cachedKey = connection.getConfigId() + "-" + userId + "-" + entityName;
		}
		return this.cachedKey;
	}

	public String getAccessCode() {
		if(this.cachedAccessCode == null)
			this.cachedAccessCode = computeAccessCode();
		return this.cachedAccessCode;
	}

	/**
	 * A null access gives an empty code, CompareUsersBaseAccess values supply their own code, and
	 * other values such as raw User field values use toString.
	 */
	private String computeAccessCode() {
		if(access==null)
			return "";
		else if(access instanceof CompareUsersBaseAccess) 
			return ((CompareUsersBaseAccess)access).getAccessCode();
		else 
			return access.toString();
	}

}
