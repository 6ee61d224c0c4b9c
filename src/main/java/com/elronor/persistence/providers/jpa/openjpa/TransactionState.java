package com.elronor.persistence.providers.jpa.openjpa;

import com.dalrolia.clusterold.tokenmanager.KodoTransactionHandle;
import com.elronor.persistence.util.PostTransactionAction;

import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;

/** Class to hold transactional state.
 *
 */
public class TransactionState {
    /** Used to log error and warnings. */
    private static final Logger logger = Logger.getLogger(TransactionState.class);
    
    /**
     * Held from the outermost begin until reset. Each begin adds one hold, so other threads block
     * in begin until the owner resets.
     */
    private final ReentrantLock threadLock = new ReentrantLock();  // enforce transaction serialization
    protected Thread transactionOwningThread;  // thread that started the transaction
    protected Throwable transactionBeginTrace;  // stack trace at begin
    protected CommitMonitorThread commitMonitor;  // thread waiting to see if the transaction is complete in a timely fashion
    protected int transactionDepth;  // number of begins
    /**
     * Filled by addPostTransactionAction, and taken by executePostTransactionActions, which runs
     * it, or emptied by reset.
     */
    protected Collection<PostTransactionAction> postTransactionActions = new LinkedList<PostTransactionAction>();
    
    public TransactionState() {
        logger.debug("Created new TransactionState");
    }
    
    /** Start a transaction.
     * 
     * @return <CODE>true</CODE> if the transaction is started for real; <CODE>false</CODE> if the transaction already exists.
     */
    public boolean begin() {
        // Locks before touching the depth, so a second thread waits here and never sees a
        // half-started transaction.
        threadLock.lock();
        ++transactionDepth;
        logger.debug("Transaction depth increased to " + transactionDepth);
        // A nested begin keeps its extra hold; the matching commit or rollback releases it.
        if (transactionDepth > 1) {
            logger.debug("Returning - already active.");
            return false;
        }
        transactionOwningThread = Thread.currentThread();
        // Captured only with debug on; otherwise the trace stays null and owner errors log none.
        if (logger.isDebugEnabled())
            transactionBeginTrace = new Throwable();
        startCommitMonitor();
        return true;
        
    }
    
    /** Commit a transaction.
     * 
     * @return <CODE>true</CODE> if the transaction is committed for real; <CODE>false</CODE> if the transaction is still active.
     */
    public boolean commit() {
        // Checked before decrementing, so a non-owner throws without changing the depth or the
        // lock.
        assertTransactionOwner();
        --transactionDepth;
        logger.debug("Transaction depth decreased to " + transactionDepth);
        // Example: begin, begin, commit, commit gives depths 1, 2, 1, 0. The outermost commit
        // keeps one hold, which only reset releases.
        if (transactionDepth > 0) {
            threadLock.unlock();
            logger.debug("Returning - still active.");
            return false;
        }
        stopCommitMonitor();
        return true;
    }
    
    /** Roll back a transaction.
     * 
     * @return <CODE>true</CODE> if the transaction is rolled back for real; <CODE>false</CODE> if the transaction is still active.
     */
    public boolean rollback() {
        // Same rules as commit; an inner rollback only lowers the depth and the outer transaction
        // goes on.
        assertTransactionOwner();
        --transactionDepth;
        logger.debug("Transaction depth decreased to " + transactionDepth);
        if (transactionDepth > 0) {
            threadLock.unlock();
            logger.debug("Returning - still active");
            return false;
        }
        stopCommitMonitor();
        return true;
    }
    
