package com.elronor.persistence.providers.jpa;

import com.dalrolia.cluster.extensions.thread.PostRun;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Map;

import javax.persistence.LockModeType;

import org.apache.log4j.Logger;
import org.apache.openjpa.kernel.Broker;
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
 */
public class InterchangeEntityManager extends EntityManagerImpl implements PostRun
{
  private static final long serialVersionUID = 1L;
  private static final Logger logger = Logger.getLogger(InterchangeEntityManager.class);

  private transient NestedEntityTransaction transaction;

  public InterchangeEntityManager(EntityManagerFactoryImpl factory, Broker broker)
  {
    super(factory, broker);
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
