/*
 * Holds one scheduled job's definition and its latest run outcome as a mutable bean whose setters
 * return the instance so calls can be chained. The job is either cron-based or one-time according
 * to scheduleType, with cron, cronDescription and oneTimeAt carrying the matching schedule data,
 * and it holds a list of ScheduledTask entries. Identity rests only on id: equals and hashCode
 * ignore every other field, so two jobs with the same id match even when their settings differ.
 * deepClone copies through JsonMapper and then gives the copy a fresh id and a prefixed name, so
 * the clone is a distinct job.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.DeepCloneable;
import com.raldefen.dataloader.common.model.RunStatus;
import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

public class ScheduledJob implements DeepCloneable<ScheduledJob> {

    /**
     * Every new instance gets an id from UiUtils.appendTimestamp with the "scheduled-job-" prefix;
     * setId can replace it, and that id alone decides equality.
     */
    private String id = UiUtils.appendTimestamp("scheduled-job-");

    private String name;
    /**
     * New jobs start active and cron-scheduled; both defaults can be changed through the chained
     * setters.
     */
    private boolean active = true;
    private ScheduleType scheduleType = ScheduleType.cron;
    private ZonedDateTime oneTimeAt;
    private String cron;
    private String cronDescription;
    private ZonedDateTime nextRunAt;
    private ZonedDateTime createdAt;
    private RunStatus lastRunStatus;
    /**
     * Starts as an empty list so tasks can be added without a null check; getTasks returns this
     * same list and setTasks stores the given list as is, so changes made through either reference
     * are shared.
     */
    private List<ScheduledTask> tasks = new ArrayList<>();
    private ZonedDateTime lastRunTime;

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public ScheduledJob setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }

    public String getName() {
        return name;
    }

    public ScheduledJob setName(String name) {
        this.name = name;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public ScheduledJob setActive(boolean active) {
        this.active = active;
        return this;
    }

    public ZonedDateTime getNextRunAt() {
        return nextRunAt;
    }

    public ScheduledJob setNextRunAt(ZonedDateTime nextRunAt) {
        this.nextRunAt = nextRunAt;
        return this;
    }

    public List<ScheduledTask> getTasks() {
        return tasks;
    }

    public ScheduledJob setTasks(List<ScheduledTask> tasks) {
        this.tasks = tasks;
        return this;
    }

    public ScheduleType getScheduleType() {
        return scheduleType;
    }

    public ScheduledJob setScheduleType(ScheduleType type) {
        this.scheduleType = type;
        return this;
    }

    public ZonedDateTime getOneTimeAt() {
        return oneTimeAt;
    }

    public ScheduledJob setOneTimeAt(ZonedDateTime oneTimeAt) {
        this.oneTimeAt = oneTimeAt;
        return this;
    }

    public String getCron() {
        return cron;
    }

    public ScheduledJob setCron(String cron) {
        this.cron = cron;
        return this;
    }

    public String getId() {
        return id;
    }

    public ScheduledJob setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public ScheduledJob deepClone() {
        // The copy comes from JsonMapper, then its id is overwritten with a newly generated one so
        // it stays distinct from the source job under equals and hashCode.
        ScheduledJob copy = JsonMapper.INSTANCE.deepClone(this);
        copy.id = UiUtils.appendTimestamp("scheduled-job-");
        // Marks the copy in its name, e.g. a job named "Nightly" clones to "Copy of Nightly".
        copy.setName("Copy of " + copy.getName());
        return copy;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only id feeds the hash: 31 * 1 + id.hashCode(), or 31 when id is null, which keeps it
        // consistent with equals.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class comparison, so a subclass instance never equals a ScheduledJob even with the
        // same id.
        if (getClass() != obj.getClass())
            return false;

        ScheduledJob other = (ScheduledJob) obj;
        // Two null ids count as equal; otherwise the ids are compared with String.equals.
        if (id == null) {
            if (other.id != null)
                return false;
        }
        else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Summarises the scalar schedule fields only; tasks, cronDescription, lastRunStatus and
        // lastRunTime are left out of the text.
        return "ScheduledJob [id=" + id + ", name=" + name + ", active=" + active + ", type=" + scheduleType
                + ", oneTimeAt=" + oneTimeAt + ", cron=" + cron + ", nextRunAt=" + nextRunAt + ", createdAt="
                + createdAt + "]";
    }

    public String getCronDescription() {
        return cronDescription;
    }

    public ScheduledJob setCronDescription(String cronDescription) {
        this.cronDescription = cronDescription;
        return this;
    }

    public ZonedDateTime getLastRunTime() {
        return lastRunTime;
    }

    public ScheduledJob setLastRunTime(ZonedDateTime lastRunTime) {
        this.lastRunTime = lastRunTime;
        return this;
    }

    public RunStatus getLastRunStatus() {
        return lastRunStatus;
    }

    public ScheduledJob setLastRunStatus(RunStatus lastRunStatus) {
        this.lastRunStatus = lastRunStatus;
        return this;
    }

}
