/*
 * Holds one data-history entry: connection, sobject, action, and target type and URL, plus an id
 * and a timestamp set at construction. Setters return this, so an entry can be built in one
 * chained expression. Equality and hashing depend on the id alone.
 */
package com.raldefen.realfire.internal.view.datahistory.model;

import com.raldefen.realfire.internal.ui.UiUtils;

import java.time.ZonedDateTime;

public class DataHistoryItem {
    /**
     * Defaults to a fresh value from UiUtils.randomUuid(), so two entries built without setId are
     * distinct under equals.
     */
    private String id = UiUtils.randomUuid();
    private String connection;
    private String sobject;
    private String action;
    private String targetType;
    private String targetUrl;
    /**
     * Set to the current time in the system default zone when the object is created, unless
     * replaced through setActivityDatetime.
     */
    private ZonedDateTime activityDatetime = ZonedDateTime.now();

    public String getId() {
        return id;
    }

    public DataHistoryItem setId(String id) {
        this.id = id;
        return this;
    }

    public String getConnection() {
        return connection;
    }

    public DataHistoryItem setConnection(String connection) {
        this.connection = connection;
        return this;
    }

    public String getAction() {
        return action;
    }

    public DataHistoryItem setAction(String action) {
        this.action = action;
        return this;
    }

    public String getTargetType() {
        return targetType;
    }

    public DataHistoryItem setTargetType(String targetType) {
        this.targetType = targetType;
        return this;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public DataHistoryItem setTargetUrl(String target) {
        this.targetUrl = target;
        return this;
    }

    public ZonedDateTime getActivityDatetime() {
        return activityDatetime;
    }

    public DataHistoryItem setActivityDatetime(ZonedDateTime activityDatetime) {
        this.activityDatetime = activityDatetime;
        return this;
    }

    /**
     * Hashes only the id, matching equals; a null id hashes to 31 (31 * 1 + 0).
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
            + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    /**
     * Two entries are equal when they have the same class and their ids are equal or both null;
     * every other field is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        DataHistoryItem other = (DataHistoryItem) obj;
        if (id == null) {
            if (other.id != null) {
                return false;
            }
        } else if (!id.equals(other.id)) {
            return false;
        }
        return true;
    }

    public String getSobject() {
        return sobject;
    }

    public DataHistoryItem setSobject(String sobject) {
        this.sobject = sobject;
        return this;
    }

    /**
     * The check ignores case, so a target type of FILE or File also counts; a null target type
     * returns false.
     */
    public boolean isFile() {
        return "file".equalsIgnoreCase(targetType);
    }

}
