package com.pb.spectrum.api.cache;

/**
 * The kinds of entity cache; each is served by the cache type factory registered under it
 */
public enum CacheType {
	/**
	 * A type whose factory was never registered with the manager is refused with
	 * UnsupportedOperationException.
	 */
	InMemory,
	Client
}
