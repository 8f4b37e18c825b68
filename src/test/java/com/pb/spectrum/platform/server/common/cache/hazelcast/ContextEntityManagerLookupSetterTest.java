/*
 * Checks that the setter, once its properties are set and afterPropertiesSet runs, puts the very
 * lookup instance into the Hazelcast instance's user context under CONTEXT_ENTITY_MANAGER_LOOKUP.
 */
package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.platform.server.common.api.Lookup;

import org.junit.Test;

import static org.junit.Assert.assertSame;

public class ContextEntityManagerLookupSetterTest extends AbstractEmbeddedMemberTest {

	@Test
	public void putsTheLookupIntoTheUserContext() {
		// An empty anonymous Lookup is enough, since assertSame checks only identity.
		Lookup<String, EntityManager> lookup = new Lookup<String, EntityManager>() {};
		ContextEntityManagerLookupSetter setter = new ContextEntityManagerLookupSetter();
		setter.setHazelcastInstance( hazelcastInstance );
		setter.setEntityManagerLookup( lookup );
		setter.afterPropertiesSet();

		assertSame( lookup, hazelcastInstance.getUserContext().get( ContextEntityManagerLookupSetter.CONTEXT_ENTITY_MANAGER_LOOKUP ) );
	}
}
