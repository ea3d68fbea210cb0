package com.melrovel.moses.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @Description 本地缓存，带过期时间
 * Callers only ask whether a key still stands, so only its expiry is kept.
 **/
public class CacheManager {

    /**
     * key -> the time in ms at which the entry expires
     */
    private static final Map<String, Long> EXPIRE_AT = new ConcurrentHashMap<>();

    public static void put(String key, Object value, Long timeoutMs) {
        EXPIRE_AT.put(key, System.currentTimeMillis() + timeoutMs);
    }

    public static boolean exists(String key) {
        Long expireAt = EXPIRE_AT.get(key);
        if (expireAt == null) {
            return false;
        }
        if (expireAt <= System.currentTimeMillis()) {
            EXPIRE_AT.remove(key);
            return false;
        }
        return true;
    }
}
