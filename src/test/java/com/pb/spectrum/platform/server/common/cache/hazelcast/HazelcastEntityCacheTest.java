/*
 * Exercises in-memory entity caches on the shared embedded member. The tests cover keying by an
 * inherited @Id, refusing null entities and classes without @Id, keeping namespaces apart,
 * per-entry locks across threads, and deleting a cache. Each test creates its own namespace, so
 * entries from other tests cannot show up.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

import static org.junit.Assert.*;

public class HazelcastEntityCacheTest extends AbstractEmbeddedMemberTest {

	@Test
	public void inMemoryCacheKeysEntitiesByInheritedId() {
		// Person's @Id is declared in BaseEntity, so the key must be found in the superclass.
		EntityCache<String, Person> cache = manager.create( "entities" ).getCache( "people", Person.class );
		cache.put( new Person( "1", "Ann" ) );
		cache.put( new Person( "2", "Bob" ) );

		assertEquals( "Ann", cache.get( "1" ).name );
		assertEquals( new HashSet<>( Arrays.asList( "1", "2" ) ), cache.keySet() );
		assertEquals( 2, cache.size() );
		// remove returns the entity it took out, so its name can be checked.
		assertEquals( "Bob", cache.remove( "2" ).name );
		assertNull( cache.get( "2" ) );
		// After evict, get finds nothing for the key.
		cache.evict( "1" );
		assertNull( cache.get( "1" ) );
		cache.put( new Person( "3", "Cid" ) );
		assertFalse( cache.isEmpty() );
		cache.removeAll();
		assertTrue( cache.isEmpty() );
	}

	@Test
	public void refusesNullEntitiesAndClassesWithoutId() {
		EntityCacheFactory factory = manager.create( "refused" );
		EntityCache<String, Person> cache = factory.getCache( "people", Person.class );
		try {
			// A null entity has no id to key it by, and put refuses it with
			// IllegalArgumentException.
			cache.put( null );
			fail( "null was put" );
		} catch (IllegalArgumentException expected) {
		}
		try {
			// getCache checks the class up front, so NoId is refused before any entity is stored.
			factory.getCache( "noid", NoId.class );
			fail( "a class without @Id was taken" );
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void namespacesKeepTheirCachesApart() {
		EntityCache<String, Person> first = manager.create( "first" ).getCache( "people", Person.class );
		EntityCache<String, Person> second = manager.create( "second" ).getCache( "people", Person.class );
		first.put( new Person( "1", "Ann" ) );

		// The same cache name "people" in two namespaces gives two separate caches.
		assertNull( second.get( "1" ) );
		assertTrue( second.isEmpty() );
	}

	@Test
	public void entryLockHoldsAgainstOtherThreads() throws Exception {
		EntityCache<String, Person> cache = manager.create( "locking" ).getCache( "people", Person.class );
		cache.put( new Person( "1", "Ann" ) );
		ExecutorService other = Executors.newSingleThreadExecutor();
		try {
			// The main thread holds this entry lock until putAndUnlock below.
			cache.lock( "1" );
			// Without the lock after 100 ms, tryLockAndGet throws IllegalStateException, which the
			// Future wraps in ExecutionException.
			Future<Person> refused = other.submit( () -> cache.tryLockAndGet( "1", 100 ) );
			try {
				refused.get();
				fail( "the other thread got a locked entry" );
			} catch (ExecutionException e) {
				assertTrue( e.getCause() instanceof IllegalStateException );
			}

			// The other thread blocks in lockAndGet until the main thread writes and releases, so
			// it must see the changed entity.
			Future<Person> waiting = other.submit( () -> {
				Person person = cache.lockAndGet( "1" );
				cache.unlock( "1" );
				return person;
			} );
			// The changed entity is stored before the lock taken above is released.
			cache.putAndUnlock( new Person( "1", "Changed" ) );
			assertEquals( "Changed", waiting.get().name );
			// The other thread has already unlocked, so 100 ms is enough to take the lock.
			assertEquals( "Changed", cache.tryLockAndGet( "1", 100 ).name );
			cache.unlock( "1" );
		} finally {
			other.shutdown();
		}
	}

	@Test
	public void deleteCacheDestroysItsMap() {
		EntityCacheFactory factory = manager.create( "deleting" );
		factory.getCache( "people", Person.class ).put( new Person( "1", "Ann" ) );
		factory.deleteCache( "people" );

		// getCache after deleteCache gives an empty cache under the same name, without the old
		// entry.
		assertTrue( factory.getCache( "people", Person.class ).isEmpty() );
	}

	public static class NoId implements Serializable {
		String name;
	}
}
