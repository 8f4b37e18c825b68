/*
 * An unchecked exception that only wraps a cause, so callers need not declare it.
 */
package com.pb.spectrum.api.persistence;

public class PersistenceException extends RuntimeException {
	public PersistenceException(Throwable cause) {
		super(cause);
	}
}
