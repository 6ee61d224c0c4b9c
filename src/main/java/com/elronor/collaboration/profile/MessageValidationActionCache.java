package com.elronor.collaboration.profile;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/*
 * Cache used by the Message Validation Ecs import/export to store routing nodes that have references
 * to validation actions in need of oid mapping back to the original Validation EDI Action
 */
public final class MessageValidationActionCache
{
	/**
	 * A LinkedHashSet keeps items in the order they were added. The items do not override equals
	 * or hashCode, so every add creates a new entry, even when its values repeat an existing one.
	 * The set is not synchronized.
	 */
	private Set<MessageValidationActionCacheItem> cacheItems = new LinkedHashSet<MessageValidationActionCacheItem>();
	
	/**
	 * The single instance is shared by the whole process, and its items stay until clearCache is
	 * called.
	 */
	private final static MessageValidationActionCache instance = new MessageValidationActionCache();
	
   /**
    * Gets the 'repository' singleton for this process.
    */
	public static MessageValidationActionCache getInstance()
   {
      return instance;
   }
	
   /**
    * Private constructor.
    * @see #getInstance()
    */
   private MessageValidationActionCache()
   {
   }
	
	/**
	 * Adds a new Message Validation oid cache item to the cache
	 * @param actionNodeName The routing node that contains a reference to an obsolete oid (on import)
	 * @param actionClass The original EDI object class (needed to retrieve proper object type from database)
	 * @param oidToReplace The oid value of the obsolete validation oid on import
	 * @param oidObjectName The oid object name stored with the item
	 */
	public void addItemToCache(String actionNodeName, Class actionClass, String oidToReplace,
			String oidObjectName)
	{
		cacheItems.add(new MessageValidationActionCacheItem(actionNodeName, actionClass, oidToReplace, oidObjectName));
	}
	
	/**
	 * Gets the set of MVECS cache items
	 * @return an unmodifyable Set of MessageValidationActionCacheItem objects
	 */
	public Set<MessageValidationActionCacheItem> getCacheItems()
	{
		// This is a read-only view, so it also reflects later adds and clearCache.
		return Collections.unmodifiableSet(cacheItems);
	}
	
	/**
	 * Removes all cache items from the cache
	 */
	public void clearCache()
	{
		cacheItems.clear();
	}
	
	
	/**
	 * Class that represents a single message validation action in the import 
	 * cache.
	 */
	public static class MessageValidationActionCacheItem
	{
		private String actionNodeName;
		private Class actionClass;
		private String oidToReplace;
		private String oidObjectName;
		
		MessageValidationActionCacheItem(String actionNodeName, Class actionClass,
				String oidToReplace, String oidObjectName)
		{
			this.actionNodeName = actionNodeName;
			this.actionClass = actionClass;
			this.oidToReplace = oidToReplace;
			this.oidObjectName = oidObjectName;
		}
		
		public String getActionNodeName()
		{
			return actionNodeName;
		}
		
		public Class getActionClass()
		{
			return actionClass;
		}
		
		public String getOidToReplace()
		{
			return oidToReplace;
		}
		
		public String getOidObjectName()
		{
			return oidObjectName;
		}
	}
}
