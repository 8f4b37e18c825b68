package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.persistence.Id;

import java.io.Serializable;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts one embedded Hazelcast member for a test class, kept on this machine, and wires the
 * cache factory manager and the cache type factories as Spring would
 */
public abstract class AbstractEmbeddedMemberTest {
	protected static HazelcastInstance hazelcastInstance;
	protected static HazelcastEntityCacheFactoryManager manager;

	@BeforeClass
	public static void startMember() {
		Config config = new Config();
		// Keeps the test member from sending usage reports over the network.
		config.setProperty( "hazelcast.phone.home.enabled", "false" );
		// a thread interrupted while it waits on a lock or semaphore is told so after the call timeout;
		// operation heartbeats come every second, so the timeout stays well above that
		config.setProperty( "hazelcast.operation.call.timeout.millis", "4000" );
		// With multicast off, the member joins nothing and stays alone on this machine.
		config.getNetworkConfig().getJoin().getMulticastConfig().setEnabled( false );
		hazelcastInstance = Hazelcast.newHazelcastInstance( config );

		// Mirrors Spring: setters first, then afterPropertiesSet, which registers each type
		// factory with the manager.
		manager = new HazelcastEntityCacheFactoryManager();
		manager.setHazelcastInstance( hazelcastInstance );
		InMemoryCacheTypeFactory inMemoryCacheTypeFactory = new InMemoryCacheTypeFactory();
		inMemoryCacheTypeFactory.setEntityCacheFactoryManager( manager );
		inMemoryCacheTypeFactory.afterPropertiesSet();
		ClientCacheTypeFactory clientCacheTypeFactory = new ClientCacheTypeFactory();
		clientCacheTypeFactory.setEntityCacheFactoryManager( manager );
		clientCacheTypeFactory.afterPropertiesSet();
	}

	@AfterClass
	public static void stopMember() {
		hazelcastInstance.shutdown();
	}

	/**
	 * The id is private here and set through super.id by a subclass, so the key lookup must search
	 * superclasses.
	 */
	public static class BaseEntity implements Serializable {
		@Id
		private String id;
	}

	/**
	 * An entity whose @Id field sits in its superclass
	 */
	public static class Person extends BaseEntity {
		String name;

		public Person( String id, String name ) {
			super.id = id;
			this.name = name;
		}
	}
}
