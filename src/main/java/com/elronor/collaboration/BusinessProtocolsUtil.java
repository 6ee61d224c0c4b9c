/*
 * Removes a party's business protocols exchange point by exchange point, and clears or rewrites
 * exchange point references held in the collaboration tree and in the action tree.
 * removeBusinessProtocols drives the flow: for each exchange point it opens a transaction and
 * checks metadata overrides and service outputs. It then edits the collaboration tree, the
 * SenderReceiver actions and the message validation checks, notifies Integrator, removes the
 * protocol from the party and commits. Each tree edit follows one pattern on the manager
 * singletons: take the tree for update, then either save it with update or give it back with
 * release. The replace methods walk MessageValidation subtrees recursively and save only when
 * something changed.
 */
package com.elronor.collaboration;

import b2bx.server.B2BXException;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.elronor.collaboration.messagingprofile.ApplicationConnection;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.messagingprofile.DocumentServiceOutput;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.MetadataOverrideHelper;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.MessageCheckAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.persistence.util.PersistenceUtil;

import java.util.Arrays;
import java.util.Collection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Contains static functions for dealing with business protocols.
 */
public class BusinessProtocolsUtil {

  /**
   * Shared by all the static methods; several failure paths only log here and do not rethrow.
   */
  protected final static Logger logger = Logger.getLogger(BusinessProtocolsUtil.class);

  /**
   * Removes business protocols associated with partyId for each of the exchange point
   * oids passed to this method.
   */
  public static void removeBusinessProtocols(String[] exchangePointIds,
                                             String partyId, String userid) throws Exception {

    // A null array or null partyId returns quietly, before the party is loaded and before any peer
    // clone is sent.
    if (exchangePointIds == null || partyId == null) {
      return;
    }

    // One entity manager serves the whole loop; its transaction is begun and ended once for each
    // exchange point that is not skipped.
    EntityManager dsm = PersistenceUtil.currentEntityManager();

    // The party is loaded once and reused for every removal and for the peer clone after the loop.
    Party party = PartyManagerFactory.getPartyManager().getPartyById( new PartyId(partyId));

    for (String epid : exchangePointIds) {
        // Skip missing exchange points and enabled ones still used by applications
        ExchangePoint ep = ExchangePointManager.getInstance().getExchangePoint(epid);
        // An exchange point is skipped if it is not found, or if it both has application usages
        // and is enabled; a disabled one with application usages is still processed. Skipped ids
        // open no transaction.
        if((ep == null) || (ExchangePointManager.getInstance().hasApplicationUsages(ep) && ep.isEnabled())){
          continue;
        } else {
          // The transaction starts only here, so both branches below must end it, with a commit or
          // a rollback.
          dsm.getTransaction().begin();
        }
      
        BusinessProtocol bp = BusinessProtocol.getInstance(ep);

        // When no business protocol is bound to the exchange point, the open transaction is rolled
        // back.
        if (bp != null) {
          // The id is captured before removal so that both log lines below can still name it.
          BusinessProtocolId bpid = bp.getId();

          // Get the exchange point before the business protocol is removed
          ep = bp.getExchangePoint();

          // checkForMetadataOverride runs before the collaboration tree and action tree edits. If
          // that check throws, later exchange points and the peer update are not reached.
          checkForMetadataOverride(ep);
          // The collaboration tree and SenderReceiver edits catch their own exceptions, log them
          // and release the tree, so removal of the protocol goes on even when those edits fail.
          removeExchangePointCollaborationNode(bp);
          removeSenderReceiverActions(bp);
          removeMessageValidationChecks(ep);
          sendUpdateToIntegrator(ep);

          logger.info("Calling Party.removeBusinessProtocol(" + bpid.toString() + ")");
          party.removeBusinessProtocol(bpid, userid);
          logger.info("Return from Party.removeBusinessProtocol(" + bpid.toString() + ")");

          // The party is marked modified inside the same transaction, before the commit.
          party.setLastModified();
          dsm.getTransaction().commit();
        } else {
          dsm.getTransaction().rollback();
        }
    }
  
    // When userid is the literal "PeerUpdate" no clone is sent. Otherwise a non-local party is
    // cloned whole, while a local party only has its trading pickups profile cloned by id. This
    // runs even if every exchange point was skipped.
    if(!"PeerUpdate".equals(userid)) {
      if(!party.isLocal())
        PeerNetwork.cloneParty(party);
      else
        PeerNetwork.cloneTradingPickupsProfile(partyId);
    }

  }

