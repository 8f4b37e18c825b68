/*
 * Checks that a CacheEntryListener registered on a map logs added entries at DEBUG. The test
 * raises the listener's logback logger to DEBUG, attaches a ListAppender to capture events, and
 * puts one entry. It then polls, because the entry event reaches the listener on another thread.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.hazelcast.core.IMap;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.assertTrue;

public class CacheEntryListenerTest extends AbstractEmbeddedMemberTest {

	@Test
	public void logsAddedEntriesAtDebugLevel() throws InterruptedException {
		Logger logger = (Logger) LoggerFactory.getLogger( CacheEntryListener.class );
		logger.setLevel( Level.DEBUG );
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		appender.start();
		logger.addAppender( appender );

		IMap<String, String> map = hazelcastInstance.getMap( "listened" );
		// The true flag asks Hazelcast to include the value in each event.
		map.addEntryListener( new CacheEntryListener( "listened" ), true );
		map.put( "key", "value" );

		// Polls every 50 ms for up to ten seconds, since the event arrives asynchronously.
		long deadline = System.currentTimeMillis() + 10000;
		while (!logged( appender, "entryAdded(listened)" ) && System.currentTimeMillis() < deadline) {
			Thread.sleep( 50 );
		}
		assertTrue( logged( appender, "entryAdded(listened)" ) );
	}

	private boolean logged( ListAppender<ILoggingEvent> appender, String text ) {
		for (ILoggingEvent event : appender.list) {
			// Matching by prefix ignores whatever the listener logs after the map name.
			if (event.getFormattedMessage().startsWith( text )) {
				return true;
			}
		}
		return false;
	}
}
