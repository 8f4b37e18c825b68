/*
 * Publishes the entity manager lookup into the Hazelcast instance's user context under a fixed
 * key, once Spring has set both properties. Code that holds only the Hazelcast instance can then
 * fetch the lookup from there.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.api.Lookup;

import org.springframework.beans.factory.InitializingBean;

/**
 * Sets the entity manager lookup in the Hazelcast user context
 */
public class ContextEntityManagerLookupSetter implements InitializingBean {
	private HazelcastInstance hazelcastInstance;
	private Lookup<String, EntityManager> entityManagerLookup;
	
	/**
	 * Key under which the lookup is stored in the user context; readers must use the same string.
	 */
	public static final String CONTEXT_ENTITY_MANAGER_LOOKUP = "context.entityManagerLookup";
	
	public void setHazelcastInstance( HazelcastInstance hazelcastInstance ) {
		this.hazelcastInstance = hazelcastInstance;
	}

	public void setEntityManagerLookup( Lookup<String, EntityManager> entityManagerLookup ) {
		this.entityManagerLookup = entityManagerLookup;
	}

	public void afterPropertiesSet() {
		hazelcastInstance.getUserContext().put( CONTEXT_ENTITY_MANAGER_LOOKUP, entityManagerLookup );
	}
}
