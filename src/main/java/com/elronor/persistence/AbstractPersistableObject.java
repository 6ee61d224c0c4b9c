package com.elronor.persistence;

import com.elronor.persistence.util.PersistenceUtil;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import javax.jdo.InstanceCallbacks;
import javax.persistence.EntityManager;

/**
 * Abstract class that should be extended by all objects that need to be
 * persisted.
 */
public abstract class AbstractPersistableObject implements InstanceCallbacks,
		Serializable
{

	/**
	 * Defaults to false. When true, the store and delete callbacks throw before any subclass hook
	 * runs.
	 */
	private boolean immutable;

	/**
	 * Only subclasses can instantiate this object.
	 */
	protected AbstractPersistableObject()
	{
	}

	/**
	 * Returns true if object is immutable and can only be read from.
	 * 
	 * @return True or False
	 */
	public boolean isImmutable()
	{
		return immutable;
	}

	/**
	 * Set to true to specify that the the object is immutable and can only be
	 * used to read from the datastore. This is to prevent changes back to the
	 * object model from overriding the object stored in the datastore.
	 * 
	 * @param immutable
	 *            True or false
	 */
	public void setImmutable(boolean immutable)
	{
		this.immutable = immutable;
	}

	public DataStoreIdentity getIdentity()
	{
		// Null while the object has no database id.
		return DataStoreIdentity.getDataStoreIdentity(this);
	}

	/**
	 * 
	 * This method will return the objectId of an object as a string if the
	 * object has been persisted, if the object is transient it will return null
	 * 
	 */
	public String getObjectIdAsString()
	{
		DataStoreIdentity identity = getIdentity();
		if (identity == null)
		{
			return null;
		}
		return identity.getObjectId().toString();
	}

	public EntityManager getEntityManager()
	{
		// Falls back to the current EntityManager when the object is not attached to one.
		return DataStoreUtil.getEntityManager(this);
	}

	public void persist()
	{
		// Unlike remove and refresh, this uses the fallback manager, so it never silently does
		// nothing.
		EntityManager manager = getEntityManager();
		// If the current manager is already within a transaction just
		// do the operation and continue (preserving the transaction).
		// Otherwise make the manager transactional.
		if (manager.getTransaction().isActive())
		{
			manager.persist(this);
		}
		else
		{
			manager.getTransaction().begin();
			manager.persist(this);
			manager.getTransaction().commit();
		}
	}

	public void remove()
	{
		EntityManager manager = PersistenceUtil.getEntityManager(this);
		// An object with no EntityManager of its own is not removed, and no error is raised.
		if (manager == null)
		{
			return;
		}
		// If the current manager is already within a transaction just
		// do the operation and continue (preserving the transaction).
		// Otherwise make the manager transactional.
		if (manager.getTransaction().isActive())
		{
			manager.remove(this);
		}
		else
		{
			manager.getTransaction().begin();
			manager.remove(this);
			manager.getTransaction().commit();
		}
	}

	public void refresh()
	{
		EntityManager manager = PersistenceUtil.getEntityManager(this);
		if (manager != null)
		{
			manager.refresh(this);
		}
	}

	/**
	 * This is the InstanceCallback that JDO calls when an object is loaded.
	 */
	@Override
	public final void jdoPostLoad()
	{
		// The JDO callbacks are final; subclasses customise through postLoad, preStore and
		// preRemove.
		postLoad();
	}

	/**
	 * This is the InstanceCallback that JDO calls when an object is stored.
	 */
	@Override
	public final void jdoPreStore()
	{
		// The immutability check comes first, so preStore never runs for an immutable object;
		// IllegalStateException is thrown instead.
		checkImmutable();
		preStore();
	}

	/**
	 * This is the InstanceCallback that JDO calls when an object is deleted.
	 */
	@Override
	public final void jdoPreDelete()
	{
		// The immutability check comes first, so preRemove never runs for an immutable object.
		checkImmutable();
		preRemove();
	}

	/**
	 * Subclasses should override this method to implement custom logic after
	 * the object has been loaded from the datastore.
	 */
	protected void postLoad()
	{
	}

	/**
	 * Subclasses should override this method to implement custom logic before
	 * the object is stored to the datastore.
	 */
	protected void preStore()
	{
	}

	/**
	 * Subclasses should override this method to implement custom logic before
	 * the object is deleted from the datastore.
	 */
	protected void preRemove()
	{
	}

	/**
	 * 
	 * Used to generate an identifier string that uniquely identifies this
	 * object. Subclasses are free to use this logic or substitute there own.
	 */
	public String getDataStoreString()
	{
		// Example: "com.x.Foo,  hashCode = 42,
		// class=com.elronor.persistence.DataStoreIdentity;objectId=5;type=com.x.Foo". The
		// identity part is added only once the object has an id.
		String dataStoreString = getClass().getName() + ",  hashCode = "
				+ hashCode();
		DataStoreIdentity id = DataStoreIdentity.getDataStoreIdentity(this);
		if (id != null)
		{
			dataStoreString += ", " + id.toString();
		}
		return dataStoreString;
	}

	/**
	 * Queries the object for a collection of the field names that should be
	 * treated as "key" fields. Subclasses may override this method. If a
	 * subclass overrides this method, it should not call super's getKeyFields
	 * because super's method will not return all of the relevent keyFields for
	 * the subclass.
	 */
	public Collection getKeyFields()
	{
		// A fresh set on every call, so changes by a caller do not affect later calls.
		return new HashSet();
	}

	private void checkImmutable()
	{
		if (immutable)
		{
			throw new IllegalStateException("Object is immutable");
		}
	}
}
