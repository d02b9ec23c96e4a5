/*
 * Keeps named least-recently-used caches in one static map. Both methods lock the class, which
 * guards that map and the maps inside it.
 */
package com.adventnet.servicedesk.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named in-memory caches, each dropping its least recently used entry past its size.
 */
public class CacheUtil
{
    private static final int DEFAULT_SIZE = 1000;
    private static final Map<String, Map<String, Object>> CACHES = new HashMap<String, Map<String, Object>>();

    /**
     * Caches an entry; maxSize (default 1000) bounds the cache when the call creates it.
     */
    public static synchronized void addToLRUCache(String cacheName, String key, Object value, Integer maxSize)
    {
        Map<String, Object> cache = CACHES.get(cacheName);
        if (cache == null)
        {
            // The bound is fixed when the cache is first created; a maxSize passed on later calls
            // for the same name is ignored.
            final int size = maxSize == null ? DEFAULT_SIZE : maxSize;
            // Access order (the true flag) moves an entry to the end on each put or get, and
            // removeEldestEntry runs after each put, e.g. with size 2, putting a, b and then c
            // drops a.
            cache = new LinkedHashMap<String, Object>(16, 0.75f, true)
            {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Object> eldest)
                {
                    return size() > size;
                }
            };
            CACHES.put(cacheName, cache);
        }
        cache.put(key, value);
    }

    public static synchronized boolean checkLRUCacheContainsKey(String cacheName, String key)
    {
        Map<String, Object> cache = CACHES.get(cacheName);
        return cache != null && cache.containsKey(key);
    }
}
