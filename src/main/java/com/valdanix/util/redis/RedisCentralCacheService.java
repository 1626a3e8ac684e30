/*
 * Reads one hash field from Redis through StringRedisTemplate. Its hash values come back as
 * strings, so clazz must be String or a supertype. A missing field returns null, which cast passes
 * through.
 */
package com.valdanix.util.redis;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

@Service
public class RedisCentralCacheService implements ICentralCacheService {

    @Autowired
    private StringRedisTemplate redisTemplate;

    @Override
    public <T> T getMapField(String key, String field, Class<T> clazz) {
        return clazz.cast(redisTemplate.opsForHash().get(key, field));
    }
}
