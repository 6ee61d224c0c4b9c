package com.elronor.events2.router;

import com.elronor.events2.EventSubscriber;
import com.elronor.events2.EventSystemException;
import com.elronor.events2.event.Event;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.EntityManager;

import org.apache.openjpa.persistence.DetachStateType;
import org.apache.openjpa.persistence.OpenJPAPersistence;

/**
 * An event router which sends events to a database
 * using Java Persistence API
 */
public class PersistenceRouter
   extends OutboundEventRouter
   implements EventSubscriber
{

   private EntityManager entityManager = null;

   /**
    * Store incoming events in persistent storage.
    * @param event an Event
    */
   public synchronized void onEvent(Event event)
   {
      // Don't do anything unless is started
      if (!isStarted())
      {
         return;
      }

      // Each event is committed in its own transaction, then marked transient.
      entityManager.getTransaction().begin();
      try
      {
         entityManager.persist(event);
         entityManager.getTransaction().commit();
      }
      finally
      {
         if (entityManager.getTransaction().isActive())
         {
            entityManager.getTransaction().rollback();
         }
      }
      event.makeTransient();
   }

   protected boolean onStart()
      throws EventSystemException
   {
      if (!super.onStart())
      {
         return false;
      }

      // Created only after the superclass start succeeds; onStop closes and drops it.
      this.entityManager = PersistenceUtil.createEntityManager();
      // An event made transient keeps its loaded extended content for the later subscribers.
      OpenJPAPersistence.cast(entityManager).setDetachState(DetachStateType.LOADED);

      return true;
   }

   protected boolean onStop()
   {
      entityManager.close();
      entityManager = null;
      return super.onStop();
   }
}