    /** Used to reset the transactional state after the final transactions step.  Once the
     * state has been reset, it is no longer considered in a transaction.  The method should
     * be called after any nested PostTransactionAction is executed to freshen the state
     * before doing it again.  This only applies to the final commit or rollback call.
     */
    public void reset(){
        logger.debug("resetting");
        transactionOwningThread = null;
        transactionBeginTrace = null;
        commitMonitor = null;
        // Queued actions are dropped here, so they must be executed before reset.
        postTransactionActions.clear();
        // Releases the hold from the outermost begin; it must run on the owning thread or
        // ReentrantLock throws IllegalMonitorStateException.
        threadLock.unlock();
    }
    
    public void addPostTransactionAction(PostTransactionAction postTransactionAction) {
        postTransactionActions.add(postTransactionAction);
    }
    
    public void executePostTransactionActions(boolean successfulCommit) {
        // Check for nested PostTransaction actions and make sure that those
        // are executed last.
        //
        Collection<PostTransactionAction> returnTokenActions = new LinkedList<PostTransactionAction>();
        // Runs actions in the order they were added, except return-token actions, which run after
        // all others. The list is taken first, so a transaction begun inside an action queues and
        // runs only its own actions.
        Collection<PostTransactionAction> actions = postTransactionActions;
        postTransactionActions = new LinkedList<PostTransactionAction>();
        for (PostTransactionAction action : actions) {
            if (logger.isDebugEnabled()) {
                logger.debug("successfulCommit="+successfulCommit+"; "+action.getClass().getName());
            }
            // If this is a KodoTransactionHandle.ReturnTokenPostTransaction, it's not good to return the token at
            // step one.  Other post transaction actions might be using the token right after this line 
            // returns.  Instead, lets set a flag to ensure that any ReturnTokenPostTransaction types are 
            // going to be the last Post transaction executed.
            if (action instanceof KodoTransactionHandle.ReturnTokenPostTransaction) {
                returnTokenActions.add(action);
                continue;
            }
            executePostTransactionAction(action, successfulCommit);
        }
        for (PostTransactionAction action : returnTokenActions) {
            executePostTransactionAction(action, successfulCommit);
        }
    }
    
    private void executePostTransactionAction(PostTransactionAction action, boolean successfulCommit) {
        try {
            if (successfulCommit) {
                action.postCommit();
            } else {
                action.postRollback();
            }
        } catch (Exception e) {
            logger.error("Error executing a post transaction action", e);
        }
    }
    
    /**
     * Compares by identity with the thread recorded at the outermost begin.
     */
    protected void assertTransactionOwner() {
        Thread owner = transactionOwningThread;
        if (owner != Thread.currentThread()) {
            logger.error("The transaction is owned by the " + (owner == null ? "no" : owner.getName()) + " thread.", transactionBeginTrace);
            logger.error("Offending thread stack trace.", new Throwable());
            throw new IllegalStateException("Calling thread is not transaction owner.");
        }
    }
    
    protected void startCommitMonitor() {
        // A watcher thread is started per transaction only while debug logging is on.
        if (logger.isDebugEnabled()) {
            commitMonitor = new CommitMonitorThread();
            commitMonitor.start();
        }
    }
    
    protected void stopCommitMonitor() {
        // the monitor is missing if debug logging was enabled after begin
        if (logger.isDebugEnabled() && commitMonitor != null) {
            // Interrupting ends the sleep, so the monitor exits without logging.
            commitMonitor.interrupt();
            commitMonitor = null;
        }
    }
    
    protected class CommitMonitorThread extends Thread {
        @Override
        public void run() {
            try {
                // Waits 10000 ms, that is 10 seconds; if not interrupted by then, it logs the
                // owner and begin trace.
                sleep(10000);
                // Covers a reset that never interrupted the monitor, e.g. when debug logging was
                // turned off before commit.
                if (transactionOwningThread == null)
                    return;  // the transaction has already been reset
                logger.debug("Commit timeout limit exceeded");
                logger.debug("Thread that started the transaction = " + transactionOwningThread);
                logger.debug("Begin transaction stack trace", transactionBeginTrace);
            }
            catch (InterruptedException e) {/*ignored*/}
        }
    }
}
