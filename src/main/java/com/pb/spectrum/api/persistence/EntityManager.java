/*
 * An empty interface; the tests use it only as a Lookup's value type.
 */
package com.pb.spectrum.api.persistence;

public interface EntityManager {
}
