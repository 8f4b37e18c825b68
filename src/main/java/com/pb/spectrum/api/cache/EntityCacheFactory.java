package com.pb.spectrum.api.cache;

import java.io.Serializable;

/**
 * Creates and deletes the entity caches of one namespace
 */
public interface EntityCacheFactory {
	<K extends Serializable, V extends Serializable> EntityCache<K, V> getCache(String name, Class<V> entityClass);

	<K extends Serializable, V extends Serializable> EntityCache<K, V> getCache(String name, Class<V> entityClass, EntityCacheConfiguration configuration);

	/**
	 * Destroys the cache's map, so a later getCache by that name starts empty.
	 */
	void deleteCache(String name);
}
