package com.elronor.collaboration.rules;

import com.dalrolia.cluster.extensions.thread.EventedThread;
import com.dalrolia.cluster.extensions.thread.PostRun;
import com.dalrolia.cluster.messaging.Message;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.collaboration.CollaborationManagerDumper;
import com.elronor.common.system.SystemProperties;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.persistence.util.PostTransactionAction;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Provides a managed and persisted decision tree and handles notification
 * for cluster nodes to refresh rules when changes have been made.
 * </p>
 * 
 */
public abstract class DecisionTreeManager {

	/** Local logger */
	private static final Logger logger = Logger.getLogger(DecisionTreeManager.class);
	
	/** Name of the parent link attribute for all decision nodes */
	protected static final String PARENT_ATTR = "parent";
	
	/** RW Lock object used to synchronize access to the copy of the tree */
	private ReadWriteLock lock = new ReentrantReadWriteLock();
	
	/** Local copy of the decision tree managed by the rules manager */
	private DecisionNode decisionCopy;

	/**
	 * Retrieves the on disk copy of the decision tree and sets the
	 * copy of the decision tree.
	 * </p>
	 * @return The root decision node of the tree.
	 */
	protected DecisionNode getDecisionTree() {
		return getDecisionTree(true, true);
	}
	
	/**
	 * Retrieves the on disk copy of the decision tree and provides
	 * an option to use an existing copy of the decision tree or save
	 * off the copy that was retrieved from disk.
	 * </p>
	 * @param useCopy If set to <code>true</code> the existing copy of
	 * the tree will be returned if it exists.
	 * <p>
	 * If set to <code>false</code> the tree is always loaded from disk.
	 * </p>
	 * @param refreshCacheIfLoadRequired If the tree is loaded from disk,
	 * store the loaded copy as the cached copy of the tree.
	 * @return The on disk copy of the decision tree.
	 */
	protected DecisionNode getDecisionTree(boolean useCopy, boolean refreshCacheIfLoadRequired) {
		// With useCopy set, the cached tree itself is returned, not a copy, so every caller shares
		// one instance. The read lock only guards reading the reference.
		if (useCopy) {
			this.lock.readLock().lock();
			try {
				if (this.decisionCopy != null) {
					if (logger.isDebugEnabled())
						logger.debug("Returning an existing local copy of the decision tree.");
					return this.decisionCopy;
				}
			} finally {
				this.lock.readLock().unlock();
			}
		}
                
                // The cluster token is held for the whole database read and returned in the
                // finally block below, even when no root is found.
                getClusterLock();
		EntityManager manager = PersistenceUtil.createEntityManager();	
		try {
			// retrieve the tree
			LegacyQuery query = getRootNodeQuery(manager);
			// When no root exists, the cached copy is left unchanged and null is returned after
			// the warning.
			DecisionNode tree = (DecisionNode)query.findOnly();
			if (tree != null) {
				// make copy of tree
				DecisionNode newDecisionCopy = (DecisionNode)tree.copy();
                                if (refreshCacheIfLoadRequired) {
                                    // set copy of tree
                                    this.lock.writeLock().lock();
                                    try {    
                                            this.decisionCopy = newDecisionCopy;
                                            if (logger.isDebugEnabled())
                                                    logger.debug("Returning new local copy of the decision tree.");
                                            return this.decisionCopy;
                                    } finally {
                                            this.lock.writeLock().unlock();
                                    }
                                } else {
                                    if (logger.isDebugEnabled())
                                        logger.debug("Returning new copy of the decision tree, cache not refreshed.");
                                    return newDecisionCopy;
                                }
			}
		} finally {
			manager.close();
                        releaseClusterLock();
                }	
		logger.warn("An empty (null) tree is being returned.");
		return null;
	}
	
	/**
	 * Finds the first node with the given name in the decision tree
	 * and returns a copy of it, or null if it is not found.
	 */
	protected DecisionNode getDecisionTreeFindFirstNode(String nodeToFind) {
		DecisionNode resultNode = null;
		// The node found is copied, so callers cannot change the cached tree through the result.
		DecisionNode tree = getDecisionTree(true, true);
		if (tree != null) {
			DecisionNode subtree = tree.findFirstNode(nodeToFind);
			if (subtree != null) {
				if (logger.isDebugEnabled())
					logger.debug("Returning found-node of the decision tree.");
				resultNode = (DecisionNode)subtree.copy();
			} else {
				if (logger.isDebugEnabled())
					logger.debug("Could not find decision tree node [" + nodeToFind + "].");
			}
		}
			
		return resultNode;
	}