  /**
   * <p>
   * Removes the references to the business protocol's exchange point from the
   * collaboration tree.
   * </p>
   */
  private static void removeExchangePointCollaborationNode(BusinessProtocol bp) {

    ExchangePoint exchangePoint = bp.getExchangePoint();
    // Both early returns only warn and happen before the tree is taken, so there is nothing to
    // release.
    if (null == exchangePoint) {
      logger
          .warn("Collaboration tree refs will not be removed because the specified exchangePoint was null");
      return;
    }

    String exchangePointIdStr = exchangePoint.getIdAsString();
    if (exchangePointIdStr == null) {
      logger
          .warn("Collaboration tree refs will not be removed because exchangePoint.getIdAsString returned null");
      return;
    }

    if (logger.isDebugEnabled()) {
      logger.debug("Removing collaboration tree refs for exchangePointId: " + exchangePointIdStr);
    }

    // The tree is taken for update here and must be given back through either
    // updateCollaborationTree or releaseCollaborationTree.
    CollaborationNode collaborationTree = CollaborationManager.getInstance()
        .getCollaborationTreeForUpdate();
    // A null tree was never taken, so there is no release on this path.
    if (collaborationTree == null) {
      logger.warn("References to exchangePointId=" + exchangePointIdStr
          + " will not be removed from collaboration tree, because the tree was not found");
    } else {
      try {
        // Nodes are matched by the exchange point id string, not by the object id.
        collaborationTree.removeNodes(exchangePointIdStr);
        CollaborationManager.getInstance().updateCollaborationTree(collaborationTree);
      } catch (Exception e) {
        // On failure the tree is released so it is not left held; the exception is logged and not
        // rethrown.
        CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
        logger.warn(" Exception thrown removing the exchange point collaboration node ", e);
      }
    }
  }

  /**
   * <p>
   * Removes the sender/receiver action node of the business protocol's exchange point from the
   * actions tree.
   * </p>
   */
  private static void removeSenderReceiverActions(BusinessProtocol bp) {

    // get the action tree.
    ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();

    try {
      // Only the first SenderReceiver node is searched.
      ActionNode addressNode = (ActionNode) actionTree.findFirstNode("SenderReceiver");
      // When nothing is to be changed, the tree is released rather than saved.
      if (addressNode == null) {
        ActionManager.getInstance().releaseActionTree(actionTree);
        return;
      }

      // find the node for this exchange point
      DecisionNode node = addressNode.findFirstNode(bp.getExchangePoint().getIdAsString());
      // There is no node for this exchange point id, so the tree is released unchanged.
      if (node == null) {
        ActionManager.getInstance().releaseActionTree(actionTree);
        return;
      }

      // remove node
      node.removeSelf();

      // save action tree
      ActionManager.getInstance().updateActionTree(actionTree);

    } catch (Exception e) {
      // Any failure in the lookup, removal or save is logged and the tree is released; nothing is
      // rethrown.
      logger.error(e.getMessage(), e);
      // Release the action tree since we had an exception
      ActionManager.getInstance().releaseActionTree(actionTree);
    }
  }
  
  /**
   * Throws PartyManagerException to block removal when a metadata override names the exchange
   * point's object id, or when any document service output is tied to it. A null exchange point
   * passes without checks.
   */
  private static void checkForMetadataOverride( final ExchangePoint exchangePoint ) throws PartyManagerException{
    if( exchangePoint != null ) {
      if( MetadataOverrideHelper.doesExchangePointHaveOverride( exchangePoint.getObjectIdAsString() ) ) {
        throw new PartyManagerException("Cannot remove business protocol.  The associated exchange point is in use by a metadata override.");
      }
      final Collection<DocumentServiceOutput> outputs = DocumentServiceApi.getInstance().getDocumentServicesOutputAssociatedWithExchangePoint( exchangePoint );
      if (outputs != null && !outputs.isEmpty() ) {
        throw new PartyManagerException("Cannot remove exchange point, it is in use by a service output." );
      }
    }
  }

