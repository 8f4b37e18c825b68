package com.pb.spectrum.platform.server.common.cache.hazelcast;

import java.io.Serializable;

/**
 * An entry of a cache map: the entity with its cache entry key
 */
public class CacheEntry implements Serializable {
	private CacheEntryKey key;
	/**
	 * Serialized with the entry, so the value must be Serializable, as its type says.
	 */
	private Serializable value;

	public CacheEntry( CacheEntryKey key, Serializable value ) {
		this.key = key;
		this.value = value;
	}

	public CacheEntryKey getKey() {
		return key;
	}

	public Serializable getValue() {
		return value;
	}
}
