/*
 * Keeps the list of saved analysis jobs. add appends in place, while delete builds a new list
 * without each job equal by id to one in the given list, so a list taken earlier from getProfiles
 * keeps the deleted jobs.
 */
package com.raldefen.realfire.internal.fielddataanalysis.model;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FieldDataAnalysisContent {

	private List<FieldDataAnalysisJob> profiles = new ArrayList<>();

	public List<FieldDataAnalysisJob> getProfiles() {
		return profiles;
	}

	public FieldDataAnalysisContent setProfiles(List<FieldDataAnalysisJob> items) {
		this.profiles = items;
		return this;
	}

	public void add(FieldDataAnalysisJob req) {
		profiles.add(req);
	}

	public void delete(List<FieldDataAnalysisJob> toBeDeleted) {
		profiles = profiles.stream().filter(item -> !toBeDeleted.contains(item)).collect(Collectors.toList());
	}

}
