/*
 * Pairs a cached value with an absolute expiry instant; the seconds-based constructor counts the
 * TTL from now, and isExpired tests that instant through UiUtils.isInPast.
 */
package com.raldefen.realfire.internal.ui;

import java.time.ZonedDateTime;

/**
 * Cache entry with expiration time
 */
class CacheEntry {
    private ZonedDateTime expiresAt;
    private Object value;

    public CacheEntry(Object value, int ttlSeconds) {
        this(value, ZonedDateTime.now().plusSeconds(ttlSeconds));
    }
    
    public CacheEntry(Object value, ZonedDateTime expiresAt) {
        this.expiresAt = expiresAt;
        this.value = value;
    }

    public boolean isExpired() {
        return UiUtils.isInPast(expiresAt);
    }

	public Object getValue() {
		return value;
	}
}
