package com.elronor.common.system;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.elronor.persistence.AbstractPersistableObject;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Version;

import org.apache.log4j.Logger;

/**
 * Represents a System Property NVP (name, value pair).
 */
@Entity
@Table(name="SystemProperties")
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = {"UWF_UNWRITTEN_FIELD","DM_NUMBER_CTOR","NP_BOOLEAN_RETURN_NULL"}, justification = "these findbugs are in the OpenJPA code, not fixable from our code.")
public class SystemProperty extends AbstractPersistableObject
{
	/*	
	* broadcastupdate needs to be called after store of object
	* and remove prepared but only when transaction complete
	*/
	private static class NotifyUpdate implements PostTransactionAction
	{
		/**
		 * Property name taken when the action is registered, so the key evicted after commit is
		 * the one stored or removed.
		 */
		private String propertyKey;
		private NotifyUpdate(String propertyKey){
			this.propertyKey = propertyKey;
		}
		@Override
		public void postCommit()
		{
			// Runs only after commit, so a rolled-back change never evicts anything. The local
			// entry is evicted first, then other nodes are told to evict theirs.
			SystemPropertiesCache.getInstance().removeFromCache(propertyKey);
			SystemPropertyUpdateMessage message = new SystemPropertyUpdateMessage(propertyKey);
			    try {
					// Each receiving node runs SystemPropertyUpdateMessage.execute for this key.
					// If the broadcast fails, those nodes keep their cached value.
					Messenger.getInstance().broadcast(message,
							new String[] { "CN",
									"TE",
									"TX" });
				} catch (BroadcastException e) {
					// a failed broadcast is logged; other nodes keep their cached value
					Logger.getLogger(SystemProperty.class).warn(
							"Cache eviction broadcast failed for system property \"" + propertyKey + "\"", e);
				}
		}
		/**
		 * Nothing to undo, because the cache is not touched before commit.
		 */
		@Override
		public void postRollback()
		{
		}
	}
	
	@Id
	@Column(name="OID")
	@GeneratedValue
    private long    jpaId;

    // Optimistic-lock column: JPA increments it on each update and rejects a write made from a
    // stale copy.
    @Version
	@Column(name="JdoVersion")
    private int     jpaVersion;
    
    /**
     * The name that identifies the property
     * 
     *
     */
	@Column(name="PropertyName")
	private String  propertyName;
    
    /**
     * The value corresponding to the {@link #propertyName}
     */
	@Column(name="PropertyValue")
	private String  propertyValue;
	/**
	 * Constructor
	 * 
     * @param name	System property name
     * @param value	The value for the System Property
     * @throws IllegalArgumentException if the name or value is null
	 * 
	 */
	public SystemProperty(String name, String value) throws IllegalArgumentException
	{
		// Both name and value are required, and setValue keeps the value non-null afterwards.
		if(name == null){
			throw new IllegalArgumentException("Cannot create a system property with a null name");
		}
		if(value == null){
			throw new IllegalArgumentException("Value for system property \"" + name + "\" cannot be null");
		}
		propertyName = name;
		propertyValue = value;
	}
	
	/**
	 * Default Constructor.  Used by JPA
	 */
	public SystemProperty()
	{
	}
	
	/**
	 * Gets the persistent object id of this property.
	 * 
	 * @return Returns a long containing the object id of this property.
	 */
	public long getJpaId()
	{
		return jpaId;
	}
	
	/**
	 * Get Version of system property.  Used by concurrency 
	 * 
	 * @return version of object 
	 */
	public int getJpaVersion()
	{
		return jpaVersion;
	}
	/**
	 * Get property name
	 * 
	 * @return property name
	 */
	public String getName()
	{
		return propertyName;
	}
	/**
	 * Get Property value
	 * 
	 * @return String containing property value
	 */
	public String getValueAsString()
	{
		return propertyValue;
	}
	
	/**
	 * Set the property value.
	 * 
	 * @param value  The value for this property.
	 * @throws IllegalArgumentException is thrown if the value is null.
	 */
	public void setValue(String value) throws IllegalArgumentException
	{
		if(value == null){
			throw new IllegalArgumentException("Value for system property \"" + propertyName + "\" cannot be null");
		}
		propertyValue = value;
	}
	
	@Override
    protected void preRemove()
    {
        super.preRemove();				
		// Eviction waits for commit: evicting now would let a lookup cache the old database value
		// again before the removal commits.
		PersistenceUtil.registerTransactionAction(getEntityManager(), new NotifyUpdate(propertyName));
    }
	
    @Override
	protected void preStore()
    {
		super.preStore();
		// Same deferred eviction for inserts and updates.
		PersistenceUtil.registerTransactionAction(getEntityManager(), new NotifyUpdate(propertyName));
    }
    
}
