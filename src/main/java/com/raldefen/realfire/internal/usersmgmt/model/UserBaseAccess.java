/*
 * Base for a user's access summary: it holds the user id and the prosets assigned to that user,
 * and renders a multi-line text of the profile and permission sets. The text is built once and
 * kept in prosetsString, which subclasses read and write directly. The protected hooks supply the
 * wording for each entry, and subclasses either override them or replace getProsetsString
 * entirely.
 */
package com.raldefen.realfire.internal.usersmgmt.model;

import com.raldefen.common.core.utils.Dtils;
import com.raldefen.realfire.internal.prosetgroups.model.Proset;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public abstract class UserBaseAccess {
	private String userId;
	private List<Proset> prosets = new ArrayList<>();
	/**
	 * Nothing here clears this when setProsets is called; calling setProsetsString(null) forces
	 * the text to be rebuilt.
	 */
	protected String prosetsString; // cached

	public List<Proset> getProsets() {
		return prosets;
	}

	public UserBaseAccess setProsets(List<Proset> prosets) {
		this.prosets = prosets;
		return this;
	}

	public String getProsetsString() {
		return prosetsString;
	}

	public UserBaseAccess setProsetsString(String prosetsString) {
		this.prosetsString = prosetsString;
		return this;
	}

	/**
	 * The argument is consulted only on the first call and only when the list holds no profile. It
	 * supplies the profile line's label and marks that profile with the false wording.
	 */
	public String getProsetsString(Proset profile) {
		if (prosetsString == null) {
			// Only the first profile in the list is reported; any later ones are ignored.
			Proset userProf = getProsets().stream().filter(p -> p.isProfile()).findFirst().orElse(null);
			List<Proset> pss = getProsets().stream().filter(ps -> ps.isPermset()).collect(Collectors.toList());
			String accessStr = null;
			if (userProf != null)
				accessStr = "Profile: " + userProf.getLabel() + " (" + getProfileFoundString(userProf) + ")";
			else
				accessStr = "Profile: " + profile.getLabel() + " (" + getProfileNotFoundString(profile) + ")";

			// Permission set lines are sorted with Dtils.compareStringsIgnoreCase and joined by
			// newlines. With no permission sets, the text ends in a bare "\n". For example,
			// profile "Std" and permset "X" give "Profile: Std (visible)\nPermSet: X (visible)".
			accessStr += "\n"
					+ pss.stream().map((ps) -> "PermSet: " + ps.getLabel() + " (" + getPermSetFoundString(ps) + ")")
							.sorted(Dtils::compareStringsIgnoreCase).collect(Collectors.joining("\n"));
			prosetsString = accessStr;

		}
		return prosetsString;
	}

	protected String getProfileFoundString(Proset userProf) {
		return getTrueString();
	}

	protected String getProfileNotFoundString(Proset profile) {
		return getFalseString();
	}

	protected String getPermSetFoundString(Proset ps) {
		return getTrueString();
	}

	/**
	 * In the default wording, a found profile or permission set reads as the true string and a
	 * missing profile reads as the false one.
	 */
	protected String getTrueString() { return "visible"; }
	protected String getFalseString() { return "hidden"; }

	
	public String getUserId() {
		return userId;
	}

	public UserBaseAccess setUserId(String userId) {
		this.userId = userId;
		return this;
	}

}
