/*
 * Lists the states a deployment can be in, each with a display label, and groups them through
 * predicates; getLabel and getUILabel return the same text.
 */
package com.raldefen.realfire.internal.deployments.model;

import com.raldefen.common.core.utils.UILabelProvider;

public enum DeploymentStatus implements UILabelProvider {
	created("Created"),
	pending("Pending"),
	in_progress("In Progress"),
	error("Error"),
	canceled("Canceled"),
	canceling("Canceling"),
	completed("Completed"),
	completed_with_errors("Completed with Errors"),
	unknown("Unknown");

	private String label;
	
	private DeploymentStatus(String label){
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}

	/**
	 * Counts completed_with_errors as a success as well as completed, while error and canceled are
	 * not.
	 */
	public boolean isSuccess() {
		if (this == completed || this == completed_with_errors)
			return true;
		else
			return false;
	}

	/**
	 * Only terminal states answer true: created, pending, in_progress, canceling and unknown all
	 * answer false, so a deployment that is still canceling is not yet finished.
	 */
	public boolean isFinished() {
		if (this == error || this == completed || this == completed_with_errors || this == canceled)
			return true;
		else
			return false;
	}

	@Override
	public String getUILabel() {
		return label;
	}

	public boolean isCompleted() {
		if (this == completed)
			return true;
		else
			return false;
	}

	public boolean isError() {
		if (this == error)
			return true;
		else
			return false;
	}

	public boolean isCanceling() {
		if (this == canceling)
			return true;
		else
			return false;
	}
}
