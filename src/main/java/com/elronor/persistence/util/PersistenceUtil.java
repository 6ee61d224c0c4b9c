package com.elronor.persistence.util;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.extensions.thread.PostRun;
import com.dalrolia.util.StringUtil;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.audit.AuditRepository;
import com.elronor.persistence.providers.jpa.JpaPropertiesAdapter;
import com.elronor.persistence.providers.jpa.JpaQuery;
import com.elronor.persistence.providers.jpa.NestedEntityTransaction;
import com.elronor.persistence.providers.jpa.openjpa.audit.AuditListener;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityNotFoundException;
import javax.persistence.Persistence;

import org.apache.log4j.Logger;
import org.apache.openjpa.enhance.PersistenceCapable;
import org.apache.openjpa.jdbc.meta.ClassMapping;
import org.apache.openjpa.kernel.OpenJPAStateManager;
import org.apache.openjpa.meta.ClassMetaData;
import org.apache.openjpa.meta.FieldMetaData;
import org.apache.openjpa.meta.MetaDataRepository;
import org.apache.openjpa.persistence.OpenJPAEntityManager;
import org.apache.openjpa.persistence.OpenJPAEntityManagerSPI;
import org.apache.openjpa.persistence.OpenJPAPersistence;
import org.apache.openjpa.persistence.PersistenceExceptions;
import org.apache.openjpa.util.ImplHelper;
import org.apache.openjpa.util.LongId;

/**
 * Helper class for JPA related functions.
 */
public class PersistenceUtil {

   private static final Logger logger = Logger.getLogger(PersistenceUtil.class);
   /**
    * Holds one EntityManager per thread. The slot is cleared by notifyClosed, and a manager found
    * closed there (for example by closing its factory) is replaced by currentEntityManager.
    */
   private static ThreadLocal<EntityManager> localManager = new ThreadLocal<EntityManager>();
   private static volatile EntityManagerFactory emFactory = null;

   /**
    * Copy-on-write, so createEntityManager iterates a stable snapshot while listeners are added or
    * removed. Changes affect only managers created afterwards. Adding a class twice registers two
    * instances.
    */
   public static List<Class> listeners = new CopyOnWriteArrayList<Class>();

   static {
      // This runs before any method of this class, so AuditListener is in place before the first
      // manager is created.
      final AuditRepository auditRepository = AuditRepository.getInstance();

      if (auditRepository.isAuditingEnabled()) {
         addListener( AuditListener.class );
      }
   }

   public static void addListener(final Class listenerClass) {
      listeners.add(listenerClass);
   }

   public static void removeListener(final Class listenerClass) {
      listeners.remove(listenerClass);
   }
   
   /**
    * Returns this thread's cached manager, creating and caching one on first use or when the
    * cached one or its factory has been closed.
    */
   public static EntityManager currentEntityManager() {
   	EntityManager entityManager = localManager.get();
    	
   	if (entityManager == null || !entityManager.isOpen() || !entityManager.getEntityManagerFactory().isOpen()) {
   		entityManager = createEntityManager();
    		
   		logger.debug("Created a EntityManager for this Thread");
    		
   		localManager.set(entityManager);
      
   		Thread currentThread = Thread.currentThread();
    		    		
   		// Casting to PostRun requires the created manager to implement it. The stop hook lets the
   		// manager be dealt with when the evented thread stops.
   		if (currentThread instanceof EventedThread) {
   			((EventedThread) currentThread).addStopHook((PostRun)entityManager);
   		} else if(!Boolean.getBoolean("cyclone.runningJUnit") && !currentThread.getName().startsWith("metrics-")){
   		  // Alert that someone is accessing the persistence layer from an unsupported thread.
   		  //   There is no stop hook to close the EntityManager when this thread stops.
   		  logger.warn("A non-EventedThread has asked for the current EntityManager", new Throwable());
   		}
   	}    	
   	
   	return entityManager;
   }   

