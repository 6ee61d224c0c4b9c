package com.elronor.collaboration.rules;

import com.dalrolia.cluster.messaging.Message;
import com.elronor.collaboration.BinaryCollaboration;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.rules.collaborationbuilder.BinaryCollaborationBuilder;
import com.elronor.collaboration.rules.collaborationbuilder.CollaborationBuilderException;
import com.elronor.events2.event.EventType;
import com.elronor.events2.event.ExtendedEventContent;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;

import org.apache.log4j.Logger;

/**
 * Provides a simple API that hides details of the decision tree implementation.
 */
public class CollaborationManager extends DecisionTreeManager {
  private static final Logger logger = Logger.getLogger(CollaborationManager.class);

  private static final String OPTIMISTIC_LOCK_MESSAGE =
      "The information you tried to save was modified "
          + "by a different user or process.  Please refresh your browser "
          + "and save your changes again.";

  /**
   * The lock key for the collaboration tree update.
   * This is used to
   * synchronize collaboration tree updates in a clustered environment
   */
  public static final String COLLABORATION_TREE_UPDATE_LOCK = "CollaborationTreeUpdateLock";

    /** A reference to the only instance of this class. */
  private static CollaborationManager instance = new CollaborationManager();

  /** Constructor. */
  private CollaborationManager() {
  }

  /**
   * Returns the only instance of this class.
   *
   * @return The only instance of this manager class
   */
  public static CollaborationManager getInstance() {
    return instance;
  }

  /** Reinitializes the manager. */
  public static void resetInstance() {
    // Replaces the singleton; references obtained earlier from getInstance keep pointing at the
    // old manager.
    instance = new CollaborationManager();
  }

  /**
   * Returns the collaboration tree.
   *
   * @return The collaboration decision tree
   */
  public CollaborationNode getCollaborationTree() {
    return (CollaborationNode) getDecisionTree();
  }

  /**
   * Returns the collaboration tree, looking up the first node with the given name.
   *
   * @return The collaboration decision tree
   */
  public CollaborationNode getCollaborationTreeFindFirstNode(String name) {
    return (CollaborationNode) getDecisionTreeFindFirstNode(name);
  }

  /**
   * Returns the collaboration tree from the database.
   * @return The collaboration decision tree
   */
  public CollaborationNode getCollaborationTreeFromDB() {
    return (CollaborationNode) getDecisionTree(false, false);
  }

  /**
   * Returns the collaboration tree.  The tree must be locked for update via
   * the call to getDecisionTreeForUpdate (which is called here).  You must then
   * call either the releaseCollaborationTree method or the update method to
   * release the decision tree lock.
   *
   * @return CollaborationNode for update
   */
  public CollaborationNode getCollaborationTreeForUpdate() {
    if (logger.isDebugEnabled()) { logger.debug("retrieving the collaboration tree for update"); }
    // Every call must be followed by releaseCollaborationTree or updateCollaborationTree, or the
    // tree update lock stays held.
    return (CollaborationNode) getDecisionTreeForUpdate();
  }

  /**
   * Updates the collaboration tree.
   *
   * @param tree The new collaboration decision tree
   */
  public void updateCollaborationTree(CollaborationNode tree) {
    try {
      if (logger.isDebugEnabled()) { logger.debug("updating the collab tree"); }
      updateDecisionTree(tree);
    } catch (OptimisticLockException ole) {
      logger.warn("Optimistic lock occurred during collaboration tree save.", ole);
      // Without a cause the lock exception itself becomes the cause, so the rethrown exception
      // always has a cause and a stack trace to copy.
      Throwable cause = ole.getCause();
      if (cause == null) {
        cause = ole;
      }
      // Put the user friendly message here so that it is not hidden by
      // internal layers.
      OptimisticLockException newOle =
              new OptimisticLockException(OPTIMISTIC_LOCK_MESSAGE, cause);
      // Keep the stack trace of the root cause.
      newOle.setStackTrace(cause.getStackTrace());
      // The stack trace is taken from the cause rather than from this handler, so the log points
      // at where the conflict arose while callers see only the friendly message.
      throw newOle;
    } catch (RuntimeException re) {
      // OptimisticLockException is itself a RuntimeException, so its handler must stay above this
      // one or the friendly message would never replace the lock message.
      logger.error("Unexpected JDO exception during collaboration tree save.  Details: "
              + re.getMessage(), re);
      throw re;
    } catch (Throwable e) {
      // If we catch anything else log the unexpected error and rethrow it
      // wrapped in a runtime exception.
      String msg =
          "Unexpected error occurred during collaboration tree save.  Details: "
              + e.getMessage();
      logger.error(msg, e);
      // Checked exceptions and errors are wrapped here, so callers of this method only ever see
      // unchecked exceptions.
      throw new RuntimeException(msg, e);
    }
  }

