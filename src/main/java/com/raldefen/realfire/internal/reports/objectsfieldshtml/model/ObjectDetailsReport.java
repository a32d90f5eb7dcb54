/*
 * Carries the data for an objects-and-fields report: org name, username, a list of SobjectDetails
 * and a creation time, and implements JsonSerializable. Each setter returns this instance so calls
 * can be chained.
 */
package com.raldefen.realfire.internal.reports.objectsfieldshtml.model;

import com.raldefen.common.core.json.JsonSerializable;
import com.raldefen.realfire.internal.connection.model.sobject.SobjectDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ObjectDetailsReport implements JsonSerializable {
	private String orgName;
	private String username;
	/**
	 * Starts empty and mutable so addSobject works at once; after setSobjects, later adds go into
	 * the caller's list instead.
	 */
	private List<SobjectDetails> sobjects = new ArrayList<>();
	/**
	 * Defaults to construction time unless setCreatedAt replaces it.
	 */
	private Date createdAt = new Date();

	public List<SobjectDetails> getSobjects() {
		return sobjects;
	}

	public ObjectDetailsReport setSobjects(List<SobjectDetails> sobjects) {
		this.sobjects = sobjects;
		return this;
	}

	public ObjectDetailsReport addSobject(SobjectDetails sobject) {
		sobjects.add(sobject);
		return this;
	}

	public String getOrgName() {
		return orgName;
	}

	public ObjectDetailsReport setOrgName(String orgName) {
		this.orgName = orgName;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public ObjectDetailsReport setUsername(String username) {
		this.username = username;
		return this;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public ObjectDetailsReport setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
		return this;
	}
}
