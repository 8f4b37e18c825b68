/*
 * The counting-semaphore operations of java.util.concurrent.Semaphore, so a distributed semaphore
 * can stand behind LockFactory.createSemaphore.
 */
package com.pb.spectrum.api.persistence.lock;

import java.util.concurrent.TimeUnit;

public interface SemaphoreInterface {
	int availablePermits();

	void acquireUninterruptibly();

	void acquire() throws InterruptedException;

	boolean tryAcquire();

	boolean tryAcquire(long time, TimeUnit unit) throws InterruptedException;

	void release();
}
