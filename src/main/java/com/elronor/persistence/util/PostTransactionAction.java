package com.elronor.persistence.util;

/**
 * Interface for handling some code that should execute after a transaction commits or rolls back.
 */
public interface PostTransactionAction {
   
   /**
    * Called after the transaction commits.
    */
   public void postCommit();
   
   /**
    * Called after the transaction rolls back.
    */
   public void postRollback();
   
}
