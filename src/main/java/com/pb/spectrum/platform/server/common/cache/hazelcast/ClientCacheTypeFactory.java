package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.config.EvictionConfig;
import com.hazelcast.config.EvictionPolicy;
import com.hazelcast.config.MapConfig;
import com.hazelcast.config.NearCacheConfig;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;

import java.io.Serializable;
import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A factory to create cache entries which are accessed by the client
 */
public class ClientCacheTypeFactory extends AbstractCacheTypeFactory {
	
	private static final Logger logger = LoggerFactory.getLogger(ClientCacheTypeFactory.class);
	
	/**
	 * Creates a client cache entry which uses the client configured near cache as well
	 * {@inheritDoc}
	 */
	@Override public <K extends Serializable, V extends Serializable> EntityCache<K, V> createCache(
			String schema,
			String name,
			String cacheName,
			Class<V> entityClass, 
			EntityCacheConfiguration configuration, 
			HazelcastInstance hazelcastInstance) 
	{
		// Resolved first so an entity without @Id fails before any map config is added.
		Field keyField = getKeyField(entityClass);

		MapConfig mapConfig = new MapConfig( cacheName );
		// With no configuration or with near cache off, the map uses whatever config Hazelcast
		// already holds for this name.
		if (configuration != null && configuration.isNearCache()) {
			// The configured policy name must match a Hazelcast EvictionPolicy constant, otherwise
			// valueOf throws IllegalArgumentException.
			EvictionPolicy evictionPolicy = EvictionPolicy.valueOf(configuration.getEvictionPolicy().toString());
			EvictionConfig evictionConfig = new EvictionConfig()
					.setEvictionPolicy(evictionPolicy)
					.setMaximumSizePolicy(EvictionConfig.MaxSizePolicy.ENTRY_COUNT)
					;
			// Local copies are dropped when the entry changes elsewhere, so reads do not return
			// stale values.
			NearCacheConfig nearCacheConfig = new NearCacheConfig()
					.setName(cacheName)
					.setInvalidateOnChange(true)
					.setEvictionConfig(evictionConfig)
					.setTimeToLiveSeconds(configuration.getTimeToLive())
					;
			mapConfig.setNearCacheConfig(nearCacheConfig);
			hazelcastInstance.getConfig().addMapConfig(mapConfig);
		}
		logger.debug("Creating client cache: {} {} - {} {}", schema, name, cacheName, configuration);
		IMap<CacheEntryKey, CacheEntry> map = hazelcastInstance.getMap( cacheName );
		
		// No Deletable is passed, so delete() only destroys the map.
		return new HazelcastEntityCache<>(schema, name, map, keyField, entityClass, null);
	}
	
	/**
	 * After Spring sets all of the properties, then register this cache factory with the manager
	 * so that it can be used
	 */
	public void afterPropertiesSet() {
		registerCacheTypeFactory(CacheType.Client, this);
	}
}
