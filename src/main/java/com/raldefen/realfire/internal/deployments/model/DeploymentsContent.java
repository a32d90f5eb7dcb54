/*
 * Holds a mutable list of Deployment objects that starts out empty.
 */
package com.raldefen.realfire.internal.deployments.model;

import java.util.ArrayList;
import java.util.List;

public class DeploymentsContent {

	private List<Deployment> deployments = new ArrayList<>();

	public List<Deployment> getDeployments() {
		return deployments;
	}

	/**
	 * Keeps the given list itself, not a copy, so later add calls write into the caller's list;
	 * returns this for chaining.
	 */
	public DeploymentsContent setDeployments(List<Deployment> jobs) {
		this.deployments = jobs;
		return this;
	}

	public void add(Deployment migration) {
		deployments.add(migration);
	}

}
