/*
 * Wraps one Jedis connection pool, built when the bean is created from the redis.host and
 * redis.port settings read through ConfUtil. Each method borrows a connection in
 * try-with-resources, so it goes back to the pool even when a command throws. The user and token
 * helpers add the Const prefixes to their ids and delegate to hmget and del.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.ConfUtil;
import cn.ps1.aolai.utils.Const;

import java.util.Map;

import org.springframework.stereotype.Service;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;

/**
 * REDIS缓存: 主机和端口来自config.properties
 */
@Service
public class RedisService {

	/**
	 * A missing redis.port makes Integer.parseInt throw here, so the bean cannot be created.
	 */
	private final JedisPool pool = new JedisPool(ConfUtil.getConf("redis.host"),
			Integer.parseInt(ConfUtil.getConf("redis.port")));

	public String get(String key) {
		try (Jedis jedis = pool.getResource()) {
			return jedis.get(key);
		}
	}

	/**
	 * 整个哈希表, 键不存在时为null
	 */
	public Map<String, String> hmget(String key) {
		try (Jedis jedis = pool.getResource()) {
			Map<String, String> map = jedis.hgetAll(key);
			// HGETALL on an absent key yields an empty map, which callers receive as null.
			return map.isEmpty() ? null : map;
		}
	}

	public void hmset(String key, Map<String, String> map, int seconds) {
		try (Jedis jedis = pool.getResource()) {
			jedis.hset(key, map);
			// The expiry is set after the write and covers the whole hash, including fields
			// written earlier.
			jedis.expire(key, seconds);
		}
	}

	public void del(String key) {
		try (Jedis jedis = pool.getResource()) {
			jedis.del(key);
		}
	}

	public Map<String, String> getUserInfo(String userId) {
		return hmget(Const.RDS_USER + userId);
	}

	public void clearToken(Map<String, String> cookies) {
		// The Redis key is built from the "token" cookie value, so a null cookie map throws.
		del(Const.RDS_TOKEN + cookies.get("token"));
	}
}