   /**
    * Creates a new EntityManager and registers an instance of each listener class as a transaction listener.
    * 
    * @return the new EntityManager
    */
   public static EntityManager createEntityManager() {
      try {
         OpenJPAEntityManagerSPI em = (OpenJPAEntityManagerSPI)getGlobalEntityManagerFactory().createEntityManager();

         for (Class listener : listeners) {
            // Each listener class needs an accessible no-arg constructor. Every manager gets its
            // own fresh instances.
            Object obj = listener.newInstance();
            em.addTransactionListener( obj );
         }
         return em;

      } catch (Throwable t) {
         // Throwable is caught, so Errors and cast failures also surface as a
         // PersistenceException.
         logger.error("Unable to create a entity manager, cause: "+t, t);
         throw PersistenceExceptions.toPersistenceException(t);
      }
   }

   /**
    * Lazily creates the shared EntityManagerFactory, recreating it if it has been closed.
    *
    * @return the open EntityManagerFactory
    */
   public static EntityManagerFactory getGlobalEntityManagerFactory() {
      // Double-checked locking: the volatile field makes a fully built factory visible to other
      // threads. The local copy avoids repeated volatile reads.
      EntityManagerFactory result = emFactory;
      if ((result == null) || !result.isOpen()) {
         synchronized(PersistenceUtil.class) {
            result = emFactory;
            // Rechecked under the lock so concurrent callers create at most one factory, and a
            // closed factory is replaced.
            if((result == null) || !result.isOpen()) {
               emFactory = result = Persistence.createEntityManagerFactory("Interchange", JpaPropertiesAdapter.getInstance());
            }
         }
      }
      return result;
   }

   /**
    * Helper function to create a LegacyQuery for a given EntityManager
    * 
    * @param em
    *            the EntityManager
    * @param type
    *            the persistence class that should be bound.
    * @return a LegacyQuery instance bound to the given em
    * 
    */
   public static <T> LegacyQuery<T> createLegacyQuery(final EntityManager em, final Class<T> type) {
      return new JpaQuery<T>((OpenJPAEntityManager)em, type);
   }
   
   public static <T> LegacyQuery<T> createLegacyQuery(final EntityManager em, final LegacyQuery<T> query) {
      return new JpaQuery<T>((OpenJPAEntityManager)em, (JpaQuery)query);
   }

   /**
    * These state checks return false for objects with no entity manager, for example new or
    * detached ones.
    */
   public static boolean isNewlyPersistent(final Object o) {
      OpenJPAEntityManagerSPI em = getEntityManager(o);
      return ((em != null) && em.isNewlyPersistent(o));
   }

   public static boolean isPersistent(final Object o) {
      OpenJPAEntityManagerSPI em = getEntityManager(o);
      return ((em != null) && em.isPersistent(o));
   }

   public static boolean isRemoved(final Object o) {
      OpenJPAEntityManagerSPI em = getEntityManager(o);
      return ((em != null) && em.isRemoved(o));
   }

   public static boolean isDirty(final Object o) {
      OpenJPAEntityManagerSPI em = getEntityManager(o);
      return ((em != null) && em.isDirty(o));
   }

