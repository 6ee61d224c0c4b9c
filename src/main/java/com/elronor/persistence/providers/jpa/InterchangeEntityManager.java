package com.elronor.persistence.providers.jpa;

import com.dalrolia.cluster.extensions.thread.PostRun;
import com.elronor.persistence.util.PersistenceUtil;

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
 * the thread's slot in PersistenceUtil.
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