	/**
	 * Retrieves the on disk copy of the decision tree for future updating
	 * of the tree.
	 * </p>
	 * @return The decision tree which has been registered with a data store
	 * manager to be updated.
	 */
	protected DecisionNode getDecisionTreeForUpdate() {
            // On success the cluster token stays held. The caller must end with updateDecisionTree
            // or releaseDecisionTree, and each of those returns it exactly once.
            getClusterLock();
            // createEntityManager is used because this manager outlives the method; on an
            // EventedThread its stop hook closes it if the caller never does.
            EntityManager manager = createEntityManager();
            DecisionNode tree = null;
            try {
                manager.getTransaction().begin();
                // Registered so that a commit of this transaction broadcasts a refresh to the cluster.
                PersistenceUtil.registerTransactionAction(manager, new DecisionTxAction());
                LegacyQuery query = getRootNodeQuery(manager);
                tree = (DecisionNode) query.findOnly();
            } finally {
                // the cluster lock stays held until the tree is updated or released
                if (tree == null) {
                    try {
                        if (manager.getTransaction().isActive())
                            manager.getTransaction().rollback();
                        manager.close();
                    } finally {
                        releaseClusterLock();
                    }
                }
            }
		return tree;
	}
	
	/**
	 * Updates the tree specified and created a local copy
	 * of the tree.
	 * </p>
	 * @param tree The new decision tree
	 */
	protected void updateDecisionTree(DecisionNode tree)  {
		
		boolean shouldDumpTree=shouldDumpTree();
		String fileNamePrefix=null;
		String extension=null;
		try {
			if (tree == null) 
				throw new IllegalStateException("The decision tree must not be null.  " +
                    "If you are deleting the decision tree, you must the appropriate delete method.");
                        if(shouldDumpTree){
                            // The prefix is built once, so the Before and After files share one
                            // timestamp, e.g. CollaborationTree_Export_<timestamp>_Before.zip and
                            // ..._After.zip.
                            fileNamePrefix =getOutputFileNamePrefix();
                            extension = shouldCompressDump() ? ".zip" : ".xml";
                            CollaborationManagerDumper.writeCollaborationTreeToFile(new File(fileNamePrefix +"Before"+ extension), shouldCompressDump());
			 }

			EntityManager manager = PersistenceUtil.getEntityManager(tree);
			if (manager == null) 
				throw new IllegalStateException("The decision tree passed is not a " +
						"updatable persisted object.");
			if (!manager.getTransaction().isActive()) 
				throw new IllegalStateException("The decision tree passed not under transaction control.");
			if (logger.isDebugEnabled())
				logger.debug("Begin update of decision tree.");
			// make dirty
			tree.makeDirty();
			// The copy is taken before commit and close, while the tree is still attached to its
			// manager.
			DecisionNode newDecisionCopy = (DecisionNode)tree.copy();
			// The commit runs DecisionTxAction.postCommit, so other nodes are notified before this
			// node replaces its own cache below.
			manager.getTransaction().commit();
			// set copy of decision tree
			manager.close();
			this.lock.writeLock().lock();
			try {
				if (logger.isDebugEnabled())
					logger.debug("Updating cached local tree.");
				this.decisionCopy = newDecisionCopy;
				if (logger.isDebugEnabled())
					logger.debug("Finished updating cached local tree.");
			} finally {
				this.lock.writeLock().unlock();
			}
		} finally {
                    // The token taken in getDecisionTreeForUpdate is returned here even when one
                    // of the checks above throws.
                    try {
                        EntityManager openManager = tree == null ? null : PersistenceUtil.getEntityManager(tree);
                        if (openManager != null && openManager.isOpen()) {
                            if (openManager.getTransaction().isActive())
                                openManager.getTransaction().rollback();
                            openManager.close();
                        }
                    } finally {
                        releaseClusterLock();
                    }
                }
			// Reached only on success, so the prefix and extension were set above. This file is
			// written after the token is returned.
			if(shouldDumpTree){
				CollaborationManagerDumper.writeCollaborationTreeToFile(new File(fileNamePrefix+"After"+ extension), shouldCompressDump());
			}
			if (logger.isDebugEnabled())
				logger.debug("Update of decision tree complete.");
	}
	