  /**
   * Releases the lock on the collaboration tree.
   *
   * @param tree The new collaboration decision tree
   */
  public void releaseCollaborationTree(CollaborationNode tree) {
    if (logger.isDebugEnabled()) { logger.debug("releasing the collab tree");  }
    releaseDecisionTree(tree);
  }

  /**
   * Sets a new collaboration tree.
   *
   * @param newTree The new collaboration decision tree
   * @param hasLock whether the caller already holds the tree update lock
   */
  public void setNewCollaborationTree(CollaborationNode newTree,
                                      boolean hasLock) {
    setNewDecisionTree(newTree, hasLock);
  }

  /** Deletes the collaboration tree. */
  public void deleteCollaborationTree() {
    deleteDecisionTree();
  }


  @Override
  protected Message getRulesRefresher() {
    return new CollaborationRulesRefresher();
  }

  /**
   * Creates the query for the root node of the collab tree to be used by the
   * DecisionTreeManager.
   *
   * @return LegacyQuery to be used when extracting just the root node of the collab tree from the DB
   */
  @Override
  protected LegacyQuery getRootNodeQuery(EntityManager entityManager) {
    LegacyQuery collaborationTreeQuery = PersistenceUtil.createLegacyQuery(entityManager,
        CollaborationNode.class);
    // The root node is the one which has no parent
    collaborationTreeQuery.appendIsNull("parent");
    return collaborationTreeQuery;
  }

  /**
   * Returns the lock key for the collaboration tree update.
   * This is used to synchronize collaboration tree updates in a clustered environment
   *
   * @return lock key to be used when saving the changes to the collaboration tree to the DB.
   */
  @Override
  protected String getToken() {
    // Every manager returns the same constant key, so all cluster members lock on the same token.
    return COLLABORATION_TREE_UPDATE_LOCK;
  }

  /**
   * Constructs a binary collaboration for the provided message by traversing
   * the collaboration decision tree.
   *
   * @param message
   *          The incoming message.
   *
   * @return The collaboration that we have built, or null if the message is null.
   *
   * @throws CollaborationManagerException
   *           If the binary collaboration cannot be built.
   */
  public BinaryCollaboration getBinaryCollaboration(
      com.elronor.collaboration.Message message)
      throws CollaborationManagerException {
    if (logger.isDebugEnabled() && message != null) {
      logger
          .debug("Getting binary collaboration for message with coreId="
              + message.getCoreId());
    }

    // A null message yields null rather than an exception; the debug log above checks for null on
    // its own.
    if (message == null) {
      return null;
    }

    Map buildingBlocks = null;
    CollaborationNode localDecisionTree = getCollaborationTree();

    // With no tree loaded the builder still runs, with null building blocks, and the check step
    // decides whether the result is usable.
    if (localDecisionTree != null) {
      buildingBlocks = localDecisionTree.traverse(message, null);
    }

    return buildBinaryCollaboration(message, buildingBlocks);
  }

  /**
   * Constructs a binary collaboration for the provided message by looking at
   * both the message and the building blocks.
   *
   * @param message
   *          The message to construct the binary collaboration for.
   * @param buildingBlocks
   *          The building blocks collected from traversing the decision tree.
   *
   * @return The binary collaboration.
   *
   * @throws CollaborationManagerException
   *           if an error occurs while building the binary collaboration
   */
  private BinaryCollaboration buildBinaryCollaboration(
      com.elronor.collaboration.Message message,
      Map buildingBlocks)
      throws CollaborationManagerException {
    if (logger.isDebugEnabled()) {
      logger
          .debug("Building binary collaboration for message with coreId="
              + message.getCoreId());
    }

    boolean checking = false;
    try {
      // Use the BinaryCollaborationBuilder to construct the collaboration from
      // the building blocks (if any were found) and then check to see that all
      // required fields were set.
      BinaryCollaboration newCollaboration = new BinaryCollaborationBuilder()
          .build(message, buildingBlocks);
      // The check rejects the message itself before throwing, so its failures reach the catch
      // below with the message already rejected.
      checking = true;
      checkBinaryCollaboration(newCollaboration, message);
      return newCollaboration;
    } catch (CollaborationBuilderException cbe) {
      // Unable to build the binary collaboration, reject the message
      // with the error before throwing an exception
      String reason = "An error occurred while trying to build a binary " +
                       "collaboration: " + cbe.getMessage();
      // don't persist Error for TestCollaborationMessage
      if (!checking && !message.isTestCollaborationMessage()) {
        // Test collaboration messages skip this reject, but the rejects inside
        // checkBinaryCollaboration are not skipped for them.
        message.reject(
          EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration,
          new ExtendedEventContent("Error", reason));
      }
      if (logger.isDebugEnabled()) {
        logger.debug("An Error occurred trying to build a binary "
            + "collaboration " + cbe);
      }
      // The builder exception is kept as the cause so its detail survives in the checked
      // exception.
      throw new CollaborationManagerException(reason, cbe);
    }
  }

