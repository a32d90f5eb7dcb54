/*
 * Describes one step inside a ScheduledJob: its name, whether it is active, its ScheduledTaskType,
 * a type-specific details string and an int order. As in ScheduledJob, equality and hashing use
 * only id, and deepClone copies through JsonMapper before assigning a fresh id, but here the name
 * is kept unchanged. The transient job field lets a task refer to a ScheduledJob without that
 * reference being part of the serialised state.
 */
package com.raldefen.realfire.internal.scheduledjobs.model;

import com.raldefen.common.core.json.JsonMapper;
import com.raldefen.common.core.utils.DeepCloneable;
import com.raldefen.realfire.internal.ui.UiUtils;

public class ScheduledTask implements DeepCloneable<ScheduledTask> {

    private String id = UiUtils.appendTimestamp("scheduled-task-");

    private String name;
    private boolean active = true;
    /**
     * New tasks default to active and to the dataload type.
     */
    private ScheduledTaskType type = ScheduledTaskType.dataload;
    /**
     * Type specific instance details
     *
     */
    private String details;
    /**
     * Plain int, so a task whose order is never set sits at 0.
     */
    private int order;

    public ScheduledTaskType getType() {
        return type;
    }

    public ScheduledTask setType(ScheduledTaskType type) {
        this.type = type;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ScheduledTask setDetails(String instance) {
        this.details = instance;
        return this;
    }

    public boolean isActive() {
        return active;
    }

    public ScheduledTask setActive(boolean active) {
        this.active = active;
        return this;
    }

    public String getName() {
        return name;
    }

    public ScheduledTask setName(String name) {
        this.name = name;
        return this;
    }

    private transient ScheduledJob job;

    @Override
    public ScheduledTask deepClone() {
        ScheduledTask copy = JsonMapper.INSTANCE.deepClone(this);
        // Replacing the id keeps the clone from equalling the source task; name, type, details and
        // order stay as copied.
        copy.id = UiUtils.appendTimestamp("scheduled-task-");
        return copy;
    }

    public String getId() {
        return id;
    }

    public ScheduledTask setId(String id) {
        this.id = id;
        return this;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Same scheme as ScheduledJob: 31 + id.hashCode(), or 31 for a null id.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so subclass instances never equal a ScheduledTask.
        if (getClass() != obj.getClass())
            return false;
        ScheduledTask other = (ScheduledTask) obj;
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
        // Leaves details and order out of the text.
        return "ScheduledTask [id=" + id + ", name=" + name + ", active=" + active + ", type=" + type + "]";
    }

    public ScheduledJob getJob() {
        return job;
    }

    public ScheduledTask setJob(ScheduledJob job) {
        this.job = job;
        return this;
    }

    public int getOrder() {
        return order;
    }

    public ScheduledTask setOrder(int order) {
        this.order = order;
        return this;
    }

}