  /*
   * remove the specified exchange point from the MessageCheckAction actions
   * associated with the saved action tree
   */
  private static void removeMessageValidationChecks(ExchangePoint ep) throws CollaborationManagerException {
    
    // Only consumer exchange points that are not integration ones are processed; all others return
    // before the action tree is taken.
    if (ep.isIntegration() || !ep.isConsumer()) {
      return;
    }

    ActionNode actionTree = null;
    // From here on, each path must either update or release the tree.
    actionTree = ActionManager.getInstance().getActionTreeForUpdate();
    if (actionTree == null) {
      logger.warn("Message validation references to exchangePoint=" + ep
          + " will not be removed from action tree, because the tree was not found");
    } else {
      try {
        // Every MessageValidation node is walked with all its descendants.
        DecisionNode[] msgNodesRoot = actionTree.findNode("MessageValidation");
        if (msgNodesRoot != null) {
          for (DecisionNode decisionNode : msgNodesRoot) {
            removeExchangePointFromMessageCheckActions(ep.getObjectId(), decisionNode);
          }
        }
        // The first CsosDuplicateOrderCheck subtree, if present, is cleaned the same way.
        ActionNode dupCheckTree = (ActionNode) actionTree.findFirstNode("CsosDuplicateOrderCheck");
        if (dupCheckTree != null) {
          removeExchangePointFromMessageCheckActions(ep.getObjectId(), dupCheckTree);
        }
        if (logger.isDebugEnabled()) {
          logger.debug("Saving action tree after removing nodes associated with exchangePointId="
              + ep.getIdAsString());
        }
        // The tree is saved even if no action held the exchange point.
        ActionManager.getInstance().updateActionTree(actionTree);
      } catch (Exception e) {
        // On failure the tree is released and an error is logged, and the exception is not
        // rethrown.
        logger
            .error("Could not remove collaboration exchange point from the associated MessageCheckActions");
        ActionManager.getInstance().releaseActionTree(actionTree);
      }
    }
  }

  /**
   * Removes all occurrences of the specified exchangePointId from the MessageCheckActions starting
   * with the specified node and continuing through its children.
   * 
   * @param exchangePointId
   * @param actionNode
   */
  public static void removeExchangePointFromMessageCheckActions(Long exchangePointId,
      DecisionNode actionNode) {

    // Only ActionNode instances carry actions; other decision nodes are only recursed into.
    if (actionNode instanceof ActionNode) {
      Action[] actions = ((ActionNode) actionNode).getActions();
      for (Action action : actions) {
        if (action instanceof MessageCheckAction) {
          ((MessageCheckAction) action).removeAllExceptionExchangePoints(exchangePointId);
        }
      }
    }
    // Depth-first recursion over children removes the Long object id from every MessageCheckAction
    // in the subtree.
    DecisionNode[] children = actionNode.getChildNodes();
    for (DecisionNode childDecisionNod : children) {
      removeExchangePointFromMessageCheckActions(exchangePointId, childDecisionNod);
    }
  }

