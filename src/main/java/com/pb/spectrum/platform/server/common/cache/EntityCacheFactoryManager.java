package com.pb.spectrum.platform.server.common.cache;

import com.pb.spectrum.api.cache.EntityCacheFactory;

/**
 * Entity Cache Factory Manager
 * Creates a cache factory for a particular namespace or scope
 * From this factory, caches, locks and semaphores can be retrieved for the given namespace
 */
public interface EntityCacheFactoryManager {
	/**
	 * The namespace becomes the prefix of every name the returned factory creates.
	 */
	EntityCacheFactory create( String namespace );
}
