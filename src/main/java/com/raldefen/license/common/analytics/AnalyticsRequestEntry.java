/*
 * One statistics entry with its kind, an optional page and error message and stack trace as text,
 * and its creation time; all setters chain, and nothing here ties page or the error fields to a
 * particular type.
 */
package com.raldefen.license.common.analytics;

import java.time.ZonedDateTime;

/**
 * One usage statistics entry: session begin or end, a screen shown, or an error.
 */
public class AnalyticsRequestEntry {
    private AnalyticsType type;
    private String page;
    private String errorMessage;
    private String errorStacktrace;
    /**
     * Set to the current time in the system default zone when the entry object is created, not
     * when it is sent; setCreatedAt replaces it and accepts null.
     */
    private ZonedDateTime createdAt = ZonedDateTime.now();

    public AnalyticsType getType() {
        return type;
    }

    public AnalyticsRequestEntry setType(AnalyticsType type) {
        this.type = type;
        return this;
    }

    public String getPage() {
        return page;
    }

    public AnalyticsRequestEntry setPage(String page) {
        this.page = page;
        return this;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public AnalyticsRequestEntry setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        return this;
    }

    public String getErrorStacktrace() {
        return errorStacktrace;
    }

    public AnalyticsRequestEntry setErrorStacktrace(String errorStacktrace) {
        this.errorStacktrace = errorStacktrace;
        return this;
    }

    public ZonedDateTime getCreatedAt() {
        return createdAt;
    }

    public AnalyticsRequestEntry setCreatedAt(ZonedDateTime createdAt) {
        this.createdAt = createdAt;
        return this;
    }
}
