package com.pb.spectrum.api.cache;

/**
 * Configuration of an entity cache, handed in by the caller of {@link EntityCacheFactory}
 */
public interface EntityCacheConfiguration {
	/**
	 * Picks the registered cache type factory that builds the cache.
	 */
	CacheType getCacheType();

	boolean isNearCache();

	EvictionPolicy getEvictionPolicy();

	/**
	 * @return the time to live of a near cache entry, in seconds
	 */
	int getTimeToLive();
}
