package com.elronor.persistence;

import com.elronor.persistence.util.PersistenceUtil;

import java.util.Collection;
import java.util.Iterator;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

public class DataStoreUtil
{
	/**
	 * Gets the EntityManager of the given object, or the current
	 * EntityManager if the object has none.
	 * 
	 * @return the EntityManager
	 */
	public static EntityManager getEntityManager(Object persistentObject)
	{
		// The object's own manager takes priority over the current one.
		EntityManager manager = PersistenceUtil.getEntityManager(persistentObject);
		if (manager == null)
		{
			manager = PersistenceUtil.currentEntityManager();
		}
		return manager;
	}

	public static <T> void deleteAll(EntityManager entityManager, Class<T> type)
	{
		LegacyQuery<T> entities = PersistenceUtil.createLegacyQuery(
				entityManager, type);
		// Every instance is loaded into memory before removal; nothing is deleted by a bulk
		// statement.
		PersistenceUtil.removeAll(entityManager, entities.execute());
	}
	
	/**
	 * Delete the given persistent instance.<br>
	 * 
	 * The persistent instance is deleted from the database.<br>
	 *
	 * @param dsm The currently active datastore manager.
	 * @param id The id (and type) of the object to delete.
	 */
	public static <T> void delete(EntityManager dsm, DataStoreIdentity<T> id) {
		// The id must refer to an existing row, since whatever find returns is passed straight to
		// remove.
		Object obj = dsm.find(id.getType(), id.getObjectId());
		dsm.remove(obj);
	}
	
	/**
	 * Utility method to get the record count of a database table
	 * 
	 * @param dsm the EntityManager to query with
	 * @param type the entity class
	 * 
	 * @return long
	 */
	public static long getTableRecordCount(EntityManager dsm, Class type) {
		// JPQL is built from the simple class name, so this only works when the entity name equals
		// that name.
		String sql = "SELECT COUNT(x) FROM " + type.getSimpleName() + " x";
		TypedQuery<Long> query = dsm.createQuery(sql, Long.class);
		return query.getSingleResult();
	}

	/**
	 * Returns the data store identity string for the object. This is the
	 * same as DataStoreIdentity.toExternalForm, or object.getIdentity().toString()
	 * 
	 * @param object
	 * @return the identity string for the object.
	 */
	public static String getDataStoreIdentityString(Object object)
	{
		DataStoreIdentity identity = DataStoreIdentity.getDataStoreIdentity(object);
		if (identity == null)
		{
			return null;
		}
		return identity.toString();
	}

	/**
	 * Returns the object referred to by a DataStoreIdentity string.
	 * 
	 * @param dataStoreIdentity
	 * @return the object found by the current EntityManager
	 */
	public static Object getObjectFromIdentityString(String dataStoreIdentity) 
	{
		// Expects a non-null string in the external form. The lookup always uses the current
		// EntityManager.
		DataStoreIdentity dsi = DataStoreIdentity.fromExternalForm(dataStoreIdentity);
		return PersistenceUtil.currentEntityManager().find(dsi.getType(), dsi.getObjectId());
	}
	
	/**
	 * Utility method to convert a collection of persistent objects to 
	 * an array of DataStoreIdentities.  The array will be in the same order
	 * in which the Collection's iterator returns the objects.
	 *  
	 * @param objects
	 * @return the identities of the objects
	 */
	public static DataStoreIdentity[] getDataStoreIdentities(Collection objects)
	{
		// The array keeps the iterator's order. Objects without an id leave a null at their
		// position.
		DataStoreIdentity[] results = new DataStoreIdentity[objects.size()];
		Iterator it = objects.iterator();
		int index = 0;
		while (it.hasNext())
		{
			Object object = it.next();
			DataStoreIdentity oid = DataStoreIdentity.getDataStoreIdentity(object);
			results[index++] = oid;
		}
		return results;
	}

	/**
	 * This class should never be instantiated, it consists only of static methods.
	 */
	private DataStoreUtil()
	{}

}
