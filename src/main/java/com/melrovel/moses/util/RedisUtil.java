/*
 * Reads strings and hashes from the Redis chosen by the redis.* properties, through one JedisPool
 * that is built here and that MatchRedisUtil also uses. Each read borrows a connection in
 * try-with-resources, and a failure while getting the connection also lands in the catch.
 */
package com.melrovel.moses.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * @Description redis 读取（redis.* 配置）
 * The one-element array passed to each read is set to true when Redis fails; the read then
 * returns null.
 **/
@Component
public class RedisUtil {

    private static final Logger log = LoggerFactory.getLogger(RedisUtil.class);

    protected final JedisPool jedisPool;

    @Autowired
    public RedisUtil(@Value("${redis.host}") String host, @Value("${redis.port}") int port,
                     @Value("${redis.database}") int database) {
        // Uses default pool settings, Jedis's default timeout and no password, on the given
        // database index.
        jedisPool = new JedisPool(new JedisPoolConfig(), host, port, Protocol.DEFAULT_TIMEOUT, null, database);
    }

    public Map<String, String> hgetAll(String key, Boolean[] isRedisExceptionArray) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.hgetAll(key);
        } catch (Exception e) {
            log.error("redis hgetAll 异常, key {}", key, e);
            // For getString a missing key also gives null, so only this flag separates "no value"
            // from "Redis failed". hgetAll gives an empty map for a missing key. The caller's
            // array needs at least one element.
            isRedisExceptionArray[0] = true;
            return null;
        }
    }

    public String getString(String key, Boolean[] isRedisExceptionArray) {
        try (Jedis jedis = jedisPool.getResource()) {
            return jedis.get(key);
        } catch (Exception e) {
            log.error("redis get 异常, key {}", key, e);
            isRedisExceptionArray[0] = true;
            return null;
        }
    }
}
