package com.valdanix.util.redis;

/**
 * The central cache (Redis) shared by the services.
 */
public interface ICentralCacheService {

    /**
     * One field of the hash at key, or null when there is none.
     */
    <T> T getMapField(String key, String field, Class<T> clazz);
}