  /**
   * Checks the binary collaboration built for a message to see if it has
   * at a minimum the Sender, Receiver, and Business Protocol.
   * This will throw a CollaborationBuilderException
   * if the binary collaboration is null or if any of these fields are missing.
   *
   * @param binaryCollaboration The binary collaboration built for a message
   * @param message The message being built.
   * @throws CollaborationBuilderException if the binary collaboration is
   *             missing a required attribute or is null
   */
  private void checkBinaryCollaboration(final BinaryCollaboration binaryCollaboration,
      final com.elronor.collaboration.Message message)
      throws CollaborationBuilderException {
    if (logger.isDebugEnabled()) {
      logger.debug("Checking binary collaboration for message with coreId="
          + message.getCoreId());
    }

    // The message is rejected before the throw, so the caller only has to propagate the exception.
    if (binaryCollaboration == null) {
      String reason = "A binary collaboration was not created.";
      message.reject(EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration,
        new ExtendedEventContent(
          "Error", reason));

      throw new CollaborationBuilderException(reason);
    }

    // we disallow a null business protocol for outbound messages if messaging
    // profiles are used. So if none is set, yell at the user.
    if (null == binaryCollaboration.getBusinessProtocol()
        && "Outbound".equals(message.getDirection())
        && MessagingProfilesApi.areMessagingProfilesEnabled()) {
      // This check runs before the sender and receiver checks, so an outbound message with
      // messaging profiles enabled and no protocol gets this reason even if a party is also
      // missing.
      Party sender = message.getSenderParty();
      Party receiver = message.getReceiverParty();
      // A party name is appended only when that party is known, e.g. " (X)" after "sender" when
      // the sender party is named X, otherwise nothing.
      String reason = "A binary collaboration was built containing no "
          + "business protocol. Check both sender"
          + ((sender == null) ? "" : (" (" + sender.getPartyName() + ")"))
          + "\tand receiver"
          + ((receiver == null) ? "" : (" (" + receiver.getPartyName() + ")"))
          + " Collaboration Settings that a "
          + "default business protocol is configured properly.";

      message.reject(
        EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration,
        new ExtendedEventContent(
          "Error", reason));

      throw new CollaborationBuilderException(reason);
    }



    if (binaryCollaboration.getSender() == null) {
          Party sender = message.getSenderParty();
          String reason =
              "Binary collaboration built with no Sender."
                  + ((sender == null) ? ""
                  : " Check " + sender.getPartyName() + " "
                  + "settings and the Collaboration Settings.");

          // A missing sender uses its own event type rather than the general collaboration error,
          // so it can be told apart from a build failure.
          message.reject(
            EventType.Messaging_Message_UnknownSender,
            new ExtendedEventContent(
              "Error", reason));

          throw new CollaborationBuilderException(reason);
        }

        if (binaryCollaboration.getReceiver() == null) {
          Party receiver = message.getReceiverParty();
          String reason =
              "Binary collaboration built with no Receiver."
                  + ((receiver == null) ? ""
                  : (" Check " + receiver.getPartyName() + " "
                  + "settings and the Collaboration Settings."));

          // A missing receiver likewise uses its own event type.
          message.reject(
            EventType.Messaging_Message_UnknownReceiver,
            new ExtendedEventContent(
              "Error", reason));

          throw new CollaborationBuilderException(reason);
        }

        // This protocol check is reached by inbound messages, or by any message when messaging
        // profiles are disabled, and only after sender and receiver are both present.
        if (binaryCollaboration.getBusinessProtocol() == null) {
          String reason = "A binary collaboration was built containing no "
                  + "business protocol.";

          message.reject(
            EventType.Messaging_Message_Collaboration_ErrorBuildingCollaboration,
            new ExtendedEventContent(
                "Error", reason));

          throw new CollaborationBuilderException(reason);
        }
  }
}
