/*
 * Enumerates run states with display labels and predicates; created and processing are the only
 * states not counted as finished.
 */
package com.raldefen.dataloader.common.model;

/**
 * State of a dataload run (and of a DML job that runs through one), as written by the dataloader
 * into the run file.
 */
public enum RunStatus {
	created("Created"), processing("Processing"), completed("Completed"), success("Success"),
	completed_with_errors("Completed with Errors"), error("Error"), cancelled("Cancelled"), skipped("Skipped");

	private final String label;

	RunStatus(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * True once the run has stopped, whatever the outcome.
	 */
	public boolean isFinished() {
		// Written as an exclusion, so every other constant, including skipped, cancelled and any
		// added later, counts as finished.
		return this != created && this != processing;
	}

	/**
	 * True only for completed itself; success and completed_with_errors are separate constants and
	 * give false here.
	 */
	public boolean isCompleted() {
		return this == completed;
	}

	public boolean isCompletedWithErrors() {
		return this == completed_with_errors;
	}

	public boolean isErrored() {
		return this == error;
	}

	public boolean isSkipped() {
		return this == skipped;
	}
}
