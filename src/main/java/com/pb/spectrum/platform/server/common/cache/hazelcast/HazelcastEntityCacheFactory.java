/*
 * Hands out caches, locks, semaphores and counters scoped to one schema. Each name is prefixed
 * with the schema and a dot, and the name itself is lower-cased and trimmed, so "Orders " and
 * "orders" share one Hazelcast object. Caches are memoized under that full name. The first request
 * creates a cache through the type factory chosen by the configuration's cache type; later
 * requests return the existing instance whatever configuration or class is passed. The read-write
 * lock is assembled from Hazelcast primitives named after the key.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IAtomicLong;
import com.hazelcast.core.ISemaphore;
import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.cache.EntityCache;
import com.pb.spectrum.api.cache.EntityCacheConfiguration;
import com.pb.spectrum.api.cache.EntityCacheFactory;
import com.pb.spectrum.api.persistence.lock.LockFactory;
import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;
import com.pb.spectrum.platform.server.common.cache.Deletable;
import com.pb.spectrum.platform.server.common.cache.hazelcast.lock.HazelcastAtomicLongAdapter;
import com.pb.spectrum.platform.server.common.cache.hazelcast.lock.HazelcastReadWriteLock;
import com.pb.spectrum.platform.server.common.cache.hazelcast.lock.HazelcastSemaphoreAdapter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * A Hazelcast implementation of the Entity Cache Factory
 */
public class HazelcastEntityCacheFactory implements EntityCacheFactory, LockFactory {
    private String schema;
    private HazelcastInstance hazelcastInstance;
    /**
     * Memo of created caches keyed by the full namespaced name. It is per factory instance, so two
     * factories for one schema keep separate memos but reach the same Hazelcast maps.
     */
    private Map<String, EntityCache> caches = new HashMap<>();
    /**
     * The manager's own map instance, so type factories registered after this factory was built
     * are still found.
     */
    private Map<CacheType, CacheTypeFactory> cacheTypeFactories;

    HazelcastEntityCacheFactory(String schema, HazelcastInstance hazelcastInstance, Map<CacheType, CacheTypeFactory> cacheTypeFactories) {
        this.schema = schema;
        this.hazelcastInstance = hazelcastInstance;
        this.cacheTypeFactories = cacheTypeFactories;
    }

    public <K extends Serializable, V extends Serializable> EntityCache<K, V> getCache(String name, Class<V> entityClass) {
        return getCache(name, entityClass, null);
    }

    public <K extends Serializable, V extends Serializable> EntityCache<K, V> getCache(String name, Class<V> entityClass, EntityCacheConfiguration configuration) {
        return getOrCreateCache(name, entityClass, configuration);
    }

    public void deleteCache(String name) {
        // The name is namespaced the same way as in getCache; an unknown name removes nothing, and
        // nothing is deleted.
        EntityCache cache = caches.remove(createNamespace(schema, name));
        if (cache instanceof Deletable) {
            ((Deletable) cache).delete();
        }
    }

    /**
     * synchronized so two threads asking for the same new cache end up with one instance.
     */
    private synchronized <K extends Serializable, V extends Serializable> EntityCache<K, V> getOrCreateCache(String name, Class<V> entityClass, EntityCacheConfiguration configuration) {
        String cacheName = createNamespace(schema, name);
        EntityCache<K, V> cache = caches.get(cacheName);

        if (cache == null) {
            cache = createCache(name, cacheName, entityClass, configuration);
            caches.put(cacheName, cache);
        }
        return cache;
    }

    private <V extends Serializable, K extends Serializable> EntityCache<K, V> createCache(String name, String cacheName, Class<V> entityClass, EntityCacheConfiguration configuration) {
        // Without a configuration the in-memory type is used; a type with no registered factory
        // fails with UnsupportedOperationException.
        CacheType cacheType = configuration != null ? configuration.getCacheType() : CacheType.InMemory;
        CacheTypeFactory cacheTypeFactory = cacheTypeFactories.get(cacheType);
        if (cacheTypeFactory == null) {
            throw new UnsupportedOperationException("Unsupported cacheType: " + cacheType);
        }
        return cacheTypeFactory.createCache(schema, name, cacheName, entityClass, configuration, hazelcastInstance);
    }

    public Lock createLock(String key) {
        return hazelcastInstance.getLock(createNamespace(schema, key));
    }

    public SemaphoreInterface createSemaphore(String key) {
        return new HazelcastSemaphoreAdapter(hazelcastInstance.getSemaphore(createNamespace(schema, key)));
    }

    private ISemaphore createSemaphore(String key, int permits) {
        ISemaphore semaphore = hazelcastInstance.getSemaphore(createNamespace(schema, key));
        // Hazelcast's init sets the permits only if the semaphore has not been initialised yet;
        // otherwise its current count stays.
        semaphore.init(permits);
        return semaphore;
    }

    private IAtomicLong createAtomicLong(String key) {
        return hazelcastInstance.getAtomicLong(createNamespace(schema, key));
    }

    public ReadWriteLock createReadWriteLock(String key, boolean allowTryLock) {
        // Distinct prefixes keep one key's primitives apart. The last two prefixes have no dot, so
        // schema "s" with key "A" yields "s.readwriteinusea". Without tryLock support the counter
        // lock is null.
        Lock orderLock = createLock("ReadWriteLock." + key);
        Lock counterLock = allowTryLock ? createLock("ReadWriteCounterLock." + key) : null;
        HazelcastSemaphoreAdapter inUse = new HazelcastSemaphoreAdapter(createSemaphore("ReadWriteInUse" + key, 1));
        HazelcastAtomicLongAdapter readerCount = new HazelcastAtomicLongAdapter(createAtomicLong("ReadWriteReaderCount" + key));
        return new HazelcastReadWriteLock(inUse, orderLock, counterLock, readerCount);
    }

    private String createNamespace(String schema, String name) {
        if (name == null) {
            throw new IllegalArgumentException("Cannot have null cache name");
        }
        // For example, schema "tenant" and name " Jobs " give "tenant.jobs"; the schema is not
        // cleaned, and a null schema gives "null.jobs".
        return schema + "." + cleanupName(name);
    }

    private String cleanupName(String name) {
        if (name == null) {
            return null;
        }
        return name.toLowerCase().trim();
    }

}