   /**
    * Returns the initial value of the given field if it is dirty, otherwise null.
    *
    * @param o
    * @param fieldName
    * @return
    * @throws IllegalArgumentException
    */
   public static Object isFieldDirty(final Object o, final String fieldName) throws NoSuchFieldException {
      if (o == null) {
         throw new IllegalArgumentException("Object may not be null");
      }

      if ( !(o instanceof PersistenceCapable) ) {
         throw new IllegalArgumentException("Object is expected to be an instance of PersistenceCapable");
      }

      if (StringUtil.isNullEmptyOrBlank(fieldName)) {
         throw new IllegalArgumentException("fieldName may not be null, empty or blank");
      }

      // Clean or unmanaged objects return null here. A dirty field whose initial value was null
      // also returns null, so callers cannot tell the two apart.
      if ( isDirty(o) ) {
         PersistenceCapable pc = ImplHelper.toPersistenceCapable(o, null);
         OpenJPAStateManager sm = (OpenJPAStateManager)pc.pcGetStateManager();

         ClassMetaData jpaCmd = sm.getMetaData();
         FieldMetaData jpaFmd = jpaCmd.getField(fieldName);
         if (jpaFmd == null) {
            throw new NoSuchFieldException(fieldName);
         }

         boolean dirty = false;
         BitSet bitset = sm.getDirty();

         if (bitset != null) {
            // The field's metadata index is its bit position in the dirty set.
            dirty = bitset.get(jpaFmd.getIndex());
         }

         if (dirty) {
            return sm.fetchInitialField(jpaFmd.getIndex());
         }
      }

      return null;
   }

   /**
    * Returns the names of the dirty fields of the given object.
    *
    * @param o
    * @return
    * @throws IllegalArgumentException
    */
   public static List<String> getDirtyFields(final Object o) {
      if (o == null) {
         throw new IllegalArgumentException("Object may not be null");
      }

      if ( !(o instanceof PersistenceCapable) ) {
         throw new IllegalArgumentException("Object is expected to be an instance of PersistenceCapable");
      }

      // Returns an empty list when the dirty set is null or empty.
      PersistenceCapable pc = ImplHelper.toPersistenceCapable(o, null);
      OpenJPAStateManager sm = (OpenJPAStateManager)pc.pcGetStateManager();
      if (sm == null) {
         return new ArrayList<String>();
      }

      ClassMetaData jpaCmd = sm.getMetaData();
      BitSet dirtyBitset = sm.getDirty();
      List<String> results = new ArrayList<String>();       

      if ( ( dirtyBitset != null ) && !dirtyBitset.isEmpty() ) {
         for (FieldMetaData jpaFmd : jpaCmd.getFields()) {
            if ( dirtyBitset.get( jpaFmd.getIndex() ) ) {
               results.add(jpaFmd.getName());
            }
         }
      }

      return results;
   }

   public static Object getFieldValue(final Object o, final String fieldName) {
      if (o == null) {
         throw new IllegalArgumentException("Object may not be null");
      }

      if (! (o instanceof PersistenceCapable) ) {
         throw new IllegalArgumentException("Object is expected to be an instance of PersistenceCapable");
      }

      if (StringUtil.isNullEmptyOrBlank(fieldName)) {
         throw new IllegalArgumentException("fieldName may not be null, empty or blank");
      }

      PersistenceCapable pc = ImplHelper.toPersistenceCapable(o, null);
      OpenJPAStateManager sm = (OpenJPAStateManager)pc.pcGetStateManager();

      ClassMetaData jpaCmd = sm.getMetaData();
      FieldMetaData jpaFmd = jpaCmd.getField(fieldName);

      // Reads the current value through the state manager by field index.
      return sm.fetch(jpaFmd.getIndex());
   }

   public static Object getDiscriminatorValue(final Object o) {
      OpenJPAEntityManagerSPI em = getEntityManager(o);

      if (em == null) {
         return null;
      }

      MetaDataRepository mdRepository = em.getConfiguration().getMetaDataRepositoryInstance();
      // getCachedMetaData returns only metadata already loaded. When none is loaded, or it is not
      // a ClassMapping, null is returned.
      ClassMetaData cmd = mdRepository.getCachedMetaData(o.getClass());

      if ( (cmd != null) && (cmd instanceof ClassMapping) ) {
         return ((ClassMapping)cmd).getDiscriminator().getValue();
      }

      return null;
   }

