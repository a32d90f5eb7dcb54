/*
 * Pairs a saved deployment's id with the operation to run on it, with fluent setters.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

/**
 * Details of a deployment task: the id of the saved deployment and the operation (a DeploymentRunOperation name: deploy, validate, retrieve, quickdeploy).
 */
public class DeploymentDetails {

	private String deploymentId;
	/**
	 * Plain text, so nothing here checks that it is one of the listed operation names.
	 */
	private String operation;

	public String getDeploymentId() {
		return deploymentId;
	}

	public DeploymentDetails setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
		return this;
	}

	public String getOperation() {
		return operation;
	}

	public DeploymentDetails setOperation(String operation) {
		this.operation = operation;
		return this;
	}

}
