package com.elronor.persistence.providers.jpa;

import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.providers.jpa.openjpa.CommitFailedException;
import com.elronor.persistence.providers.jpa.openjpa.DataStoreStats;
import com.elronor.persistence.providers.jpa.openjpa.TransactionState;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.OptimisticLockException;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;
import org.apache.openjpa.persistence.OpenJPAEntityTransaction;
import org.apache.openjpa.util.OpenJPAException;

/**
 * Provides the ability to nest JDO transactions. Transactions will ignore nested begin and commit requests until an outermost begin or commit
 * occurs.
 *
 * @see javax.persistence.EntityTransaction
 */
public class NestedEntityTransaction
  implements OpenJPAEntityTransaction
{
  private static final Logger logger = Logger.getLogger(NestedEntityTransaction.class);
  private EntityTransaction delegate;
  private TransactionState transactionState;
  private Throwable rollbackCause;

  public NestedEntityTransaction(EntityTransaction delegate)
  {
    this.delegate = delegate;
    this.transactionState = new TransactionState();
  }

  /* (non-Javadoc)
   * @see javax.persistence.EntityTransaction#begin()
   */
  @Override
  public void begin()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Entered.");
    }

    // Only a begin for which transactionState.begin() returns true reaches the delegate. Nested
    // begins change only the tracked state.
    if (transactionState.begin())
    {
      delegate.begin();
    }

    if (logger.isDebugEnabled())
    {
      logger.debug("Exit.");
    }
  }

  /* (non-Javadoc)
   * @see javax.persistence.EntityTransaction#commit()
   */
  @Override
  public void commit()
  {
    long startCommit;
    if (logger.isDebugEnabled())
    {
      logger.debug("Entered");
    }

    // A nested commit returns without touching the delegate. Only the commit that
    // transactionState.commit() accepts goes on to the database.
    if (!transactionState.commit())
    {
      return;
    }

    startCommit = System.currentTimeMillis();
    try
    {
      doCommit();
    }
    finally
    {
      // This runs whether the commit succeeded or threw. It rolls back anything
      // still active and clears the nesting state.
      resetTransaction();

      if (logger.isDebugEnabled())
      {
        logger.debug("Exit");
      }
    }
    // This is skipped when doCommit throws, so failed commits that abort are not timed.
    DataStoreStats.getInstance().addCommitTime(System.currentTimeMillis() - startCommit);
  }

  /* (non-Javadoc)
   * @see javax.persistence.EntityTransaction#rollback()
   */
  @Override
  public void rollback()
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("Entered");
    }

    // A nested rollback cannot undo the delegate yet. It marks the transaction rollback-only so
    // that the outermost commit cannot succeed. A transaction that OpenJPA has already marked
    // keeps its cause (the failure that led to this rollback), which the outermost commit reports;
    // marking it again would replace that cause with an empty one.
    if (!transactionState.rollback())
    {
      if (!getRollbackOnly())
      {
        setRollbackOnly();
      }
      return;
    }

    try
    {
      doRollback();
    }
    finally
    {
      resetTransaction();

      if (logger.isDebugEnabled())
      {
        logger.debug("Exit");
      }
    }
  }

  /* (non-Javadoc)
   * @see javax.persistence.EntityTransaction#setRollbackOnly()
   */
  @Override
  public void setRollbackOnly()
  {
    delegate.setRollbackOnly();
  }

  /* (non-Javadoc)
   * @see javax.persistence.EntityTransaction#getRollbackOnly()
   */
  @Override
  public boolean getRollbackOnly()
  {
    return delegate.getRollbackOnly();
  }

  /* (non-Javadoc)
   * @see javax.persistence.EntityTransaction#isActive()
   */
  @Override
  public boolean isActive()
  {
    return delegate.isActive();
  }

  /**
   * Commits the transaction and begins a new one.
   */
  public void commitAndResume()
  {
    // If commit throws, no new transaction is begun.
    commit();
    begin();
  }

  /**
   * Rolls back the transaction and begins a new one.
   */
  public void rollbackAndResume()
  {
    rollback();
    begin();
  }

  /**
   * OpenJPA does not support setting rollback only with a cause.
   *
   * @param cause Ignored.
   * @throws UnsupportedOperationException
   */
  @Override
  public void setRollbackOnly(Throwable cause)
  {
    throw new UnsupportedOperationException("setRollbackOnly is not supported.");
  }

  /**
   * OpenJPA does not support setting rollback only with a cause.
   *
   * @return Never.
   * @throws UnsupportedOperationException
   */
  @Override
  public Throwable getRollbackCause()
  {
    throw new UnsupportedOperationException("getRollbackCause is not supported.");
  }

  /**
   * Will register a post-transaction action that will be executed after a transaction commit/rollback is completed. If a transaction is not
   * currently active, the post-transaction action will be executed immediately.
   *
   * @param postTransactionAction Post transaction operation action to be executed.
   */
  public void registerTransactionAction(PostTransactionAction postTransactionAction)
  {
    // Outside an active transaction, postCommit runs immediately on the caller's thread.
    if (isActive())
    {
      transactionState.addPostTransactionAction(postTransactionAction);
    }
    else
    {
      postTransactionAction.postCommit();
    }
  }

  private boolean doCommit()
  {
    try
    {
      if (logger.isDebugEnabled())
      {
        logger.debug("Committing JDO transaction");
      }
      delegate.commit();
      if (logger.isDebugEnabled())
      {
        logger.debug("JDO transaction committed");
      }
      // Post-transaction actions see success only after the delegate commit has returned.
      transactionState.executePostTransactionActions(true);
      return true;
    }
    catch (PersistenceException e)
    {
      if (e.getCause() instanceof OptimisticLockException)
      {
        try
        {
          logger.error("An optimistic exception has occurred.", e);
          processOptimisticException((OptimisticLockException) e.getCause());
        }
        catch (Exception ee)
        {
          logger.warn("Unable to get additional optimistic exception debug information, cause: " + ee);
        }
      }

      // An active delegate is rolled back first; either way failure actions run and the
      // exception propagates.
      if (isActive())
      {
        try
        {
          delegate.rollback();
        }
        catch (Exception e2)
        {
          logger.warn("Error rolling back transaction", e2);
        }
      }
      abortCommit(e);
    }
    catch (Exception e)
    {
      abortCommit(e);
    }
    return false;
  }

  /**
   * Rolls back the current transaction.
   * <p/>
   * <b>Under no circumstances should the logic to revert persistence changes be implemented in a post-transaction action. The transaction must
   * be rolled back BEFORE executing post-transaction actions. Failure to do this is an error.</b>
   */
  private void doRollback()
  {
    try
    {
      // The rollback must happen before the post-transaction actions. The finally block still runs
      // them with false if the rollback throws.
      delegate.rollback();
    }
    finally
    {
      transactionState.executePostTransactionActions(false);
    }
  }

  /**
   * Will attempt to reset to a known transaction state.
   * <p/>
   * If a transaction is in a BEGUN state, it will be rolled back.
   */
  private void resetTransaction()
  {
    if (isActive())
    {
      logger.error("Rolling back because reset was called on an active transaction");
      doRollback();
    }
    transactionState.reset();
  }

  /**
   * Extracts the object considered a lock failure and logs the details with a detailed field value information.
   *
   * @param e Exception to be processed
   * @throws IllegalAccessException thrown if an exception occurs during this process.
   */
  @SuppressWarnings({"unchecked"})
  private <T> void processOptimisticException(OptimisticLockException e)
    throws IllegalAccessException
  {
    // The entity from the standard exception is preferred. The OpenJPA failed object is used only
    // when it is null.
    T failedObject = (T) e.getEntity();
    if (failedObject == null)
    {
      if (e instanceof org.apache.openjpa.persistence.OptimisticLockException)
      {
        failedObject = (T) ((org.apache.openjpa.persistence.OptimisticLockException) e).getFailedObject();
      }
    }

    if (failedObject != null)
    {
      logger.error("\nFailed\n------\n" + getStringValueOfObject(failedObject) + ", version: " + PersistenceUtil.getVersion(failedObject));

      DataStoreIdentity<T> id = DataStoreIdentity.getDataStoreIdentity(failedObject);
      if (id != null)
      {
        EntityManager dm = null;
        try
        {
          dm = PersistenceUtil.createEntityManager();
          // A separate EntityManager reads the stored copy, so its version can be logged next to
          // the failed one.
          T obj = dm.find(id.getType(), id.getObjectId());
          logger.error("\nPersisted\n---------\n" + getStringValueOfObject(obj) + ", version: " + PersistenceUtil.getVersion(obj));
        }
        finally
        {
          if (dm != null)
          {
            dm.close();
          }
        }
      }
    }

    Throwable[] nestedExceptions = new Throwable[0];
    if (e instanceof org.apache.openjpa.persistence.OptimisticLockException)
    {
      nestedExceptions = ((org.apache.openjpa.persistence.OptimisticLockException) e).getNestedThrowables();
    }

    for (Throwable ex : nestedExceptions)
    {
      if (ex instanceof OptimisticLockException)
      {
        // Nested lock failures are logged recursively in the same way.
        processOptimisticException((OptimisticLockException) ex);
      }
    }
  }

  /**
   * Returns a string value along with field names and their values of the specified type.
   *
   * @param obj Object to have the string value generated against.
   * @return the string value of the specified object.
   * @throws IllegalAccessException thrown if an exception occurs during this process.
   */
  private String getStringValueOfObject(Object obj)
    throws IllegalAccessException
  {
    Class clazz = obj.getClass();
    StringBuilder sb = new StringBuilder();
    // Walks up the hierarchy, appending each class's declared fields and stopping before Object.
    while (!clazz.getName().equals(Object.class.getName()))
    {
      getStringValueOfClass(clazz, sb, obj);
      clazz = clazz.getSuperclass();
    }
    return sb.toString();
  }

  /**
   * Appends the field names and their values declared by the specified class.
   *
   * @param clazz Class type to be processed
   * @param sb    StringBuilder to append to.
   * @param o     object to use.
   * @throws IllegalAccessException
   */
  private void getStringValueOfClass(Class clazz, StringBuilder sb, Object o)
    throws IllegalAccessException
  {
    Field[] memberFields = clazz.getDeclaredFields();

    sb.append("Class Name: ").append(clazz.getName()).append("\n");
    int skippedNullFields = 0;
    for (java.lang.reflect.Field field : memberFields)
    {
      field.setAccessible(true);
      if (!Modifier.isTransient(field.getModifiers()) && !Modifier.isStatic(field.getModifiers()))    // Skip transient and static fields
      {
        Object fieldValue = field.get(o);
        if (fieldValue == null)
        {
          skippedNullFields++;
          continue;
        }
        sb.append("\tField Name:").append(field.getName()).append(" - Type:").append(field.getType().getName());
        // A collection over 50 elements logs only its size, and a field named "password" (any
        // case) logs no value.
        if ((fieldValue instanceof java.util.Collection) && (((java.util.Collection) fieldValue).size() > 50))
        {
          sb.append(" - Collection size:").append(((Collection) fieldValue).size()).append("\n");
        }
        else if ("password".equalsIgnoreCase(field.getName()))
        {
          sb.append(" --- ").append("\n");
        }
        else
        {
          sb.append(" - Value: ").append(fieldValue.toString()).append("\n");
        }
      }
    }
    if (skippedNullFields > 0)
    {
      sb.append("\tSkipped ").append(skippedNullFields).append(" fields with null value.").append("\n");
    }
  }

  private void abortCommit(Exception e)
  {
    // Failure actions run before the exception leaves. OpenJPAException is rethrown as is, and
    // anything else is wrapped in CommitFailedException.
    transactionState.executePostTransactionActions(false);

    if (e instanceof OpenJPAException)
    {
      logJdoException((OpenJPAException) e);
      throw (OpenJPAException) e;
    }
    else
    {
      throw new CommitFailedException(e);
    }
  }

  private void logJdoException(OpenJPAException e)
  {
    // Nested throwables are logged only at debug level.
    if (!logger.isDebugEnabled())
    {
      return;
    }

    logger.debug("Unexpected JDOException, failed object = " + e.getFailedObject(), e);
    logger.debug("------ Nested Exceptions ------");
    Throwable[] throwables = e.getNestedThrowables();
    if (throwables != null)
    {
      for (int i = 0; i < throwables.length; i++)
      {
        logger.debug("Throwable[" + i + "]", throwables[i]);
      }
    }
  }
}
