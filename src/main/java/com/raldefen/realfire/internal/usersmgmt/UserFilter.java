/*
 * Mutable filter criteria for the user list with chainable setters: licenses start as an empty
 * list, status starts as "active_only", and the name filter starts null.
 */
package com.raldefen.realfire.internal.usersmgmt;

import java.util.ArrayList;
import java.util.List;

public class UserFilter {

	private List<String> licenses = new ArrayList<>();
	private String status = "active_only";
	private String nameFilter;
	
	public List<String> getLicenses() {
		return licenses;
	}
	public UserFilter setLicenses(List<String> licenses) {
		// The given list is stored as is, not copied.
		this.licenses = licenses;
		return this;
	}
	public String getStatus() {
		return status;
	}
	public UserFilter setStatus(String status) {
		this.status = status;
		return this;
	}
	public String getNameFilter() {
		return nameFilter;
	}
	public UserFilter setNameFilter(String nameFilter) {
		this.nameFilter = nameFilter;
		return this;
	}
	
}
