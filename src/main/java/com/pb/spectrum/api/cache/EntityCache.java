package com.pb.spectrum.api.cache;

import java.io.Serializable;
import java.util.Set;

/**
 * A cache of entities, keyed by the entity's field annotated with {@link com.pb.spectrum.api.persistence.Id}
 * @param <K> key type
 * @param <V> the value type (entity)
 */
public interface EntityCache<K extends Serializable, V extends Serializable> {
	String getName();

	/**
	 * The Hazelcast cache refuses a null entity with IllegalArgumentException.
	 */
	void put(V value);

	/**
	 * Writes the entity, then releases this thread's lock on its key so that waiting threads get
	 * in.
	 */
	void putAndUnlock(V value);

	void lock(K key);

	void unlock(K key);

	V remove(K key);

	void removeAll();

	V get(K key);

	V lockAndGet(K key);

	/**
	 * @param time how long to wait for the lock, in milliseconds
	 */
	V tryLockAndGet(K key, long time);

	void clear();

	boolean isEmpty();

	int size();

	Class<? extends V> getEntityType();

	void evict(K key);

	Set<K> keySet();
}
