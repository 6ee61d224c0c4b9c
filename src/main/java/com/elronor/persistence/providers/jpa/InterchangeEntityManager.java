package com.elronor.persistence.providers.jpa;

import com.dalrolia.cluster.extensions.thread.PostRun;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Map;

import javax.persistence.LockModeType;

import org.apache.log4j.Logger;
import org.apache.openjpa.event.AbstractTransactionListener;
import org.apache.openjpa.event.TransactionEvent;
import org.apache.openjpa.kernel.Broker;
import org.apache.openjpa.kernel.OpenJPAStateManager;
import org.apache.openjpa.kernel.StateManagerImpl;
import org.apache.openjpa.persistence.EntityManagerFactoryImpl;
import org.apache.openjpa.persistence.EntityManagerImpl;
import org.apache.openjpa.persistence.OpenJPAEntityTransaction;

/**
 * The entity manager of the "Interchange" persistence unit. Its transaction is a
 * NestedEntityTransaction, so nested begin/commit pairs join the outermost one. As the stop hook
 * (PostRun) of the EventedThread that PersistenceUtil.currentEntityManager() made it for, it is
 * closed when that thread's work is done, rolling back a transaction left open. Closing it frees
 * the thread's slot in PersistenceUtil. A refresh asked for outside a transaction runs in one of
 * its own, as OpenJPA refreshes only within a transaction here (NontransactionalWrite is off).
 * OpenJPA 2.4.3 keeps the last mutable value that it copied for a rollback and, when it rolls the
 * instances back, hands that copy to every field that was changed while unloaded (a party's
 * contact then gets a Set); the copy is dropped first, so those fields are unloaded as meant.
 */
public class InterchangeEntityManager extends EntityManagerImpl implements PostRun
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(InterchangeEntityManager.class);

  private transient NestedEntityTransaction transaction;

  private static final AbstractTransactionListener DROP_SAVED_COPY = new AbstractTransactionListener()
  {
    @Override
    public void afterRollback(TransactionEvent event)
    {
      // fired before the instances are restored
      for (Object entity : event.getTransactionalObjects())
      {
        OpenJPAStateManager sm = ((Broker) event.getSource()).getStateManager(entity);
        if (sm instanceof StateManagerImpl && ((StateManagerImpl) sm).getSaveFieldManager() != null)
        {
          ((StateManagerImpl) sm).getSaveFieldManager().storeObjectField(0, null);
        }
      }
    }
  };

  public InterchangeEntityManager(EntityManagerFactoryImpl factory, Broker broker)
  {
    super(factory, broker);
    broker.addTransactionListener(DROP_SAVED_COPY);
  }

  @Override
  public synchronized OpenJPAEntityTransaction getTransaction()
  {
    if (transaction == null)
    {
      transaction = new NestedEntityTransaction(super.getTransaction());
    }
    return transaction;
  }

  @Override
  public void refresh(Object entity, LockModeType mode, Map<String, Object> properties)
  {
    if (isActive())
    {
      super.refresh(entity, mode, properties);
      return;
    }
    OpenJPAEntityTransaction tx = getTransaction();
    tx.begin();
    try
    {
      super.refresh(entity, mode, properties);
      tx.commit();
    }
    finally
    {
      if (tx.isActive())
      {
        tx.rollback();
      }
    }
  }

  @Override
  public void close()
  {
    super.close();
    PersistenceUtil.notifyClosed(this);
  }

  public void postRun()
  {
    if (!isOpen())
    {
      PersistenceUtil.notifyClosed(this);
      return;
    }
    if (isActive())
    {
      logger.warn("Rolling back a transaction left open when its thread stopped");
      rollback();
    }
    close();
  }
}
