package com.raldefen.realfire.internal.ui;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 *
 * Thread-safe expiring cache implementation
 */
public class ExpiringCache {

	public static final ExpiringCache INSTANCE = new ExpiringCache();
	
    private final Cache<Object, CacheEntry> cache;
    private int defaultTtlSeconds;

    /**
     * A thread-safe caching implementation with built-in expiration
     */
    private ExpiringCache() {
        // Caps the cache at 300 * 1024 * 1024 = 314,572,800 entries, counted as entries rather
        // than bytes.
        this(300 * 1024 * 1024);
    }
    /**
     * A thread-safe caching implementation with built-in expiration
     *
     * @param cacheSize Maximum number of entries in the cache
     */
    public ExpiringCache(int cacheSize) {
        // Uses 24 hours as the default TTL, i.e. 1440 minutes or 86400 seconds.
        this(cacheSize, UiUtils.minutesToSeconds(24 * 60)); // 24 hours
    }
    
    /**
     * Caffeine evicts every entry defaultTtlSeconds after it is written, so a per-entry TTL can
     * shorten an entry's lifetime but not extend it past that point.
     */
    public ExpiringCache(int cacheSize, int defaultTtlSeconds) {
        this.defaultTtlSeconds = defaultTtlSeconds;
        this.cache = Caffeine.newBuilder()
                .maximumSize(cacheSize)
                .expireAfterWrite(defaultTtlSeconds, TimeUnit.SECONDS)
                .recordStats()
                .build();
    }

    /**
     * Puts a value in the cache with the default TTL
     *
     * @param key The cache key
     * @param value The value to cache
     */
    public ExpiringCache put(String key, Object value) {
        return put(key, value, this.defaultTtlSeconds);
    }

    /**
     * Puts a value in the cache with a specific TTL
     *
     * @param key The cache key
     * @param value The value to cache
     * @param ttlSeconds Time-to-live in seconds
     */
    public ExpiringCache put(String key, Object value, int ttlSeconds) {
    	// Storing null counts as a removal, because the cache holds no null values.
    	if (value == null) {
    		remove(key);
    	} else {
	        cache.put(key, new CacheEntry(value, ttlSeconds));
    	}

        return this;
    }

    /**
     * Retrieves a value from the cache
     *
     * @param key The cache key
     * @return The cached value or null if not present or expired
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, Class<T> clazz) {
        CacheEntry cacheEntry = cache.getIfPresent(key);
        if (cacheEntry != null) {
            // An entry past its own TTL is removed on read, even if Caffeine has not evicted it
            // yet.
            if (cacheEntry.isExpired()) {
                remove(key);
                return null;
            }
            return (T) cacheEntry.getValue();
        }
        return null;
    }


    /**
     * Removes an entry from the cache
     *
     * @param key The cache key
     * @return 1 if an entry was removed, otherwise 0
     */
    public int remove(String key) {
        // Returns 1 only if the key was present just before the invalidate call.
        boolean removed = cache.getIfPresent(key) != null;
        cache.invalidate(key);
        return removed ? 1 : 0;
    }

    /**
     * Removes all entries whose key starts with the given prefix
     *
     * @param prefix The key prefix
     * @return the number of entries removed
     */
    public int removeByPrefix(String prefix) {
    	AtomicInteger removed = new AtomicInteger();
    	
    	// Keys are compared through toString, and iterating the concurrent map view while removing
    	// entries is permitted.
    	cache.asMap().keySet().forEach(k -> {
    		
    		if (k.toString().startsWith(prefix)) {
    			removed.addAndGet(remove(k.toString()));
    		}
    		
    	});
    	
        return removed.get();
    }

    /**
     * Checks if a key is present in the cache
     *
     * @param key The cache key
     * @return true if the key is present
     */
    public boolean contains(String key) {
    	
    	if (cache.getIfPresent(key) != null) {
    		return true;
    	}
    	
        return false;
    }

}