  /**
   * Returns true if any MessageCheckAction in the subtree had oldOid swapped for newOid, in either
   * the standard or the WS exception list.
   */
  public static boolean replaceExchangePointFromMessageCheckActions(String oldOid, String newOid,
      DecisionNode actionNode) {
    Action[] actions;
    boolean altered = false;

    if (actionNode instanceof ActionNode) {
      actions = ((ActionNode) actionNode).getActions();
      for (Action action : actions) {
        if (action instanceof MessageCheckAction) {
          // first, the standard exception exchange points
          java.util.Collection<ExchangePoint> exceptionExchanges = ((MessageCheckAction) action)
              .getExceptionExchangePoints();
          for (ExchangePoint exceptionExchange : exceptionExchanges) {
            // Matches compare oldOid with each exception exchange point's id string; on a match
            // the old oid is removed and the new one added.
            if (oldOid.equals(exceptionExchange.getIdAsString())) {
              ((MessageCheckAction) action).removeExceptionExchangePoint(oldOid);
              ((MessageCheckAction) action).addExceptionExchangePoint(newOid);
              altered = true;
            }
          }
          // second, the WS exception exchange points
          exceptionExchanges = ((MessageCheckAction) action).getExceptionWSExchangePoints();
          // The WS exception list is checked separately, with the same remove-then-add swap.
          for (ExchangePoint exceptionExchange : exceptionExchanges) {
            if (oldOid.equals(exceptionExchange.getIdAsString())) {
              ((MessageCheckAction) action).removeExceptionWSExchangePoint(oldOid);
              ((MessageCheckAction) action).addExceptionWSExchangePoint(newOid);
              altered = true;
            }
          }
        }
      }
    }
    // Children are visited even when this node already changed, so every match in the subtree is
    // replaced.
    DecisionNode[] children = actionNode.getChildNodes();
    for (DecisionNode childDecisionNod : children) {
      boolean result = replaceExchangePointFromMessageCheckActions(oldOid, newOid,
          childDecisionNod);
      // Acts as an OR: for example, this node false and one child true gives true, and a later
      // false child cannot reset it.
      if (!altered) {
        altered = result;
      }
    }
    return altered;
  }

  /**
   * Replaces the old exchange point oid with the new one in the message validation actions and
   * saves the action tree if it was changed.
   */
  public static void replaceExchangePointsFromMessageCheckActions(String oldOid, String newOid) {
    boolean altered = false;
    ActionNode actionTree = null;
    try {
      actionTree = ActionManager.getInstance().getActionTreeForUpdate();
      // Only MessageValidation nodes are searched here, not the duplicate order check subtree.
      DecisionNode[] msgNodesRoot = actionTree.findNode("MessageValidation");
      if (msgNodesRoot != null) {
        for (DecisionNode decisionNode : msgNodesRoot) {
          boolean result = BusinessProtocolsUtil.replaceExchangePointFromMessageCheckActions(oldOid,
              newOid, decisionNode);
          if (!altered) {
            altered = result;
          }
        }
      }
    } finally {
      // The finally block saves the tree only if some walk reported a change and otherwise
      // releases it, so the tree is given back even when the walk throws.
      if (altered) {
        ActionManager.getInstance().updateActionTree(actionTree);

      } else {
        ActionManager.getInstance().releaseActionTree(actionTree);
      }
    }

  }

  /**
   * Sends a modify update to Integrator for each web services application connection that
   * delivers through the specified exchange point.
   * 
   * @param ep
   */
  private static void sendUpdateToIntegrator(ExchangePoint ep) throws CollaborationManagerException {

    // With messaging profiles disabled no update is sent.
    if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
      return;
    }

    try {
      // Only connections of type "Web Services Connection" are read, in name order.
      for (ApplicationConnection applicationConnection : ApplicationConnectionManager
          .getApplicationConnectionsOfTypesSortedBy(
              Arrays.asList("Web Services Connection"), "name")) {
        for (ApplicationConnection.ApplicationConnectionParameter applicationParameter : applicationConnection
            .getParameters()) {
          // Both the parameter name and its value are compared case-insensitively; the value is
          // matched against the exchange point's id string.
          if ("DeliveryExchangeId"
              .equalsIgnoreCase(applicationParameter.getName())
              && applicationParameter.getValue().equalsIgnoreCase(ep.getIdAsString())) {
            // this connection delivers through the exchange point, broadcast a modify update
            IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(IntegratorHostController.ApplicationAction.modify,
              false, applicationConnection.getType(), applicationConnection.getName(),
              applicationConnection.getTags(), applicationConnection.getValues());
          }
        }
      }
    } catch (B2BXException b2bxe) {
      // The B2BXException is logged without its details and not rethrown, so the caller carries on
      // with the removal.
      logger.error("Unable to send update to Integrator");
    }
  }
}
