/*
 * Single delete hook that the cache factory calls when dropping a cache.
 */
package com.pb.spectrum.platform.server.common.cache;

public interface Deletable {
	void delete();
}
