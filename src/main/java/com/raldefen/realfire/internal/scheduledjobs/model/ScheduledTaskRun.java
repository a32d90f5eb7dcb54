/*
 * Records one executed task with fluent setters: taskId ties the record to its task, the two times
 * bound the run, status holds a RunStatus and details carries free text. No field is checked or
 * derived, and all stay null until set.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

import com.raldefen.dataloader.common.model.RunStatus;

import java.time.ZonedDateTime;

/**
 * The outcome of one task within a run of a scheduled job.
 */
public class ScheduledTaskRun {

	private String taskId;
	private ZonedDateTime startTime;
	private ZonedDateTime endTime;
	/**
	 * Uses the RunStatus type of the dataloader module, so task runs share its status values.
	 */
	private RunStatus status;
	private String details;

	public String getTaskId() {
		return taskId;
	}

	public ScheduledTaskRun setTaskId(String taskId) {
		this.taskId = taskId;
		return this;
	}

	public ZonedDateTime getStartTime() {
		return startTime;
	}

	public ScheduledTaskRun setStartTime(ZonedDateTime startTime) {
		this.startTime = startTime;
		return this;
	}

	public ZonedDateTime getEndTime() {
		return endTime;
	}

	public ScheduledTaskRun setEndTime(ZonedDateTime endTime) {
		this.endTime = endTime;
		return this;
	}

	public RunStatus getStatus() {
		return status;
	}

	public ScheduledTaskRun setStatus(RunStatus status) {
		this.status = status;
		return this;
	}

	public String getDetails() {
		return details;
	}

	public ScheduledTaskRun setDetails(String details) {
		this.details = details;
		return this;
	}

}
