/*
 * Checks that the configuration handed to getCache picks the cache type. A ClientConfiguration
 * yields a map with an LRU near cache living 60 seconds. A plain getCache in the same namespace
 * yields a map with no near cache. A manager with only the in-memory type factory refuses a client
 * cache.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.config.NearCacheConfig;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;

import org.junit.Test;

import static org.junit.Assert.*;

public class ClientCacheTypeFactoryTest extends AbstractEmbeddedMemberTest {

	@Test
	public void clientCacheGetsItsNearCacheBesideInMemoryCaches() {
		EntityCacheFactory factory = manager.create( "client" );
		EntityCache<String, Person> cache = factory.getCache( "people", Person.class, new ClientConfiguration() );
		cache.put( new Person( "1", "Ann" ) );
		assertEquals( "Ann", cache.get( "1" ).name );

		// The backing map is named namespace, dot, cache name, here "client.people".
		NearCacheConfig nearCache = hazelcastInstance.getConfig().findMapConfig( "client.people" ).getNearCacheConfig();
		assertEquals( com.hazelcast.config.EvictionPolicy.LRU, nearCache.getEvictionConfig().getEvictionPolicy() );
		assertEquals( 60, nearCache.getTimeToLiveSeconds() );

		EntityCache<String, Person> inMemory = factory.getCache( "places", Person.class );
		inMemory.put( new Person( "2", "Bob" ) );
		assertEquals( "Bob", inMemory.get( "2" ).name );
		// Without a configuration the in-memory type serves the cache, and its map has no near
		// cache config.
		assertNull( hazelcastInstance.getConfig().findMapConfig( "client.places" ).getNearCacheConfig() );
	}

	@Test(expected = UnsupportedOperationException.class)
	public void refusesACacheTypeWithoutFactory() {
		HazelcastEntityCacheFactoryManager inMemoryOnly = new HazelcastEntityCacheFactoryManager();
		inMemoryOnly.setHazelcastInstance( hazelcastInstance );
		InMemoryCacheTypeFactory inMemoryCacheTypeFactory = new InMemoryCacheTypeFactory();
		inMemoryCacheTypeFactory.setEntityCacheFactoryManager( inMemoryOnly );
		inMemoryCacheTypeFactory.afterPropertiesSet();

		// This manager has only the in-memory factory registered, so asking for CacheType.Client
		// throws UnsupportedOperationException.
		inMemoryOnly.create( "client" ).getCache( "refused", Person.class, new ClientConfiguration() );
	}
}