	/**
	 * Releases the tree from the data store manager control.
	 * </p>
	 * @param tree The decision tree
	 */
	protected void releaseDecisionTree(DecisionNode tree) {
		// The finally block always returns the cluster token, even for a null or unmanaged tree,
		// so call this at most once per getDecisionTreeForUpdate.
		try {
			if (tree == null) {
				logger.warn("The action tree must not be null.  Release operation ignored.");
				return;
			}
			EntityManager manager = PersistenceUtil.getEntityManager(tree);
			if (manager == null  || manager.isOpen() == false) {
				if (logger.isDebugEnabled())
					logger.debug("The action tree passed is not a updatable persisted object," +
							" operation ignored.");
				return;
			}
			if (!manager.getTransaction().isActive()) {
				if (logger.isDebugEnabled())
					logger.debug("The action tree passed not under transaction control," +
							" operation ignored.");
			} else {
				manager.getTransaction().rollback();
			}
			manager.close();
		} finally {
                    releaseClusterLock();
                }
	}
	
	
	/**
	 * Accepts a new decisions tree and updates the current on
	 * disk copy of the decision tree.
	 * <p>
	 * All "instances" of previous decision trees owned by this
	 * agent that are under persistence management must be 
	 * released prior to calling this method.
	 * </p>
	 * @param newTree The new decision tree
	 */
	protected void setNewDecisionTree(DecisionNode newTree, boolean hasTokenLock) {
		if (newTree == null)
			throw new IllegalStateException("The decision tree must not be null.  If you are deleting the " +
					"decision tree, you must call appropriate delete method.");
		// The new tree must be a fresh, unmanaged object; it is persisted by a new manager below.
		if (PersistenceUtil.getEntityManager(newTree) != null)
			throw new IllegalStateException("The decision tree passed is already under persistence management.");
		if (logger.isDebugEnabled())
			logger.debug("Inserting a new decision tree.");
                
                //ensure only a single Collaboration Node persists the decision tree
                if (logger.isDebugEnabled())
			logger.debug("Waiting for the Decision Tree Update Lock ");
                // When hasTokenLock is true the token is not taken again, but it is still returned
                // at the end, so the caller gives up its token.
                if ( hasTokenLock ){
                       logger.debug("Decision tree token lock is already held"); 
                }else{
                    getClusterLock();
                }              
		// persist the tree, deleting the old tree first
		EntityManager manager = createEntityManager();
		try {
			manager.getTransaction().begin();
			PersistenceUtil.registerTransactionAction(manager, new DecisionTxAction());
			// make sure old tree deleted
			LegacyQuery query = getRootNodeQuery(manager);
			// Every existing root is removed in the same transaction before the insert, so the
			// commit leaves only the new tree.
			PersistenceUtil.removeAll(manager, query.execute());
			// then, persist
			manager.persist(newTree);
			manager.getTransaction().commit();
		} catch (Exception e) {
			if (manager.getTransaction().isActive())
				manager.getTransaction().rollback();
			throw new IllegalStateException("Error saving new decision tree: " + e, e);
		} finally {
			manager.close();
			// and, finally, update decision tree
			getDecisionTree(false, true);
                        releaseClusterLock();
		}
		if (logger.isDebugEnabled())
			logger.debug("Insert of decision tree complete.");
	}
	
	/**
	 * Removes the current on disk copy of the decision tree.
	 * @throws IllegalStateException if delete is unsuccessful
	 */
	protected void deleteDecisionTree() {
		if (logger.isDebugEnabled())
			logger.debug("Deleting decision tree.");
		
                getClusterLock();
		// delete the persisted tree
		EntityManager manager = createEntityManager();
		try {
			manager.getTransaction().begin();
			PersistenceUtil.registerTransactionAction(manager, new DecisionTxAction());
			// make sure old tree deleted
			LegacyQuery query = getRootNodeQuery(manager);
			PersistenceUtil.removeAll(manager, query.execute());
			manager.getTransaction().commit();
			this.lock.writeLock().lock();
			try {
				this.decisionCopy = null;
			} finally {
				this.lock.writeLock().unlock();
			}
			// and, finally, update decision tree
			getDecisionTree(false, true);
                } catch (Exception e) {
                    if (manager.getTransaction().isActive())
                        manager.getTransaction().rollback();
                    throw new IllegalStateException("Error deleting decision tree: " + e, e);
                } finally {
                    manager.close();
                    releaseClusterLock();
                }
		if (logger.isDebugEnabled())
			logger.debug("Delete of decision tree complete.");
	}
	
	
	/**
	 * Notifies the local cluster to refresh rules.
	 */
	protected void notifyCluster() {
            try {
                // ensure messenger object has been created. avoids NPE during testing and if messenger is misconfigured. 
                if( Messenger.getInstance() == null  && !Boolean.getBoolean("cyclone.runningJUnit")){
                    logger.error("Error sending refresh request to other nodes, Messenger instance is null.");
                }
                if( Messenger.getInstance() != null ){
                    // The refresh message goes to the two node types listed. Failures are only
                    // logged, so a commit never fails because of notification.
                    Messenger.getInstance().exclusiveBroadcast(getRulesRefresher(), new String[] {"TE", "CN"});
                }
            } catch (Exception e) {
                logger.error("Error sending refresh request to other nodes", e);
            }
	}
		
	/**
	 * Returns the agent specific cluster message used to refresh rules/decision tree.
	 * @return A message used to signal refresh clients.
	 */
	protected abstract Message getRulesRefresher();
	
	/**
	 * Returns a query for the tree specific to this DecisionTreeManager
	 * implementation.
	 * @param manager An EntityManager for the query to be created against.
	 * @returns a query that has not yet been executed
	 */
	protected abstract LegacyQuery getRootNodeQuery(EntityManager manager);
	