   public static Long getId(final Object o) {

      // Enhanced instances yield their object id without an entity manager, which requires LongId
      // ids. Other objects fall back to their manager.
      if(o instanceof PersistenceCapable) {
         LongId id = (LongId) ((PersistenceCapable)o).pcFetchObjectId();
         return (id != null)
            ? Long.valueOf(id.getId())
            : null;
      }

      OpenJPAEntityManagerSPI em = getEntityManager(o);
      if (em == null) {
         return null;
      }
      Number id = (Number)em.getObjectId(o);
      return (id != null)
         ? Long.valueOf(id.longValue())
         : null;
   }

   public static Integer getVersion(final Object o) {
      OpenJPAEntityManagerSPI em = getEntityManager(o);
      if (em == null) {
         return null;
      }
      // Narrowed with intValue, so a version of 4294967297 becomes 1.
      Number version = (Number)em.getVersion(o);
      return (version != null)
         ? Integer.valueOf(version.intValue())
         : null;
   }

   public static OpenJPAEntityManagerSPI getEntityManager(Object entity) {
      return (OpenJPAEntityManagerSPI)OpenJPAPersistence.getEntityManager(entity);
   }
   
   /**
    * Returns the entity manager of the first non-null entity that has one.
    * 
    * @param pcList
    * @return
    */
   public static OpenJPAEntityManagerSPI getEntityManager(Object... pcList) {
      // Null entries are skipped. An empty array, or no managed entity, gives null.
      for (Object pc : pcList) {
         if(pc != null) {
            OpenJPAEntityManagerSPI em = getEntityManager(pc);
            if(em != null) {
               return em;
            }
         }
      }
      return null;
   }
   
   public static boolean isTransactional(Object entity) {
    OpenJPAEntityManagerSPI em = getEntityManager(entity);
    return ((em != null) && em.isTransactional(entity));
   }

   /**
    * Give the entity provider the specified entity is dirty and provides the
    * opportunity to inform us of a field change which goes un-detected during
    * the normal persistence contract process.
    * 
    * @param entity
    * @param fieldName
    */
   public static void makeDirty(final Object entity, final String fieldName) {
      // A no-op for entities with no entity manager.
      OpenJPAEntityManagerSPI em = getEntityManager(entity);
      if (em == null) {
         return;
      }
      
      em.dirty(entity, fieldName);
   }
   
   /**
    * Gets a mapped instance of the object for the given entity manager.
    * 
    * @param <T>
    *           The type to get the instance of.
    * @param manager
    *           - The persistence manager to get the instance from.
    * @param object
    *           The object to get the managed instance of.
    * 
    * @return The managed instance of the object, the object itself if it has
    *         no id, or null if the object does not exist in the given manager.
    */
   @SuppressWarnings("unchecked")
   public static <T> T getManagedInstance(final EntityManager manager, final T object) {
      if (object == null) {
    	  return null;
      }
      
      // Already managed by this manager, so it is returned unchanged.
      if (manager == getEntityManager(object)) {
         return object;
      }

      Object oid = getId(object);
      
      // With no id there is nothing to look up, so the caller receives the original unmanaged
      // object.
      if (oid == null) {
    	  return object;
      }
      
      try {
         // find returns null when the row is absent. EntityNotFoundException is also mapped to
         // null below.
         return (T)manager.find(object.getClass(), oid);
         
      } catch (EntityNotFoundException e) {}
      
      return null;
   }

   /**
    * <p>
    * Returns a JDBC connection from the given EntityManager. The connection is returned in auto commit false mode.
    * You will need to explicitly call commit() on the connection when you want to commit the current transaction.
    * You may also call rollback().
    * 
    * @param em EntityManager  
    * @return the Connection
    */
   public static Connection getConnection(EntityManager em) {
      OpenJPAEntityManagerSPI openJPAEm = (OpenJPAEntityManagerSPI) em;
      Connection conn = (Connection)openJPAEm.getConnection();
      try {
         // A failure is only logged, so the returned connection may still be in auto-commit mode.
         conn.setAutoCommit(false);
      } catch (SQLException e) {
         logger.warn("Unable to turn off auto commit mode while accessing a connection.", e);
      }
      return conn;
   }

