/*
 * Adds writes and a lock to RedisUtil's reads, for the Redis chosen by the match.redis.*
 * properties. The constructor passes these settings to RedisUtil, which builds the pool that this
 * class uses through the protected jedisPool. Each method borrows a connection in
 * try-with-resources, so the connection returns to the pool on every path. Exceptions raised
 * inside the try are logged and answered with false, while unlock returns nothing. lock and unlock
 * form a pair keyed by the same value: lock sets the key only while it is absent and gives it an
 * expiry, and unlock deletes the key only while it still holds that value.
 */
package com.melrovel.moses.util;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.params.SetParams;

/**
 * @Description match 集群 redis（match.redis.* 配置），读取同 RedisUtil，另有写入与分布式锁
 **/
@Component
public class MatchRedisUtil extends RedisUtil {

    private static final Logger log = LoggerFactory.getLogger(MatchRedisUtil.class);

    /**
     * Deletes the lock only while it still holds the given value.
     */
    private static final String UNLOCK_SCRIPT =
            "if redis.call('get', KEYS[1]) == ARGV[1] then return redis.call('del', KEYS[1]) else return 0 end";

    @Autowired
    public MatchRedisUtil(@Value("${match.redis.host}") String host, @Value("${match.redis.port}") int port,
                          @Value("${match.redis.database}") int database) {
        super(host, port, database);
    }

    /**
     * @param seconds 过期时间，-1 不过期
     */
    public boolean setString(String key, String value, int seconds) {
        try (Jedis jedis = jedisPool.getResource()) {
            // A value of -1 uses plain SET, which keeps the key with no expiry and drops any
            // earlier TTL. Any other value goes to SETEX. Redis rejects zero or negative seconds,
            // that error lands in the catch, and the method returns false.
            String result = seconds == -1 ? jedis.set(key, value) : jedis.setex(key, seconds, value);
            return "OK".equals(result);
        } catch (Exception e) {
            log.error("redis set 异常, key {}", key, e);
            return false;
        }
    }

    public boolean hset(String key, String field, String value) {
        try (Jedis jedis = jedisPool.getResource()) {
            // HSET's reply counts only new fields and is 0 for an overwrite, so success means no
            // exception was raised, not a particular reply.
            jedis.hset(key, field, value);
            return true;
        } catch (Exception e) {
            log.error("redis hset 异常, key {}", key, e);
            return false;
        }
    }

    public boolean hmset(String key, Map<String, String> map) {
        try (Jedis jedis = jedisPool.getResource()) {
            return "OK".equals(jedis.hmset(key, map));
        } catch (Exception e) {
            log.error("redis hmset 异常, key {}", key, e);
            return false;
        }
    }

    /**
     * Tries SET NX EX until it succeeds or waitMillis has passed.
     */
    public boolean lock(String key, int expireSeconds, Long waitMillis, String value) {
        // The deadline is fixed before the first try. A null waitMillis fails on unboxing here,
        // outside the try. Example: waitMillis 250 gives attempts at about 0, 100 and 200 ms;
        // after the third sleep it is 300 ms or later, so the loop ends and the method returns
        // false.
        long deadline = System.currentTimeMillis() + waitMillis;
        try (Jedis jedis = jedisPool.getResource()) {
            do {
                // NX and EX in one command mean the key is created only if it is absent and always
                // with a lifetime. A holder that stops without unlocking leaves a lock that
                // expires after expireSeconds.
                if ("OK".equals(jedis.set(key, value, SetParams.setParams().nx().ex(expireSeconds)))) {
                    return true;
                }
                // The method sleeps while it keeps the pooled connection. An interrupt raises
                // InterruptedException, which the catch logs, and the method then returns false.
                Thread.sleep(100);
            } while (System.currentTimeMillis() < deadline);
        } catch (Exception e) {
            log.error("redis lock 异常, key {}", key, e);
        }
        // Reached both when the deadline passes and after any caught error.
        return false;
    }

    public void unlock(String key, String value) {
        try (Jedis jedis = jedisPool.getResource()) {
            // A caller whose lock has expired and been taken by another holder with another value
            // deletes nothing. The test shows this with the values "other" and "mine".
            jedis.eval(UNLOCK_SCRIPT, Collections.singletonList(key), Collections.singletonList(value));
        } catch (Exception e) {
            log.error("redis unlock 异常, key {}", key, e);
        }
    }
}
