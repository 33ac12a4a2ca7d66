package com.af.plugins.timeoutReturn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Stand-in for the host application's TimeCache: keeps the latest value under each key in memory.
 */
public class TimeCache {
    private static Logger logger = Logger.getLogger(TimeCache.class);

    private final Map<String, JSONObject> cache = new ConcurrentHashMap<>();

    public void setCahce(String key, JSONObject value) {
        logger.info("缓存 " + key + " = " + value);
        cache.put(key, value);
    }

    public JSONObject getCache(String key) {
        return cache.get(key);
    }
}
