/*
 * Plays the library's caller on one embedded member with multicast join off, and wires the manager
 * and both cache type factories by hand. In namespace "example" it fills an in-memory cache and a
 * client cache with a near cache with three cities, printing each. It then takes and releases a
 * read lock and a write lock through the same factory, cast to LockFactory. The member is shut
 * down in finally.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.lock.LockFactory;

import java.io.Serializable;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Example: does the part of the library's caller, a server, on one embedded Hazelcast member
 * kept on this machine, and shuts it down at the end
 */
public class CacheExample {

	public static void main( String[] args ) {
		Config config = new Config();
		config.setProperty( "hazelcast.phone.home.enabled", "false" );
		// Hazelcast's own logging is off so that only the example's printouts appear.
		config.setProperty( "hazelcast.logging.type", "none" );
		// With multicast join off the member does not search the network for others and runs
		// alone.
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled( false );
		HazelcastInstance hazelcastInstance = Hazelcast.newHazelcastInstance( config );
		try {
			// wired as Spring would: setters, then afterPropertiesSet()
			HazelcastEntityCacheFactoryManager manager = new HazelcastEntityCacheFactoryManager();
			manager.setHazelcastInstance( hazelcastInstance );
			InMemoryCacheTypeFactory inMemoryCacheTypeFactory = new InMemoryCacheTypeFactory();
			inMemoryCacheTypeFactory.setEntityCacheFactoryManager( manager );
			inMemoryCacheTypeFactory.afterPropertiesSet();
			ClientCacheTypeFactory clientCacheTypeFactory = new ClientCacheTypeFactory();
			clientCacheTypeFactory.setEntityCacheFactoryManager( manager );
			clientCacheTypeFactory.afterPropertiesSet();

			// Both caches below belong to the "example" namespace that create returns.
			EntityCacheFactory factory = manager.create( "example" );
			fillAndPrint( factory.<Integer, City>getCache( "cities", City.class ) );
			// ClientConfiguration picks CacheType.Client, so the client cache type factory serves
			// this cache, with an LRU near cache whose entries live 60 seconds.
			fillAndPrint( factory.<Integer, City>getCache( "nearcities", City.class, new ClientConfiguration() ) );

			// The factory from create also implements LockFactory; true is the allowTryLock flag.
			ReadWriteLock readWriteLock = ( (LockFactory) factory ).createReadWriteLock( "cities", true );
			// Each lock is released before the next is taken: a thread holding the read lock is
			// refused the write lock with IllegalMonitorStateException.
			readWriteLock.readLock().lock();
			System.out.println( "read lock taken" );
			readWriteLock.readLock().unlock();
			System.out.println( "read lock released" );
			readWriteLock.writeLock().lock();
			System.out.println( "write lock taken" );
			readWriteLock.writeLock().unlock();
			System.out.println( "write lock released" );
		} finally {
			hazelcastInstance.shutdown();
		}
	}

	private static void fillAndPrint( EntityCache<Integer, City> cache ) {
		// put takes no key; each city is filed under its @Id field, so get(2) returns City{2,
		// Albany}.
		cache.put( new City( 1, "Troy" ) );
		cache.put( new City( 2, "Albany" ) );
		cache.put( new City( 3, "Utica" ) );
		// On an empty cache, size prints 3 after the three puts.
		System.out.println( cache.getName() + ": get(2) = " + cache.get( 2 ) + ", keySet = " + cache.keySet() + ", size = " + cache.size() );
	}

	public static class City implements Serializable {
		@Id
		private Integer id;
		private String name;

		public City( Integer id, String name ) {
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			return "City{" + id + ", " + name + "}";
		}
	}
}
