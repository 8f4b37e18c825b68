package com.pb.spectrum.api.cache;

/**
 * Eviction policy of a near cache; the names are those of Hazelcast's eviction policies
 */
public enum EvictionPolicy {
	/**
	 * LRU becomes Hazelcast's LRU in the near cache config.
	 */
	LRU,
	LFU,
	RANDOM,
	NONE
}