   /**
    * Register a post-transaction action to be done after a transaction commits or rolls back.
    * @param em EntityManager
    * @param returnTokenPostTransaction PostTransaction
    */
   public static void registerTransactionAction(EntityManager em, PostTransactionAction returnTokenPostTransaction) {
      // The manager's transaction must be a NestedEntityTransaction, or the cast throws.
      NestedEntityTransaction tx = (NestedEntityTransaction) em.getTransaction();
      tx.registerTransactionAction(returnTokenPostTransaction);
   }

   /**
    * Persist all the specified objects.
    * 
    * @param em 
    * @param pcObjects A Collection of instances of persistence-capable classes. 
    */
   public static void persistAll( EntityManager em, Collection pcObjects) {
      OpenJPAEntityManagerSPI openJPAEm = (OpenJPAEntityManagerSPI)em;
      openJPAEm.persistAll(pcObjects);
   }
   
   /**
    * Evict the specified object from the cache.
    * 
    * @param em 
    * @param pc A persistence-capable instance. 
    */
   public static void evict( EntityManager em, Object pc) {
      OpenJPAEntityManagerSPI openJPAEm = (OpenJPAEntityManagerSPI)em;
      openJPAEm.evict(pc);
   }
   
   /**
    * Evict all the specified objects from the cache.
    * 
    * @param em 
    * @param pcObjects A Collection of instances of persistence-capable classes. 
    */
   public static void evictAll( EntityManager em, Collection pcObjects) {
      OpenJPAEntityManagerSPI openJPAEm = (OpenJPAEntityManagerSPI)em;
      openJPAEm.evictAll(pcObjects);
   }

   /**
    * Evict all objects from the cache.
    * @param em 
    */
   public static void evictAll( EntityManager em) {
      OpenJPAEntityManagerSPI openJPAEm = (OpenJPAEntityManagerSPI)em;
      openJPAEm.evictAll();
   }
   
   /**
    * Evict all instances of a specified class from the cache.
    * @param em 
    * @param clazz 
    */
   public static void evictAll( EntityManager em, Class clazz) {
      OpenJPAEntityManagerSPI openJPAEm = (OpenJPAEntityManagerSPI)em;
      openJPAEm.evictAll(clazz);
   }
   
   /**
    * Remove all instances in the specified collection.
    * 
    * @param em 
    * @param pcObjects collection of instances
    */
   public static void removeAll( EntityManager em, Collection pcObjects) {
      OpenJPAEntityManagerSPI openJPAEm = (OpenJPAEntityManagerSPI)em;
      openJPAEm.removeAll(pcObjects);
   }
   
   /**
    * Retrieve an instance from the data store.
    * 
    * @param em EntityManager
    * @param pc A persistence-capable instance, must have a valid object ID
    */
   public static void retrieve( EntityManager em, Object pc) {
      OpenJPAEntityManagerSPI openJPAEm = (OpenJPAEntityManagerSPI)em;
      openJPAEm.retrieve(pc);
   }

   /**
    * Returns true if the exception is directly or related to a deadlock exception.
    * 
    * @param t Throwable
    * @return isDeadlock
    */
   public static boolean isDeadlockException(Throwable t) {
      // Case-insensitive substring match walked down the cause chain, so a wrapper whose cause
      // says "Deadlocked" still counts.
      if ( t.getMessage() != null && t.getMessage().toLowerCase().contains("deadlock") ) {
         return true;
         
      } else if ((t.getCause() != null) && isDeadlockException(t.getCause())) {
         return true;
         
      } else {
         return false;
      }
   }
   
   private PersistenceUtil(){}

   public static void notifyClosed(EntityManager entityManager) {
      // Clears the slot only when this same instance is this thread's manager. The manager itself
      // is not closed here.
      if ( entityManager == localManager.get() ) {
         localManager.set( null );
      }
   }
}
