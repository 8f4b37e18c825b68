/*
 * Wraps a Hazelcast map as a typed entity cache. Values are stored as CacheEntry objects under a
 * CacheEntryKey built from the schema, cache name, the entity's @Id value and the entity class
 * name. put reads the key from the value by reflection, while get, remove, lock and evict rebuild
 * the same key from the caller's key, so K must match the @Id field's type for lookups to hit.
 * Locking uses the map's per-key locks: lockAndGet and tryLockAndGet leave the entry locked for a
 * later putAndUnlock or unlock.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.IMap;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.persistence.PersistenceException;
import com.pb.spectrum.platform.server.common.cache.Deletable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 *  Entity Cache using Hazelcast as the provider
 * @param <K> key type
 * @param <V> the value type (entity)
 */
public class HazelcastEntityCache<K extends Serializable, V extends Serializable> implements EntityCache<K, V>, Deletable {
	private String schema;
	private String name;
	private IMap<CacheEntryKey, CacheEntry> imap;
	private Field keyField;
	private Class<? extends V> entityClass;
	/**
	 * Optional extra cleanup run before the map is destroyed; both factories shown pass null.
	 */
	private Deletable deletable;

	public HazelcastEntityCache(String schema, String name, IMap<CacheEntryKey, CacheEntry> map, Field keyField, Class<? extends V> entityClass, Deletable deletable) {
		this.name = name;
		this.schema = schema;
		this.imap = map;
		this.keyField = keyField;
		this.entityClass = entityClass;
		this.deletable = deletable;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked") public void put(V value) {
		if (value == null) {
			throw new IllegalArgumentException("Cannot add null value into cache");
		}
		try {
			// Reflection failures and map errors are all rethrown wrapped in PersistenceException.
			Serializable key = (Serializable) keyField.get(value);
			CacheEntry entry = new CacheEntry(new CacheEntryKey(this.schema, this.name, key, this.entityClass.getName()), value);
			imap.put(entry.getKey(), entry);
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	@SuppressWarnings("unchecked") public void putAndUnlock(V value) {
		try {
			Serializable key = (Serializable) keyField.get(value);
			CacheEntry entry = new CacheEntry(new CacheEntryKey(this.schema, this.name, key, this.entityClass.getName()), value);
			imap.put(entry.getKey(), entry);
			// If this thread does not hold the key's lock, Hazelcast's unlock throws, and the
			// catch below turns that into a PersistenceException after the put has already
			// happened.
			imap.unlock(entry.getKey());
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}

	public void lock( K key ) {
		CacheEntryKey cacheEntryKey = new CacheEntryKey(this.schema, this.name, key, this.entityClass.getName());
		imap.lock(cacheEntryKey);
	}

	public void unlock(K key) {
		CacheEntryKey cacheEntryKey = new CacheEntryKey(this.schema, this.name, key, this.entityClass.getName());
		// only unlock when the entry is currently locked
		if ( imap.isLocked( cacheEntryKey ) ) {
			imap.unlock(cacheEntryKey);
		}
	}
	
	@SuppressWarnings("unchecked")
	public V remove(K key) {
		CacheEntryKey cacheEntryKey = new CacheEntryKey(this.schema, this.name, key, this.entityClass.getName());
		// The entry is read first only to return the old value; a missing entry returns null
		// without touching the map.
		CacheEntry entry = imap.get(cacheEntryKey);
		if (entry == null) {
			return null;
		}
		imap.remove(cacheEntryKey);
		return (V) entry.getValue();
	}
	
	public void removeAll() {
		// removeAll uses clear, while clear() below uses evictAll, which leaves any backing map
		// store untouched.
		imap.clear();
	}

	@SuppressWarnings("unchecked") public V get(K key) {
		CacheEntry entry = imap.get(new CacheEntryKey(this.schema, this.name, key, this.entityClass.getName()));
		if (entry == null) {
			return null;
		}
		return (V) entry.getValue();
	}
	
	public V lockAndGet(K key) {
		// 30 * 1000 = 30,000, which tryLockAndGet reads as milliseconds.
		return tryLockAndGet(key, 30 * 1000); // default wait time of 30 seconds
	}

	@SuppressWarnings("unchecked") public V tryLockAndGet(K key, long time) {
		try {
			CacheEntryKey cacheEntryKey = new CacheEntryKey(this.schema, this.name, key, this.entityClass.getName());
			// The lock is kept even when the entry turns out to be absent, so a null result still
			// needs an unlock.
			boolean locked = imap.tryLock(cacheEntryKey, time, TimeUnit.MILLISECONDS);
			if (!locked) {
				throw new IllegalStateException("Unable to lock entity cache entry: " + cacheEntryKey);
			}
			CacheEntry entry = imap.get(cacheEntryKey);
			if (entry == null) {
				return null;
			}
			return (V) entry.getValue();
		} catch (InterruptedException e) {
			throw new PersistenceException(e);
		}
	}
	
	public void clear() {
		imap.evictAll();
	}

	public boolean isEmpty() {
		return imap.isEmpty();
	}

	public int size() {
		return imap.size();
	}

	public Class<? extends V> getEntityType() {
		return entityClass;
	}

	public void evict(K key) {
		CacheEntryKey cacheEntryKey = new CacheEntryKey(this.schema, this.name, key, this.entityClass.getName());
		imap.evict(cacheEntryKey);
	}

	@Override
	public void delete() {
		if ( deletable != null ) {
			deletable.delete();
		}
		// Destroys the distributed map itself, after the optional hook has run.
		imap.destroy();
	}

	@SuppressWarnings("unchecked")
	public Set<K> keySet() {
		Set<K> keys = new HashSet<>();
		for ( CacheEntryKey cacheKey : imap.keySet() ) {
			// Strips the wrapper so callers get their own key values, collected into a new set.
			keys.add( (K) cacheKey.getKey() );
		}
		return keys;
	}
}
