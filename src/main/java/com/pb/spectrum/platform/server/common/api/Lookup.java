package com.pb.spectrum.platform.server.common.api;

/**
 * Looks up a value by its key
 * @param <K> key type
 * @param <V> value type
 */
public interface Lookup<K, V> {
}
