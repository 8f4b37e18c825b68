package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.api.cache.EvictionPolicy;

/**
 * The configuration a caller hands in for a client cache: near cache on, LRU, a minute to live
 */
public class ClientConfiguration implements EntityCacheConfiguration {
	public CacheType getCacheType() {
		return CacheType.Client;
	}

	public boolean isNearCache() {
		return true;
	}

	public EvictionPolicy getEvictionPolicy() {
		// Maps to Hazelcast's LRU in the near cache.
		return EvictionPolicy.LRU;
	}

	public int getTimeToLive() {
		// In seconds; shows up as a near cache time to live of 60.
		return 60;
	}
}
