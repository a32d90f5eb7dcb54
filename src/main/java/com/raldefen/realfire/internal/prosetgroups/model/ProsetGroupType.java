/*
 * Apart from user_defined, the constants come in families. For example, all_custom,
 * all_custom_profiles and all_custom_permsets give a combined rule plus one rule for each proset
 * kind.
 */
package com.raldefen.realfire.internal.prosetgroups.model;

/**
 * How a proset group selects its prosets: a user defined group lists them, the other kinds match
 * prosets by type, license, name or custom flag (see ProsetGroup.isProsetMatches).
 */
public enum ProsetGroupType {
	all, all_profiles, all_permsets,
	all_partner_licensed, all_community_licensed, all_salesforce_licensed,
	user_defined,
	all_admins, all_service, all_sales, all_readonly,
	all_custom, all_custom_profiles, all_custom_permsets,
	all_standard, all_standard_profiles, all_standard_permsets;
}
