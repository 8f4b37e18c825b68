/*
 * Adapts a Hazelcast ISemaphore to SemaphoreInterface, passing each call straight through, except
 * that acquireUninterruptibly loops over interruptions and getQueueLength always throws.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast.lock;

import com.hazelcast.core.ISemaphore;
import com.pb.spectrum.api.persistence.lock.SemaphoreInterface;

import java.util.concurrent.TimeUnit;

public class HazelcastSemaphoreAdapter implements SemaphoreInterface {

    private ISemaphore semaphore;

    public HazelcastSemaphoreAdapter (ISemaphore semaphore) {
        this.semaphore = semaphore;
    }

    /**
     * Passes through the distributed semaphore's boolean result for setting the permit count.
     */
    public boolean init(int permits) {
        return semaphore.init(permits);
    }

    @Override
    public int availablePermits() {
        return semaphore.availablePermits();
    }

    @Override
    public void acquireUninterruptibly() {
        boolean succeeded = false;
        boolean interrupted = false;
        // Keeps retrying acquire after each InterruptedException instead of giving up, so the
        // method returns only while holding a permit.
        while (!succeeded) {
            try {
                semaphore.acquire();
                succeeded = true;
            } catch (InterruptedException ignore) {
                interrupted = true;
            }
        }
        // Restores the swallowed interrupt status once the permit is held, so callers can still
        // notice the interruption.
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void acquire() throws InterruptedException {
        semaphore.acquire();
    }

    @Override
    public boolean tryAcquire() {
        return semaphore.tryAcquire();
    }

    @Override
    public boolean tryAcquire(long time, TimeUnit unit) throws InterruptedException {
        return semaphore.tryAcquire(time, unit);
    }

    @Override
    public void release() {
        semaphore.release();
    }

    public int getQueueLength() {
        throw new UnsupportedOperationException("getQueueLength() not supported");
    }
}
