/*
 * Each isX method compares identity with one constant, so exactly one is true; a new constant
 * needs its own check and its own details class.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

/**
 * What a task of a scheduled job runs. The task's details hold the JSON of the matching details
 * class (DataloadDetails, AntDetails, ApexDetails, DeploymentDetails).
 */
public enum ScheduledTaskType {
	dataload, ant, apex, deployment;

	public boolean isDataload() {
		return this == dataload;
	}

	public boolean isAnt() {
		return this == ant;
	}

	public boolean isApex() {
		return this == apex;
	}

	public boolean isDeployment() {
		return this == deployment;
	}
}
