/*
 * Defines a named group of profiles and permission sets tied to a connection, together with the
 * rule that decides whether a given Proset belongs to it. Each group receives a random UUID at
 * construction, and that id alone decides equality; no setter changes it. The type defaults to
 * user_defined, where membership comes from the explicit items list. Every other type is a fixed
 * rule over the candidate's name, license, type or custom flag.
 */
package com.raldefen.realfire.internal.prosetgroups.model;

import com.raldefen.common.core.utils.Dtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ProsetGroup {
	/**
	 * Because the id is random, two groups with the same name, type and items are still unequal.
	 */
	private String id = UUID.randomUUID().toString();
	private String name;
	private String connectionId;

	private List<Proset> items = new ArrayList<Proset>();
	private ProsetGroupType type = ProsetGroupType.user_defined;

	public ProsetGroup() {
	}

	public ProsetGroup(ProsetGroupType list, String pName) {
		this.type = list;
		this.name = pName;
	}

	public String getName() {
		return name;
	}

	public ProsetGroup setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * Returns the stored list itself, so adding or removing through it changes which prosets a
	 * user_defined group matches.
	 */
	public List<Proset> getItems() {
		return items;
	}

	public ProsetGroup setItems(List<Proset> items) {
		this.items = items;
		return this;

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ProsetGroup other = (ProsetGroup) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String getConnectionId() {
		return connectionId;
	}

	public ProsetGroup setConnectionId(String connectionId) {
		this.connectionId = connectionId;
		return this;
	}

	public String getId() {
		return id;
	}

	public ProsetGroupType getType() {
		return type;
	}

	public ProsetGroup setType(ProsetGroupType type) {
		this.type = type;
		return this;
	}

	/**
	 * The candidate's name is decoded and lowercased once, and its license is lowercased or left
	 * null. The local type shadows the field, and the switch reads the field through this.type; a
	 * null group type makes the switch throw NullPointerException.
	 */
	public boolean isProsetMatches(Proset proset) {
		boolean flag = false;
		String prosetName = Dtils.urlDecode(proset.getName()).toLowerCase();
		String license = proset.getLicense() == null ? null : proset.getLicense().toLowerCase();
		ProsetType type  = proset.getType();
		switch (this.type) {
		case all:
			// save on processing for this special option. Select all.
			return true;
		case all_profiles:
			if (type == ProsetType.profile) {
				flag = true;
			}
			break;
		case all_permsets:
			if (type == ProsetType.permset) {
				flag = true;
			}
			break;
		case all_partner_licensed:
			// A null license counts as a match for every license-based rule, so a proset without a
			// license appears in all three of these groups.
			if (license == null || license.contains("partner")) {
				flag = true;
			}
			break;
		case all_community_licensed:
			if (license == null || license.contains("license")) {
				flag = true;
			}
			break;
		case all_salesforce_licensed:
			if (license == null || license.contains("salesforce")) {
				flag = true;
			}
			break;
		case user_defined:
			// An item matches when its name equals the decoded candidate name, ignoring case, and
			// its type equals the candidate's type, or the candidate has no type. Item names are
			// compared as stored, without decoding. For example, a profile named "Read Only"
			// matches an item named "read only" of type profile, but not one of type permset.
			flag = items.stream()
			.filter(item -> 
			(type == null || item.getType()  == type)
			&&
			item.getName().equalsIgnoreCase(prosetName)
			)
			.findFirst().isPresent();
			break;
		case all_admins:
			// These are plain substring tests on the lowercased name, so they can over-match:
			// "Salesforce Platform User" contains "sales" and falls into all_sales.
			flag = prosetName.contains("admin");
			break;
		case all_service:
			flag = prosetName.contains("service");
			break;
		case all_sales:
			flag = prosetName.contains("sales");
			break;
		case all_readonly:
			// Only the spellings "readonly" and "read only" are accepted; "read-only" does not
			// match.
			if (prosetName.contains("readonly") || prosetName.contains("read only") ) {
				flag = true;
			}
			break;
		case all_custom:
			flag = proset.isCustom();
			break;
		case all_custom_profiles:
			if (type == ProsetType.profile && proset.isCustom()) {
				flag = true;
			}
			break;
		case all_custom_permsets:
			if (type == ProsetType.permset && proset.isCustom()) {
				flag = true;
			}
			break;
		case all_standard:
			flag =  !proset.isCustom();
			break;
		case all_standard_profiles:
			if (type == ProsetType.profile && !proset.isCustom()) {
				flag = true;
			}
			break;
		case all_standard_permsets:
			if (type == ProsetType.permset && !proset.isCustom()) {
				flag = true;
			}
			break;
		}
		// Only the all case returns early; each other case leaves flag false unless its condition
		// held.
		return flag;
	}

}
