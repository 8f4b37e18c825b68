/*
 * Hands out locks, semaphores and read-write locks, each named by a string key within its
 * factory's namespace.
 */
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Creates distributed locks and semaphores
 */
public interface LockFactory {
	Lock createLock(String key);

	SemaphoreInterface createSemaphore(String key);

	ReadWriteLock createReadWriteLock(String key, boolean allowTryLock);
}
