/*
 * Records one execution of a ScheduledJob: its start and end times, a status that begins as
 * created, free-text details and the ScheduledTaskRun entries collected for it. Setters return the
 * instance for chaining, and with no equals or hashCode override, runs compare by object identity.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ScheduledRun {

    private String id = UiUtils.appendTimestamp("scheduled-run-");

    private ZonedDateTime startTime;
    private ZonedDateTime endTime;
    private RunStatus status = RunStatus.created;
    /**
     * Declared transient, so the reference to the job being run is excluded from the run's
     * serialised state.
     */
    private transient ScheduledJob job;
    private List<ScheduledTaskRun> taskRuns = new ArrayList<>();
    private String details;

    public ZonedDateTime getStartTime() {
        return startTime;
    }

    public ScheduledRun setStartTime(ZonedDateTime startedAt) {
        this.startTime = startedAt;
        return this;
    }

    public ZonedDateTime getEndTime() {
        return endTime;
    }

    public ScheduledRun setEndTime(ZonedDateTime completedAt) {
        this.endTime = completedAt;
        return this;
    }

    public RunStatus getStatus() {
        return status;
    }

    public ScheduledRun setStatus(RunStatus status) {
        this.status = status;
        return this;
    }

    public ScheduledJob getJob() {
        return job;
    }

    public ScheduledRun setJob(ScheduledJob job) {
        this.job = job;
        return this;
    }

    public List<ScheduledTaskRun> getTaskRuns() {
        return taskRuns;
    }

    public ScheduledRun setTaskRuns(List<ScheduledTaskRun> taskRuns) {
        this.taskRuns = taskRuns;
        return this;
    }

    /**
     * Appends to whatever list taskRuns currently holds, including one passed to setTaskRuns; if
     * null was set there, this throws NullPointerException.
     */
    public void add(ScheduledTaskRun taskRun) {
        this.taskRuns.add(taskRun);
    }

    public String getId() {
        return id;
    }

    public ScheduledRun setId(String id) {
        this.id = id;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ScheduledRun setDetails(String details) {
        this.details = details;
        return this;
    }

}
