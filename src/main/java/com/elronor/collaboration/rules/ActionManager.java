package com.elronor.collaboration.rules;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.collaboration.rules.actions.ActionException;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;

import org.apache.log4j.Logger;

/**
 * Action manager.
 */
public class ActionManager extends DecisionTreeManager {

	private static final Logger logger =
		Logger.getLogger("com.elronor.collaboration.rules.ActionManager");
	private static final String OPTIMISTIC_LOCK_MESSAGE = "The information you tried to save was "
			+ "modified by a different user or process.  Please refresh your browser and save your"
			+ " changes again.";
	public static final String ACTION_TREE_UPDATE_LOCK = "ActionTreeUpdateLock";

  private static ActionManager instance = new ActionManager();

	/**
	 * Get Singleton instance
	 * @return Singleton instance.
	 */
	public static ActionManager getInstance() {
		return instance;
	}

	/**
	 * Method to reset the instance to a fresh instance.
	 */
	public static void resetInstance() {
		// Only the shared reference is replaced; callers already holding the old instance keep
		// using it.
		instance = new ActionManager();
	}
	
	/**
	 * Returns the action tree.
	 * @return The action tree
	 */
	public ActionNode getActionTree() {
		return ((ActionNode) getDecisionTree());
	}

	/**
	 * Returns the action tree from the DB.
	 * @return The action tree
	 */
	public ActionNode getActionTreeFromDB() {
	  return ((ActionNode) getDecisionTree(false, false));
	}

	/**
	 * Returns the action tree for update.
	 * 
	 * @return The action tree
	 */
	public ActionNode getActionTreeForUpdate() {
		return (ActionNode) getDecisionTreeForUpdate();
	}

	/**
	 * Updates the action tree.  See javadocs for {@link
	 * #updateDecisionTree(DecisionNode)} for details.
	 *
   * @param tree The action tree to update.
	 */
	public void updateActionTree(ActionNode tree) {
		try {
			updateDecisionTree(tree);
		} catch (OptimisticLockException e) {
            // Rethrow with a user-facing message, keeping the original cause
			Throwable cause = e.getCause();
			// A lock exception without a cause becomes its own cause, so there is always a stack
			// trace to copy.
			if (null == cause) {
				cause = e;
			}
			OptimisticLockException newException = new OptimisticLockException(OPTIMISTIC_LOCK_MESSAGE, cause);
			// Keeps the cause's stack trace so logs point at where the conflict arose, not at this
			// rethrow.
			newException.setStackTrace(cause.getStackTrace());
			throw newException;
		} catch (RuntimeException e) {
			// Other unchecked exceptions are logged and rethrown unchanged.
			// OptimisticLockException is also unchecked, so its catch has to come first.
			logger.error("Unexpected JDO exception during action tree save.  Details: " 
					+ e.getMessage(), e);
			throw e;
		} catch (Throwable t) {
			// Checked exceptions and errors are wrapped, since this method declares no checked
			// exceptions.
			String msg = "Unexpected error occurred during action tree save.  Details: " 
				+ t.getMessage();
			logger.error(msg, t);
			throw new RuntimeException(msg, t);
		}
	}
	
	/**
	 * Releases the action tree.  See javadocs for {@link 
	 * #releaseDecisionTree(DecisionNode)} for details.
	 * 
	 * @param root The action tree being released
	 */
	public void releaseActionTree(ActionNode root) {
		releaseDecisionTree(root);
	}
	
	/**
	 * Sets the new action tree.  See javadocs for {@link #setNewDecisionTree(DecisionNode,
	 * boolean)} for details.
	 * 
	 * @param newRoot new root node to set for the action tree
	 * @param hasLock indicates if this thread already holds the lock on the tree
	 */
	public void setNewActionTree(ActionNode newRoot, boolean hasLock) {
		setNewDecisionTree(newRoot, hasLock);
	}
	
	/**
	 * Deletes the action tree.  See javadocs for {@link #deleteDecisionTree()} for
	 * details.
	 */
	public void deleteActionTree() {
		deleteDecisionTree();
	}
	
	@Override
	protected Message getRulesRefresher() {
		return new ActionRulesRefresher();
	}

	@Override
	protected LegacyQuery getRootNodeQuery(EntityManager em) {
		LegacyQuery query = PersistenceUtil.createLegacyQuery(em, ActionNode.class);
		// The root is found as the node whose parent is null.
		query.appendIsNull("parent");
		return query;
	}

	@Override
	protected String getToken() {
		return ACTION_TREE_UPDATE_LOCK;
	}
	
  /**
   * Executes the action tree against the specified message and returns the resulting message(s).  
   * The operation includes calls to the actions' execute method.
   * 
   * @param message the message
   * @return a list of resulting messages
   * @throws CollaborationManagerException wraps action exceptions which may occur
   */
  public com.elronor.collaboration.Message[] executeActions(
      com.elronor.collaboration.Message message) throws CollaborationManagerException {
	try {
		com.elronor.collaboration.Message[] messages = executeAllActions(message);
	    // Mark state as ACTIONED for each resulting message.
	    for (com.elronor.collaboration.Message message1 : messages) {
	        message1.setActionedState();
	    }
	    return messages;
    } catch (ActionException e) {
    	throw new CollaborationManagerException(e);
    }
  }
  
  /**
   * Executes all actions in the action tree against the specified message.  The operation
   * includes calls to the actions' execute method.
   * 
   * @param message the message to process
   * @return any resulting messages
   */
  com.elronor.collaboration.Message[] executeAllActions(
      com.elronor.collaboration.Message message) throws ActionException {
  	
    if (logger.isDebugEnabled()) {
      logger.debug("Executing actions for " + (message == null ? "null message" : 
          "message with coreId=" + message.getCoreId()));
    }

    if (message == null) {
      // We can't execute actions on a null message
      return new com.elronor.collaboration.Message[0];
    } else {
		// Retrieve action tree and return early if tree not configured
		ActionNode localDecisionTree = getActionTree();
		// With no tree configured the message passes through unchanged, unlike a null message,
		// which yields none.
		if (null == localDecisionTree) {
			return new com.elronor.collaboration.Message[] {message};
		}
		
		MessageContext[] results =
			localDecisionTree.executeActions(new MessageContext(message));
		// An empty result means the actions consumed the message, so no message is returned.
		if (results.length <= 0) {
			return new com.elronor.collaboration.Message[0];
		} else {
			return toMessages(results);
		}
    }
  }
  
  /**
   * Keeps the context order; each message comes from the context at the same index.
   */
  private com.elronor.collaboration.Message[] toMessages(MessageContext[] results) {
    com.elronor.collaboration.Message[] messages =
      new com.elronor.collaboration.Message[results.length];
		for (int i = 0; i < results.length; i++) {
			messages[i] = results[i].getMessage();
		}
		return messages;
  }
  
}
