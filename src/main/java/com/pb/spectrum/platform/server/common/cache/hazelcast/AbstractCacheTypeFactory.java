package com.pb.spectrum.platform.server.common.cache.hazelcast;

import com.pb.spectrum.api.cache.CacheType;
import com.pb.spectrum.api.persistence.Id;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * Abstract cache type factory class. All cache type factories should inherit from this class
 * and pass in the new class to the registerCacheTypeFactory() method so that
 * {@link HazelcastEntityCacheFactoryManager} can associate cache types with this factory
 */
public abstract class AbstractCacheTypeFactory implements CacheTypeFactory, InitializingBean {
	/**
	 * Must be set before afterPropertiesSet runs, because registration goes through it.
	 */
	private HazelcastEntityCacheFactoryManager entityCacheFactoryManager;

	/**
	 * Set the cache factory manager.  This information is needed to register with it
	 * @param entityCacheFactoryManager the factory manager
	 */
	public void setEntityCacheFactoryManager(HazelcastEntityCacheFactoryManager entityCacheFactoryManager) {
		this.entityCacheFactoryManager = entityCacheFactoryManager;
	}

	/**
	 * Register the cache type and the cache type factory with the cache factory manager
	 * @param cacheType cache type e.g. im memory, client-server etc
	 * @param cacheTypeFactory the actual factory
	 */
	protected void registerCacheTypeFactory(CacheType cacheType, CacheTypeFactory cacheTypeFactory) {
		entityCacheFactoryManager.registerCacheTypeFactory(cacheType, cacheTypeFactory);
	}

	/**
	 * Get the key field of an entity for a cache
	 * @param entityClass the entity object
	 * @return the key field
	 */
	@SuppressWarnings("unchecked") protected Field getKeyField(Class entityClass) {
		// the first field annotated with @Id will be picked
		List<Field> fields = findFields(entityClass);
		Field keyField = null;
		// findFields lists a class's own fields before those of its superclasses, so an @Id
		// declared on a subclass takes precedence.
		for (Field field : fields) {
			if (field.getAnnotation(Id.class) != null) {
				keyField = field;
				break;
			}
		}
		if (keyField == null) {
			throw new IllegalArgumentException("Entity class [" + entityClass + "] does not have a field annotated with @Id");
		}
		// Opens private key fields so the caches can read them reflectively when storing entities.
		keyField.setAccessible(true);
		return keyField;
	}

	// collects the declared fields of the class and of all its super classes
	@SuppressWarnings("unchecked") private List<Field> findFields(Class clazz) {
		// Ends the walk above Object, whose getSuperclass() returns null.
		if (clazz == null) {
			return Collections.emptyList();
		}
		List<Field> fields = new ArrayList<>();
		// Declared fields include private ones, which is why the key field is made accessible
		// afterwards.
		Collections.addAll(fields, clazz.getDeclaredFields());
		fields.addAll(findFields(clazz.getSuperclass()));
		return fields;
	}
	
}
