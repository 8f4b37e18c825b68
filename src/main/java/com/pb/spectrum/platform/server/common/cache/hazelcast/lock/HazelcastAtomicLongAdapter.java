/*
 * Adapts a Hazelcast IAtomicLong to AtomicLongInterface by passing each of the three calls
 * straight to the wrapped counter.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast.lock;

import com.hazelcast.core.IAtomicLong;

public class HazelcastAtomicLongAdapter implements AtomicLongInterface {

    /**
     * Set once by the constructor; every read and update goes to this one shared cluster value.
     */
    private IAtomicLong atomicLong;

    public HazelcastAtomicLongAdapter (IAtomicLong atomicLong) {
        this.atomicLong = atomicLong;
    }

    @Override
    public long getAndIncrement() {
        return atomicLong.getAndIncrement();
    }

    @Override
    public long decrementAndGet() {
        return atomicLong.decrementAndGet();
    }

    @Override
    public long get() {
        return atomicLong.get();
    }
}
