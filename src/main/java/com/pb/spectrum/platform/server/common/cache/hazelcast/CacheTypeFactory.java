package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;

import java.io.Serializable;

/**
 * Cache type factory : creates a cache using the given cache type (e.g. in memory versus client-server etc)
 */
public interface CacheTypeFactory {
	/**
	 * Create the cache
	 * @param schema the schema or namespace of the cache
	 * @param name the name of the cache
	 * @param cacheName the actual cache name (composed of schema and name)
	 * @param entityClass the entity class
	 * @param configuration the cache configuration parameters
	 * @param hazelcastInstance the cache instance (provider of caches)
	 * @param <K> key type
	 * @param <V> value type
	 * @return the constructed cache 
	 */
	<K extends Serializable, V extends Serializable> EntityCache<K, V> createCache(
			String schema, 
			String name, 
			String cacheName, 
			Class<V> entityClass, 
			EntityCacheConfiguration configuration, 
			HazelcastInstance hazelcastInstance);
}
