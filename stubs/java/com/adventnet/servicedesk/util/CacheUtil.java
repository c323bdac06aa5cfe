// Stand-in for the host application's CacheUtil: an in-memory cache for the life of the JVM.
package com.adventnet.servicedesk.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtil {
    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static void addToCache(String key, Object value, Object expiry) {
        CACHE.put(key, value);
    }

    public static Object getFromCache(String key) {
        return CACHE.get(key);
    }
}