	/**
	 * Creates an entity manager. When called on an EventedThread, a stop
	 * hook is registered that rolls back and closes the manager if it
	 * was left open.
	 */
	protected EntityManager createEntityManager() {
		// Only an EventedThread gets a stop hook; on other threads the caller alone must close the
		// manager.
		final EntityManager entityManager = PersistenceUtil.createEntityManager();
		// clean up the entity manager when the evented thread stops
                Thread currentThread = Thread.currentThread();
        	if(currentThread instanceof EventedThread) {			
                    PostRun stopHook = new PostRun() {
				public void postRun() {
				    // After a normal close the hook does nothing; it acts only on managers left
				    // open, rolling back any active transaction first.
				    if (entityManager.isOpen()) {
					// cleanup open resources
					if (entityManager.getTransaction().isActive()) {
					    logger.warn("Rolling back a transaction for a data store manager "
						    + "that was created for a decision tree update.");
					    entityManager.getTransaction().rollback();
					}
					logger.warn("Closing a data store manager that was left open "
						+ "during a decision tree update.");
					entityManager.close();
				    }
				}
			};
			((EventedThread)currentThread).addStopHook(stopHook);
		}
		return entityManager;
	}
	
	/**
	 * Determines whether to dump the decision tree on change
	 */
	private boolean shouldDumpTree() {
		// Dumping is off unless collabTree.exportOnChange is set.
		return SystemProperties.getValueAsBoolean("collabTree.exportOnChange",Boolean.valueOf("false").booleanValue());
	}
	
	/**
	 * Determines whether to compress (an export was requested but
	 * specifically to what format.)
	 */
	private boolean shouldCompressDump() {
		// Defaults to true, so dumps are written as .zip unless collabTree.compressExport is
		// false.
		return SystemProperties.getValueAsBoolean("collabTree.compressExport",Boolean.valueOf("true").booleanValue());
	}

	/**
	 * Looks up the collabTree.export.directory property and
	 * creates the directory if it does not exist.
	 */
	private String getOutputFileNamePrefix() {
		String defaultDir = SystemProperties.getValueAsString("collabTree.export.directory",
				"../logs/collabTree");
		File dir = new File(defaultDir);
		if (!dir.exists()) {
			// mkdir creates only the last directory level. A failure is logged at debug level
			// only, and the later file write is left to fail on its own.
			if (!dir.mkdir()) {
				if (logger.isDebugEnabled())
					logger.debug("Failure making directory: " + dir);
			}
		}
		SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yy_HH-mm-ss-SSS");
		String timeStamp = formatter.format(new Date());
		return defaultDir + "/CollaborationTree_Export_" + timeStamp + "_";
	}

	/**
	* Refreshes the store from the persistence layer.
	*
	*/
	public DecisionNode refresh() {
		// Bypasses the cache and replaces it with a fresh load, unless no root is found.
		return getDecisionTree(false, true);
	}

    /** 
     * Returns a token used by collaboration decision trees to synchronize access.
     * @return the token name
     */
    protected abstract String getToken();
    
	/**
	 * Instances of the class will be used by the data store manager 
	 * to notify decision tree management that a transaction is
	 * complete.
	 *
	 */
	private class DecisionTxAction implements PostTransactionAction {
		
		/**
		 * Rollback notification is ignored.
		 */
		@Override
		public void postRollback() {
			// A rollback changes nothing persisted, so no refresh is sent.
			;
		}

		/*
		 * Instructs the decision tree manager to notify the
		 * cluster that the commit is complete.
		 */
		@Override
		public void postCommit() {
			if (logger.isDebugEnabled())
				logger.debug("Commit of decision tree complete. Notifying cluster.");
			notifyCluster();
		}
	}
        
    protected void getClusterLock(){
        if (logger.isDebugEnabled())
                logger.debug("Waiting for the Decision Tree Update Lock");
        // Without a TokenManager the work continues with no cross-node lock, and only a warning is
        // logged.
        if ( TokenManager.getInstance() != null ){
            TokenManager.getInstance().getToken(getToken());
            if(logger.isDebugEnabled())
                logger.debug(" Obtained the Decision Tree Update Lock ");
        } else{
            logger.warn("TokenManager.getInstance returned null, did not obtain a lock on the decision tree");
        }
    }

    protected void releaseClusterLock(){
        if ( TokenManager.getInstance() != null ){
            // One token is returned per call, so calls must pair one-to-one with getClusterLock.
            TokenManager.getInstance().returnToken( getToken());
            if(logger.isDebugEnabled())
                logger.debug("Released the Decision Tree Update Lock");
        }else{
            logger.warn(" TokenManager.getInstance returned null, did not release lock on the decision tree");
        }
    }
}
