/*
 * Composite map key naming one cached entity by schema, cache name, entity key and value class
 * name. HazelcastEntityCache builds a new one for every call, so a lookup only hits when all four
 * parts compare equal. It is Serializable so it can be stored as a key in a Hazelcast map.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import java.io.Serializable;

/**
 * A key used for a cache entry
 */
public class CacheEntryKey implements Serializable {
	private String schema;
	private String tablename;
	private Serializable key;
	private String valueClassName;
	
	public CacheEntryKey() {}
	/**
	 * When HazelcastEntityCache builds the key, the tablename argument receives the cache name.
	 */
	public CacheEntryKey( String schema, String tablename, Serializable key, String valueClassName ) {
		setSchema( schema );
		setTablename( tablename );
		setKey( key );
		setValueClassName( valueClassName );
	}
	
	public String getSchema() {
		return schema;
	}
	public void setSchema( String schema ) {
		this.schema = schema;
	}

	public String getTablename() {
		return tablename;
	}
	public void setTablename( String tablename ) {
		this.tablename = tablename;
	}

	public Serializable getKey() {
		return key;
	}
	public void setKey( Serializable key ) {
		this.key = key;
	}

	public String getValueClassName() {
		return valueClassName;
	}
	/**
	 * Private, so after construction valueClassName can only come from the four-argument
	 * constructor; the no-argument constructor leaves it null.
	 */
	private void setValueClassName( String valueClassName ) {
		this.valueClassName = valueClassName;
	}

	@Override
	public boolean equals( Object o ) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		CacheEntryKey that = ( CacheEntryKey ) o;

		// Null-safe comparison of all four fields; a field that is null on both sides counts as
		// equal.
		return ! ( key != null ? ! key.equals( that.key ) : that.key != null ) &&
				! ( schema != null ? ! schema.equals( that.schema ) : that.schema != null ) &&
				! ( tablename != null ? ! tablename.equals( that.tablename ) : that.tablename != null ) &&
				! ( valueClassName != null ? ! valueClassName.equals( that.valueClassName ) : that.valueClassName != null );
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields as equals with the multiply-by-31 scheme, null counting as
		// 0, so equal keys always hash alike.
		int result = schema != null ? schema.hashCode() : 0;
		result = 31 * result + ( tablename != null ? tablename.hashCode() : 0 );
		result = 31 * result + ( key != null ? key.hashCode() : 0 );
		result = 31 * result + ( valueClassName != null ? valueClassName.hashCode() : 0 );
		return result;
	}
	
	@Override
	public String toString() {
		return "CacheEntryKey{" +
				"schema='" + schema + '\'' +
				", tablename='" + tablename + '\'' +
				", key=" + key +
				", valueClassName='" + valueClassName + '\'' +
				'}';
	}
}
