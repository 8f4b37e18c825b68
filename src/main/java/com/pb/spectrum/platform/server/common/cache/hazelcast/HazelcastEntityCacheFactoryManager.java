/*
 * Creates schema-scoped cache factories that share one Hazelcast instance and one registry mapping
 * cache types to type factories. The type factories fill that registry by registering themselves
 * during Spring initialisation.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.platform.server.common.cache.EntityCacheFactoryManager;

import java.util.HashMap;
import java.util.Map;

public class HazelcastEntityCacheFactoryManager implements EntityCacheFactoryManager {
	private HazelcastInstance hazelcastInstance;
	private Map<CacheType, CacheTypeFactory> cacheTypeFactories = new HashMap<>();
	
	public void setHazelcastInstance( HazelcastInstance hazelcastInstance ) {
		this.hazelcastInstance = hazelcastInstance;
	}
	
	/**
	 * A second registration for the same type replaces the first. Factories already created see
	 * the change, because they hold this same map.
	 */
	void registerCacheTypeFactory(CacheType cacheType, CacheTypeFactory cacheTypeFactory) {
		cacheTypeFactories.put(cacheType, cacheTypeFactory);
	}

	@Override
	public EntityCacheFactory create( String namespace ) {
		return new HazelcastEntityCacheFactory( namespace, hazelcastInstance, cacheTypeFactories );
	}
}
