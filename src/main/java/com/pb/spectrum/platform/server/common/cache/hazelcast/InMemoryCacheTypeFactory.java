/*
 * Builds caches backed by a plain Hazelcast map and registers itself for the in-memory type after
 * Spring wiring; the configuration argument is not read.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.config.MapConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;

import java.io.Serializable;
import java.lang.reflect.Field;

/**
 * An in memory cache entry type factory. Extends the abstract class and then registers with the manager after Springs sets all the values
 */
public class InMemoryCacheTypeFactory extends AbstractCacheTypeFactory {
	@Override public <K extends Serializable, V extends Serializable> EntityCache<K, V> createCache(
			String schema,
			String name,
			String cacheName, 
			Class<V> entityClass, 
			EntityCacheConfiguration configuration, 
			HazelcastInstance hazelcastInstance) {

		// A MapConfig is registered under the cache name only when this lookup returns none.
		MapConfig mapConfig = hazelcastInstance.getConfig().getMapConfig(cacheName);
		if (mapConfig == null) {
			mapConfig = new MapConfig(cacheName);
			hazelcastInstance.getConfig().addMapConfig(mapConfig);
		}
		// Throws IllegalArgumentException when neither the entity class nor its superclasses has
		// an @Id field, before any map is obtained.
		Field keyField = getKeyField(entityClass);

		IMap<CacheEntryKey, CacheEntry> cacheMap = hazelcastInstance.getMap( cacheName );
		return new HazelcastEntityCache<>(schema, name, cacheMap, keyField, entityClass, null);
	}

	/**
	 * Needs the manager setter to have run first, which Spring does before calling this.
	 */
	public void afterPropertiesSet() {
		registerCacheTypeFactory(CacheType.InMemory, this);
	}
}
