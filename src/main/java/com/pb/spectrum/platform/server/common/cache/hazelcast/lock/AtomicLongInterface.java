/*
 * Counter contract: increment returning prior value, decrement returning new value, read.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast.lock;

public interface AtomicLongInterface {
    long getAndIncrement();

    long decrementAndGet();

    long get();
}
