/*
 * Hazelcast entry listener that only writes each entry and map event to the debug log, tagged with
 * the name given at construction so events from several maps can be told apart.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.MapEvent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entity listener used to capture events
 */
public class CacheEntryListener implements EntryListener {
	private Log log = LogFactory.getLog( CacheEntryListener.class );
	/**
	 * Label put into every log line and used for nothing else; none of the callbacks changes the
	 * map.
	 */
	private String name;
	public CacheEntryListener( String name ) {
		this.name = name;
	}

	public void entryAdded( EntryEvent event ) {
		log.debug( "entryAdded(" + name + "): " + event );
	}
	public void entryRemoved( EntryEvent event ) {
		log.debug( "entryRemoved(" + name + "): " + event );
	}
	public void entryUpdated( EntryEvent event ) {
		log.debug( "entryUpdated(" + name + "): " + event );
	}
	public void entryEvicted( EntryEvent event ) {
		log.debug( "entryEvicted(" + name + "): " + event );
	}
	public void mapEvicted( MapEvent event ) {
		log.debug( "mapEvicted(" + name + "): " + event );
	}
	public void mapCleared( MapEvent event ) {
		log.debug( "mapCleared(" + name + "): " + event );
	}
}
