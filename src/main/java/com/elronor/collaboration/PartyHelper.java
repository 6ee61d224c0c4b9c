package com.elronor.collaboration;

import com.dalrolia.cluster.messaging.BroadcastException;
import com.dalrolia.cluster.messaging.Messenger;
import com.dalrolia.dmznode.addresscheck.IpRangeManager;
import com.dalrolia.dmznode.addresscheck.UpdateIpListMessage;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.util.GroupUtil;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettings;
import com.elronor.clustercontroller.httpserver.CnHttpServerSettingsManager;
import com.elronor.collaboration.agreements.AgreementsApi;
import com.elronor.collaboration.messagingids.MessagingIdExtension;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.partyBuilders.LocalPartyBuilder;
import com.elronor.collaboration.partyBuilders.PartyBuilderException;
import com.elronor.collaboration.partyBuilders.RemotePartyBuilder;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.PeerPartnerActivity;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.MetadataOverrideHelper;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.AddressMessageAction;
import com.elronor.collaboration.rules.actions.MessageCheckAction;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.collaboration.transport.ServerSettings;
import com.elronor.collaboration.transport.ServerSettingsManagerException;
import com.elronor.collaboration.transport.ebics.users.EbicsUserManager;
import com.elronor.collaboration.transport.email.EmailUserManager;
import com.elronor.collaboration.transport.ftp.server.FtpUserManager;
import com.elronor.collaboration.transport.http.AS4PollingExchangePoint;
import com.elronor.collaboration.transport.http.WebDAVUserManager;
import com.elronor.collaboration.transport.oftp.OftpExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpPollingExchangePoint;
import com.elronor.collaboration.transport.oftp.OftpSharedExchangePoint;
import com.elronor.collaboration.transport.ssh.server.SshUserManager;
import com.elronor.crossworks.certmgmt.CertificateId;
import com.elronor.crossworks.certmgmt.CertificateManagementException;
import com.elronor.crossworks.certmgmt.PSE;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.webservices.collaboration.profiles.cppa.Cpa;
import com.elronor.webservices.collaboration.ws.WSBPUserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class PartyHelper {

	protected final static String CLASS_NAME = "com.elronor.collaboration.PartyHelper"; //$NON-NLS-1$
	protected final static Logger logger = Logger.getLogger(CLASS_NAME);

	/**
	 * A convenient wrapper around the tons of possible arguments for a
	 * RemoteParty. Please see {@link RemotePartyBuilder} for details
	 */
	public static RemoteParty createRemoteParty(String partyName, RoutingId routingId, Contact contact, boolean configured, Collection<LocalParty> authorizationLocalParties,
			boolean forcePeerCloneAssociation, boolean autoCloneNow) throws PartyManagerException {
		return createRemoteParty(partyName, routingId, contact, configured, authorizationLocalParties, forcePeerCloneAssociation, autoCloneNow, null);
	}
	
	public static RemoteParty createRemoteParty(String partyName, RoutingId routingId, Contact contact, boolean configured, Collection<LocalParty> authorizationLocalParties,
			boolean forcePeerCloneAssociation, boolean autoCloneNow, String userid) throws PartyManagerException {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating remote party: " + partyName); //$NON-NLS-1$
		}
		try {
			// Any PartyBuilderException whose cause is a PartyManagerException is unwrapped, so
			// callers see the original exception. Other causes are wrapped in a new
			// PartyManagerException.
			RemotePartyBuilder builder = new RemotePartyBuilder(partyName, routingId, contact, authorizationLocalParties, configured, userid, forcePeerCloneAssociation, autoCloneNow);
			return builder.createParty();
		} catch (PartyBuilderException e) {
			Throwable cause = e.getCause();
			if (cause instanceof PartyManagerException) {
				throw (PartyManagerException)cause;
			}
			throw new PartyManagerException(e);
		}
	}

	/**
	 * A convenient wrapper around the tons of possible arguments for a
	 * LocalParty. Please see {@link LocalPartyBuilder} for details
	 */
	public static LocalParty createLocalParty(String partyName, RoutingId routingId, Contact contact, boolean configured) throws PartyManagerException, CollaborationManagerException {
		return createLocalParty(partyName, routingId, contact, configured, null);
	}
	
	public static LocalParty createLocalParty(String partyName, RoutingId routingId, Contact contact, boolean configured, String userid) throws PartyManagerException, CollaborationManagerException {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating local party: " + partyName); //$NON-NLS-1$
		}
		try {
			return new LocalPartyBuilder(partyName, routingId, contact, configured, userid).createParty();
		} catch (PartyBuilderException e) {
			// Either of the two declared exception types is rethrown as is. Any other cause is
			// wrapped in a PartyManagerException.
			Throwable cause = e.getCause();
			if (cause instanceof PartyManagerException) {
				throw (PartyManagerException)cause;
			}
			if (cause instanceof CollaborationManagerException) {
				throw (CollaborationManagerException)cause;
			}
			throw new PartyManagerException(e);
		}
	}

	/**
	 * Dangerous method, removes all parties in the database.
	 * 
	 * @throws PartyManagerException
	 */
	public static void removeAllParties() throws PartyManagerException {
		// Each party is removed in its own transaction without cloning to peers. A failure stops
		// the loop, and the parties removed before it stay committed.
		Collection<Party> parties = PartyManagerFactory.getPartyManager().getAllParties();
		if (logger.isDebugEnabled()) {
			logger.debug("Removing " + parties.size() + " parties"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		for (Party party: parties) {
			removeParty(party, false, false);
		}
	}
	
	/**
	 * Call {@link #removeParty(Party, boolean, boolean) #removeParty(party, false, false)}
	 */
	public static void removeParty(Party party) throws PartyManagerException {
		//  By default the user probably wants to remove everything,  though they could 
		// call removeParty(Party, boolean, boolean) directly and use keep as true to 
		// clear out permissions/authorizations but not totally delete the party
		removeParty(party, false, false);
	}
	
	/**
	 * Call {@link #removeParty(Party, boolean, boolean) #removeParty(party, true, false)} 
	 */
	public static void removeAndCloneParty(Party party) throws PartyManagerException {
		// Deletes the party completely and clones the deletion to the peers.
		removeParty(party, true, false);
	}
	
	/**
	 * Removes a party, including all cascaded links and pointers.
	 * A removed party cannot be reloaded, so references to the
	 * party should be discarded.
	 * 
	 * @param cloneToPeers - clone the deletion of the party to the peers.
	 * @param keep - reset the party instead of deleting it
	 */
	public static void removeParty(Party party, boolean cloneToPeers, boolean keep) throws PartyManagerException{
		if(party == null) {
			throw new PartyManagerException("Can't remove null party");
		}
		// capture the party name before anything is removed
		String partyName = party.getPartyName();
		
		if(logger.isDebugEnabled()){
			logger.debug("Removing party '" + partyName + "', cloneToPeers=" + cloneToPeers + ", keep=" + keep); //$NON-NLS-1$
		}
		
		// begin a DB transaction
		PersistenceUtil.currentEntityManager().getTransaction().begin();
		
		// keep this in a simple try block so that we can roll back DB changes on exception
		try {
			// First remove the CollaborationNodes and ActionNodes partyId
			// references from the respective trees
			removeCollabTreeAndValidationRefs(party, null);
			// remove any pending party associations with other parties
			removeFromPendingLists(party);
			// remove this party from authorization 
			removeAuthorizations(party);
			// remove any peer information
			removePeerStuff(party);
			// remove any FTP server information
			removeFtpServerStuff(party);
			// remove any SFTP server information
			removeSftpServerStuff(party);
			// remove any WEBDAV server information
			removeWebDAVServerStuff(party);
			// remove any ip address list stuff
			removeIpRangeStuff(party);
			// remove any EBICS server information
			removeEbicsStuff(party, keep);
			// remove any ws server info
			removeWsbpServerStuff(party);
			//remove email user information
			removeEmailStuff(party);
			// remove metadata overrides
			removeMetadataOverrides(party);
			//remove any CXSync information
			removeCXMLUsers(party);
			// Messaging ids are cleared only for remote parties, and this happens even when keep
			// is set.
			if (party instanceof RemoteParty) {
				MessagingIdExtension.forParty(party).clearMessagingIds();
			}
			// permissions and cpas are only removed when the party is fully deleted
			if (!keep) {
				// remove permissions
				removePermissions(party);
				// remove associated cpas
				removeAssociatedCpas(party);
			}
			// clone the removal to peers
			if (cloneToPeers) {
				// Cloning happens inside the transaction, so a clone failure rolls back the local
				// removal as well.
				PeerNetwork.cloneDelete(party, null);
			}
			// remove RoutingIds
			removeRoutingIdBuildingBlocks(party.getRoutingIds());
			// With keep set, the party row survives, but its authorizations, peer, server, EBICS
			// user and messaging id data above have already been removed.
			if (keep) {
				// reset
				party.reset(false);
			} else {
				// finally delete the object
				PersistenceUtil.currentEntityManager().remove(party);
			}
		}
		catch (Exception e) {
			logger.error("Rolling back removal of party '" + partyName +"' due to exception: " + e);
			// discard any database changes
			PersistenceUtil.currentEntityManager().getTransaction().rollback();
			PartyManagerException pme = new PartyManagerException("Error removing party '" + partyName + "'; " + e, e);
			pme.fillInStackTrace();
			throw pme;
		}
		if(logger.isDebugEnabled()){
			logger.debug("Removing party '" + partyName + "' committing changes to the DB");
		}
		// make DB changes persistent
		PersistenceUtil.currentEntityManager().getTransaction().commit();
		if(logger.isDebugEnabled()){
			logger.debug("Removing party '" + partyName + "' done committing changes to the DB");
		}

		// tell the other cluster nodes to refresh their ip address lists
		try {
			Messenger.getInstance().broadcast(new UpdateIpListMessage(), new String[]{"CN", "TE"});
		}
		catch (BroadcastException e) {
			logger.error("Error broadcasting update ip range list message to other cluster nodes", e); //$NON-NLS-1$
		}
	}
	/**
	 * The party is checked against agreements, then fixed addresses, then web service connections,
	 * then email transport users. The first usage found throws, and nothing is removed here.
	 */
	public static void checkPartyUsage(Party party) throws B2BiException, PartyManagerException{
		// verify the party is not in use in any agreement before removing
		AgreementsApi.getInstance().checkAgreementUsageByParty(party);
		// A false result here means at least one AddressMessageAction names the party as sender or
		// receiver. That blocks removal.
		if (!getFixedAddressesUsingParty(party.getObjectIdAsString())) {
			throw new PartyManagerException("Party " + party.getPartyName() + " is being used as a fixed address in trading.  " +
					"Verify that " + party.getPartyName() + " is not currently being used as a fixed address before attempting" +
							" to remove this party");
		}
		// Should not delete a party which is used by a web service connection
		if(!ApplicationConnectionManager.getPartiesUsingWebServicesConnection(party).isEmpty()){
			throw new PartyManagerException("Party " + party.getPartyName() + " is being used in a web service connection.  " +
											"Verify that " + party.getPartyName() + " is not currently being used as in a web service connection before attempting" +
													" to remove this party");
		}
		checkEmailTransportUsers(party);
	}
	
	private static void checkEmailTransportUsers(final Party party) throws PartyManagerException {
		// A single incomplete exchange point bound to the party is enough to block removal,
		// provided it is the default exchange point of its owning party.
		final List<ExchangePoint> eps = EmailUserManager.getIncompleteExchangePointsBoundToParty(party);
		for (ExchangePoint ep : eps) {
			if (ExchangePointManager.getInstance().isDefaultEp(ep.getOwningParty(), ep)) {
				throw new PartyManagerException("Party has at least one transport user used by " + ep.getFriendlyName());
			}
		}
	}
	
	/**
	 * @return true if no address message action uses the party as sender or receiver
	 */
	private static boolean getFixedAddressesUsingParty(String id){
		// Returns true when no AddressMessageAction has this id as either senderPartyId or
		// receiverPartyId. A caller treats false as the party being in use.
		EntityManager dm  = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, AddressMessageAction.class);
		query.appendEQ("senderPartyId", id);
		query.appendOr();
		query.appendEQ("receiverPartyId", id);
		Collection results = query.execute();
		return results.isEmpty();
	}
	
	
	private static void removeCXMLUsers(Party party) {
		if (party.isLocal())
			return; // local parties aren't referenced by the CXMLUsers
		// remove the contained users, if any
		for (CXMLUser user : CXMLUserManager.getAllUsers(party)) {

			//should decouple all associations before deleting
			for (CXMLMessageSecurity msgSecurity : CXMLUserManager.getAllCXMLMessageSecurities(user)) {
				msgSecurity.removeCXMLUser(user);
			}
			
			PersistenceUtil.currentEntityManager().remove(user);
		}
	}
	
	/**
	 * Remove Permissions/Principal objects from the
	 * data store. This method is only called
	 * when a party is completely deleted.
	 */
	private static void removePermissions(Party party) {
		GroupUtil.getInstance().removeReferences(party.getObjectIdAsString());
	}

	@SuppressWarnings({ "nls" })
	private static void removeFtpServerStuff(Party party) {
		try {
			FtpUserManager.deleteAll(party);
		} catch (Exception e) {
			logger.error("Error removing FTP server information for party: " + party.getPartyName(), e);
		}
	}
	
	@SuppressWarnings("nls")
	private static void removeEbicsStuff(Party party, boolean keep) {
		try {
			if (party.isLocal()) {
				EbicsUserManager manager = new EbicsUserManager((LocalParty)party);
				manager.deleteAllUsers();
			} else if (!keep){
				EbicsUserManager.deleteAllSubscriptionsToBank(party);
			}
		} catch (Exception e) {
			logger.error("Error removing EBICS server information for party: " + party.getPartyName(), e);
		}
	}
	
	@SuppressWarnings("nls")
	private static void removeWsbpServerStuff(Party party) {
		try {
			WSBPUserManager.deleteAll(party);
		} catch (Exception e) {
			logger.error("Error removing WS information for party: " + party.getPartyName(), e);
		}
	}
	
	@SuppressWarnings("nls")
	private static void removeEmailStuff(Party party) {
		try {
			EmailUserManager.deleteAll(party);
		} catch (Exception e) {
			logger.error("Error removing Email information for party: " + party.getPartyName(), e);
		}
	}
	

	@SuppressWarnings({ "nls" })
	private static void removeSftpServerStuff(Party party) {
		try {
			SshUserManager.deleteAll(party);
		} catch (Exception e) {
			logger.error("Error removing SFTP server information for party: " + party.getPartyName(), e);
		}
	}

	@SuppressWarnings({ "nls" })
	private static void removeWebDAVServerStuff(Party party) {
		try {
			WebDAVUserManager.deleteAll(party);
		} catch (Exception e) {
			logger.error("Error removing WEBDAV server information for party: " + party.getPartyName(), e);
		}
	}

	@SuppressWarnings({ "nls" })
	private static void removeIpRangeStuff(Party party) {
		try {
			IpRangeManager.getInstance().deleteParty(party.getPartyName());
		} catch (Exception e) {
			logger.error("Error removing from IP address list information for party: " + party.getPartyName(), e);
		}
	}
	
	/**
	 * Deletes references from the peer package.
	 * 
	 * @param party (only applies to RemotePeerParty)
	 */
	@SuppressWarnings({ "nls" })
	private static void removePeerStuff(Party party) {
		if(!(party instanceof RemotePeerParty)) return;
		try {
			PeerPartnerActivity.remove((RemotePeerParty)party);
		} catch (Exception e) {
			logger.error("Error removing information for peer: " + party.getPartyName(), e);
		}
	}

	@SuppressWarnings({ "nls" })
	private static void removeMetadataOverrides(Party party) {
		try {
			MetadataOverrideHelper.removeOverrideForRemoteParty(party.getId().toString());
		
		} catch (Exception e) {
			logger.error("Error removing metadata override for party: " + party.getPartyName(), e);
		}
	}
	
	/**
	 * Remove the authorizedParties on a remote or local party. Authorization
	 * lists are stored on both sides of the association. Responsible for
	 * breaking the link on the *other side* of the association.
	 */
	private static void removeAuthorizations(Party party) {
		// Authorization is recorded on both parties, so the link is broken on the other side. Null
		// collections and null entries are skipped.
		if (party.isLocal()) {
			LocalParty localParty = (LocalParty)party;
			Collection<Party> authorizedParties = localParty.getAuthorizedParties();
			if (authorizedParties != null) {
				for (Party authorizedParty : authorizedParties) {
					if (authorizedParty != null) {
						authorizedParty.removeAuthorizationParty(localParty);
					}
				}
			}
		}
		else {
			Collection<LocalParty> authorizationLocalParties = party.getAuthorizationLocalParties();
			if (authorizationLocalParties != null) {
				for (LocalParty localParty : authorizationLocalParties) {
					if (localParty != null) {
						localParty.removeAuthorizedParty(party);
					}

				}
			}
		}
	}

	/**
	 * Removes references to the party from the collaboration and action trees.
	 * 
	 * @see {@link #removeSenderReceiverActions(Party, ActionNode)}.
	 * 
	 * @param remoteParty the party whose references are removed
	 * @param localParty optional local party used to restrict the collaboration nodes removed
	 * @throws CollaborationManagerException
	 */
	public static void removeCollabTreeAndValidationRefs(Party remoteParty, Party localParty) throws CollaborationManagerException{
		// A party without an id has nothing stored in the trees, so both trees are left untouched
		// and no lock is taken.
		PartyId remotePartyId = remoteParty.getId();
		if (remotePartyId == null) {
			logger.warn("Collaboration and action tree refs will not be removed because the specified partyId was null");
			return;
		}
		
		String remotePartyIdStr = remotePartyId.toString();
		if (logger.isDebugEnabled()) {
			logger.debug("Removing tree refs for party: " + remoteParty.getPartyName());
		}
		String localPartyIdStr = null;
		if (localParty != null && localParty.getId() != null) {
			localPartyIdStr = localParty.getId().toString();
		}

		CollaborationManager collabMgr = CollaborationManager.getInstance();
		// A tree taken for update must be either saved or released. Each branch below does exactly
		// one of them, so the tree is never left held.
		CollaborationNode collaborationTree = collabMgr.getCollaborationTreeForUpdate();
		if (collaborationTree == null) {
			logger.warn("References to partyId=" + remotePartyIdStr + " will not be removed from collaboration tree, because the tree was not found");
		} else {
			try {
				// A null localPartyIdStr means the removal is not restricted to one local party.
				collaborationTree.removeNodes(remotePartyIdStr, localPartyIdStr);
				// Nodes tied to the party as receiver are keyed with a "Receiver" prefix on the
				// party id, so they need this separate pass.
				collaborationTree.removeNodes("Receiver" + remotePartyIdStr); //$NON-NLS-1$
				if (logger.isDebugEnabled()) logger.debug("Saving collaboration tree after removing nodes associated with partyId=" + remotePartyIdStr); //$NON-NLS-1$
				collabMgr.updateCollaborationTree(collaborationTree);
			} catch (Exception e) {
				// release the tree, it was not saved
				collabMgr.releaseCollaborationTree(collaborationTree);
				logger.warn("Exception thrown removing nodes having party id " + remotePartyIdStr + " from collaboration tree", e);
			}
		}
		
		ActionManager actMgr = ActionManager.getInstance();
		
		ActionNode actionTree = actMgr.getActionTreeForUpdate();
		if (actionTree == null) {
			logger.warn("References to partyId=" + remotePartyIdStr + " will not be removed from action tree, because the tree was not found");
		} else {
			try {
				// Sender Receiver addressing
				actionTree.removeNodes(remotePartyIdStr);

				// remove the public business protocol decision and associated sender/receiver actions from the address node
				removeSenderReceiverActions(remoteParty, actionTree);
				
				// MessageValidation stuff
				DecisionNode[] msgNodesRoot = actionTree.findNode("MessageValidation"); //$NON-NLS-1$
				if (msgNodesRoot != null) {
					for (DecisionNode decisionNode : msgNodesRoot) {
						removePartyIdFromMessageCheckActions(remotePartyIdStr, decisionNode);
					}
				}
				// CSOS stuff
				ActionNode dupCheckTree = (ActionNode) actionTree.findFirstNode("CsosDuplicateOrderCheck"); //$NON-NLS-1$
				if (dupCheckTree != null) {
					removePartyIdFromMessageCheckActions(remotePartyIdStr, dupCheckTree);
				}
				if (logger.isDebugEnabled()) logger.debug("Saving action tree after removing nodes associated with partyId=" + remotePartyIdStr); //$NON-NLS-1$
				actMgr.updateActionTree(actionTree);
			} catch (Exception e) {
				// release the tree, it was not saved
				actMgr.releaseActionTree(actionTree);
				logger.error("Could not remove collaboration party from the associated MessageCheckActions", e);
			}
		}
	}

	/**
	 * Remove the MessageCheckAction ExceptionParty element for all ActionNodes of type
	 * CheckAction which match the routingId passed in.
	 * @param partyIdStr The routingId to remove
	 * @param actionNode The action node which is the root of the tree
	 */
	private static void removePartyIdFromMessageCheckActions(String partyIdStr, DecisionNode actionNode){
		// Walks the tree depth first and visits every node, stripping the party from both the
		// exception parties and the exception exchange points of each MessageCheckAction.
		if (actionNode != null) {
			// Remove the party from all MessageCheckActions exceptionParties
			if (actionNode instanceof ActionNode) {
				Action[] actions = ((ActionNode) actionNode).getActions();
				if (actions != null) {
					for (Action action : actions) {
						if (action instanceof MessageCheckAction) {
							((MessageCheckAction)action).removeExceptionParty(partyIdStr);
							((MessageCheckAction)action).removeExceptionExchangePointsForParty(partyIdStr);
						}
					}
				}
			}
			if(actionNode.getChildNodeCount() > 0) {
				DecisionNode[] decisionNodes = actionNode.getChildNodes();
				if(decisionNodes != null){
					for (DecisionNode childDecisionNode : decisionNodes){
						removePartyIdFromMessageCheckActions(partyIdStr, childDecisionNode);
					}
				}
			}
		}
	}
	
	/**
	 * removes
	 * 		the public business protocol decision
	 * 		public business protocol sender/receiver actions
	 *
	 * @param party              the party to remove if local, otherwise ignore this method.
	 * @param actionTree the top of the tree to get to the "SenderReceiver" node from
	 */
	private static void removeSenderReceiverActions(Party party, ActionNode actionTree) {

		// Only local parties publish business protocols with sender/receiver decisions, so remote
		// parties return early.
		if (!party.isLocal()) {
			// this is a remote party, no changes are needed here
			return;
		}
		
		ActionNode addressNode = (ActionNode) actionTree.findFirstNode("SenderReceiver"); //$NON-NLS-1$
		if (addressNode == null) {
			return;
		}
		
		for (BusinessProtocol bp : ((LocalParty)party).getPublicBusinessProtocols()){
			DecisionNode node = findDecisionNodeForExchangePoint(addressNode, bp);
			if (node != null) {
				node.removeSelf();
			}
		}
	}
	
	public static DecisionNode findDecisionNodeForExchangePoint(ActionNode senderReceiverActionNode, BusinessProtocol bp) {
		ExchangePoint exchangePoint = bp.getExchangePoint();
		return findDecisionNodeForExchangePoint(senderReceiverActionNode, exchangePoint);
	}
	
	public static DecisionNode findDecisionNodeForExchangePoint(ActionNode senderReceiverActionNode, ExchangePoint exchangePoint) {
		ExchangePoint privateExchangePoint = exchangePoint.getPrivateExchangePoint();
		// Sender/receiver decision nodes are keyed by the private exchange point's id when one
		// exists, otherwise by the exchange point's own object id.
		return senderReceiverActionNode.findFirstNode(privateExchangePoint != null ? privateExchangePoint.getIdAsString() : exchangePoint.getObjectIdAsString());
	}

	/**
	 * Remove the party from the pending list of every LocalParty
	 * @param party
	 */
	private static void removeFromPendingLists(Party party) {
		if(logger.isDebugEnabled()){
			logger.debug("Removing party from pending lists: " + party.getPartyName());
		}
		try {
			// If the local parties cannot be loaded, the failure is only logged and no pending
			// list is changed.
			Collection<LocalParty> localParties = PartyManagerFactory.getPartyManager().getLocalParties();
			for (LocalParty localParty : localParties) {
				localParty.removePendingParty(party);
			}
		} catch (PartyManagerException e) {
			logger.warn("Unable to remove party from pending lists: " + party.getPartyName(), e);
		}
	}
	
	/**
	 * Remove the Cpas associated with the party.
	 * 
	 * @param party
	 */
	private static void removeAssociatedCpas(Party party) {
		if (logger.isDebugEnabled()){
			logger.debug("Removing CPAs associated with party: " + party.getPartyName());
		}
		try {
			// The CPAs are located by party name, so the party must not have been renamed or reset
			// before this call.
			Cpa.removeCpas(party.getPartyName(), party.isLocal(), false);
		} catch (Exception e) {
			logger.warn("Unable to remove CPAs associated with removed party: " + party.getPartyName(), e);
		}
	}
	
	public static boolean isPartyLocal(String partyId) {
		// A null, empty or blank id, or a failed lookup, reports the party as not local rather
		// than throwing.
		if (StringUtil.isNullEmptyOrBlank(partyId)) {
			return false;
		}

		try {
			Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(partyId));
			return party.isLocal();
		} catch (PartyManagerException e) {
			logger.error("Error retrieving local party", e);
			return false;
		}
	}
	
	public static Collection<BusinessProtocol> getAvailableEbicsBusinessProtocols(LocalParty localParty) {
		return getAvailableBusinessProtocols(localParty, "EBICS");
	}
	
	/**
	 * 
	 * @param localParty
	 * @return Available OFTP business protocols for the LocalParty but
	 * only those OFTP exchange points which are not and will not be polling
	 * other OFTP exchange points.
	 */
	public static Collection<BusinessProtocol> getAvailableOftpBusinessProtocols(LocalParty localParty, boolean isOftpV2) {
		//		Get all the remote parties authorized by the Local Party
		Collection<Party> remoteParties = localParty.getAuthorizedParties();
		Collection<BusinessProtocol> oftpRemoteBusinessProtcols = new ArrayList<BusinessProtocol>();
		for (Party remoteParty : remoteParties) {
			Collection<BusinessProtocol> bps = remoteParty.getBusinessProtocols();
			for (BusinessProtocol bp : bps) {
//				The EP cannot be shared
				if (!bp.getExchangePoint().getTransportType().equals(OftpSharedExchangePoint.TRANSPORT_TYPE)) {
					if (bp.getType().equals(isOftpV2?"Oftp_2_0":"Oftp_1_3")) {
						// cannot be an EP that is currently being polled
						if (isOftpExchangePointAvailable((OftpExchangePoint)bp.getExchangePoint())) {
							oftpRemoteBusinessProtcols.add(bp);
						}
					}
				}
			}
		}
		return oftpRemoteBusinessProtcols;
	}
	
	public static Collection<BusinessProtocol> getAvailablePesitBusinessProtocols(LocalParty localParty) {
		return getAvailableBusinessProtocols(localParty, "PeSIT");
	}
	
	public static Collection<BusinessProtocol> getAvailableBusinessProtocols(LocalParty localParty, String businessProtocolType) {
//		Get all the remote parties authorized by the Local Party
		Collection<Party> remoteParties = localParty.getAuthorizedParties();
		Collection<BusinessProtocol> remoteBusinessProtocols = new ArrayList<BusinessProtocol>();
		for (Party remoteParty : remoteParties) {
			Collection<BusinessProtocol> bps = remoteParty.getBusinessProtocols();
			for (BusinessProtocol bp : bps) {
				if (bp.getType().equals(businessProtocolType)) {
					remoteBusinessProtocols.add(bp);
				}
			}
		}
		return remoteBusinessProtocols;
	}
	
	/**
	 * Constrains to other EPs the Requesting Remote Party may poll from, i.e.
	 * does not return any business protocol whose exchange point the
	 * requesting party already polls through a shared exchange point.
	 * 
	 * @param remotePartyIdentification a party id string or a RemoteParty
	 * @param requestingRemoteParty
	 * @param isOftpV2
	 */
	public static Collection<BusinessProtocol> getAvailableOtherRemoteOftpBusinessProtocols(Object remotePartyIdentification, RemoteParty requestingRemoteParty, boolean isOftpV2) {
		Collection<BusinessProtocol> oftpLocalBusinessProtocols = new ArrayList<BusinessProtocol>();
		RemoteParty remoteParty = null;
		// A String is treated as a party id and any other argument is cast to RemoteParty. A
		// failed lookup, or the requesting party itself, yields an empty list.
		if (remotePartyIdentification instanceof String) {
			try {
				remoteParty = (RemoteParty) PartyManagerFactory.getPartyManager().getPartyById(new PartyId((String)remotePartyIdentification));
			}
			catch (PartyManagerException e) {
				logger.warn("Could not get remote party with id "+  remotePartyIdentification , e);
			}
		}
		else { // we assume we have a RemoteParty obj
			remoteParty = (RemoteParty)remotePartyIdentification;
		}
		if ( remoteParty == null || remoteParty.equals(requestingRemoteParty)) return oftpLocalBusinessProtocols;
		Collection<BusinessProtocol> bps = remoteParty.getBusinessProtocols();
		for (BusinessProtocol bp : bps) {
			boolean epAlreadyConfigured = false;
			Collection<BusinessProtocol> requestingPartyBps = requestingRemoteParty.getBusinessProtocols();
			for (BusinessProtocol reqBp : requestingPartyBps) {
//				We already polling a shared with this ep
				if (reqBp.getExchangePoint().getTransportType().equals(OftpSharedExchangePoint.TRANSPORT_TYPE)) {
					OftpSharedExchangePoint shared = (OftpSharedExchangePoint)reqBp.getExchangePoint();
					// Exchange points are matched by their display URL. An endpoint the requesting
					// party already polls through a shared point is skipped.
					if (shared.getSharedOftpExchangePointToPoll().getUrlForDisplay().equals(bp.getExchangePoint().getUrlForDisplay())) {
						epAlreadyConfigured = true;
						break;
					}
				}
			}
			if (epAlreadyConfigured) continue;
//			Add the remote ep to the list if it is not polling and
//			is not a shared exchange point itself
			if (bp.getType().equals(isOftpV2?"Oftp_2_0":"Oftp_1_3") &&
					!bp.getExchangePoint().getTransportType().equals(OftpPollingExchangePoint.TRANSPORT_TYPE) &&
					!bp.getExchangePoint().getTransportType().equals(OftpSharedExchangePoint.TRANSPORT_TYPE)
				) {
				oftpLocalBusinessProtocols.add(bp);
			}
		}
		return oftpLocalBusinessProtocols;
	}
	
	/**
	 * Constrains shared nodes to any RemoteParty EXCEPT the requesting
	 * Remote Party.
	 * 
	 * @param requestingRemoteParty
	 * @param ep
	 */
	public static Collection<OftpSharedExchangePoint> getSharedExchangePoints(RemoteParty requestingRemoteParty, OftpExchangePoint ep) {
		Collection<OftpSharedExchangePoint> oftpSharedExchangePoints = new ArrayList<OftpSharedExchangePoint>();
		try {
			Collection parties = PartyManagerFactory.getPartyManager().getRemoteParties();
			for (Object remoteParty : parties) {
				// The requesting party is skipped. Shared points are matched to ep by the display
				// URL of the point they poll, and a null poll target is ignored.
				if (remoteParty.equals(requestingRemoteParty)) continue ;
				Collection<BusinessProtocol> bps = ((RemoteParty)remoteParty).getBusinessProtocols();
				for (BusinessProtocol bp : bps) {
					if (bp.getExchangePoint() != null && OftpSharedExchangePoint.TRANSPORT_TYPE.equals(bp.getExchangePoint().getTransportType())){
						if (((OftpSharedExchangePoint)bp.getExchangePoint()).getSharedOftpExchangePointToPoll() != null &&
								((OftpSharedExchangePoint)bp.getExchangePoint()).getSharedOftpExchangePointToPoll().getUrlForDisplay().equals(ep.getUrlForDisplay())) {
							oftpSharedExchangePoints.add((OftpSharedExchangePoint) bp.getExchangePoint());
							if (logger.isDebugEnabled()){
								logger.debug("Found partner "+bp.getExchangePoint().getOwningParty()+
										"pointing to OftpExchangePoint "+ep.getUrlForDisplay());
							}
						}
					}
				}
			}
		}
		catch (PartyManagerException e) {
			// On a lookup failure the points collected so far are returned, which may be an empty
			// list.
			logger.warn("Unable to find the remote parties ", e);
		}
		return oftpSharedExchangePoints;
	}
	
	/**
	 * Gets all the shared exchange points of other remote parties that
	 * point to one of the OFTP exchange points of this party.
	 * 
	 * Returns null for local parties.
	 * 
	 * @param partyWithOftpEP
	 */
	public static Collection<OftpSharedExchangePoint> getOftpSharedExchangePoints (Party partyWithOftpEP){
		ArrayList<OftpSharedExchangePoint> oftpSharedEpCache = new ArrayList<OftpSharedExchangePoint>();
		// Callers must handle null for a local party, which differs from the empty list returned
		// for a remote party that has no matches.
		if (partyWithOftpEP.isLocal()) 
			return null;
		if (logger.isDebugEnabled()) logger.debug("Collecting all existing OftpSharedExchangePoints pointing to party "+partyWithOftpEP.getPartyName());
		Collection<BusinessProtocol> bps = partyWithOftpEP.getBusinessProtocols();
		for (BusinessProtocol bp : bps) {
			if(bp.getExchangePoint() instanceof OftpExchangePoint){
				// Results from each OFTP exchange point are appended without de-duplication. A
				// shared point that matches two of the party's exchange points therefore appears
				// twice.
				Collection<OftpSharedExchangePoint> sharedOftpEps = getSharedExchangePoints((RemoteParty)partyWithOftpEP, (OftpExchangePoint)bp.getExchangePoint());
				for (OftpSharedExchangePoint sharedExchangePoint : sharedOftpEps) {
					oftpSharedEpCache.add(sharedExchangePoint);
				}
			}

		}
		return oftpSharedEpCache;
	}
	
	public static Party getPartyForRoutingId(RoutingId routingId) {
		// A null routing id or a failed lookup both return null, so callers cannot tell these
		// cases apart.
		if (routingId == null) {
			if (logger.isDebugEnabled()) logger.debug("RoutingId is null - unable to get Party by routing Id");
			return null;
		}
		try {
			return PartyManagerFactory.getPartyManager().getPartyByRoutingId(routingId);
		}
		catch (PartyManagerException e){
			logger.error("Unable to find party for routing id \"" + routingId + "\"");
			return null;
		}
	}

	private static boolean isOftpExchangePointAvailable(OftpExchangePoint oftpExchangePoint) {
		EntityManager dm = PersistenceUtil.currentEntityManager();
		LegacyQuery query = PersistenceUtil.createLegacyQuery(dm, OftpPollingExchangePoint.class);
		query.appendEQ("remoteOftpExchangePointToPoll", oftpExchangePoint);
		Collection results = query.execute();
		// True when no OftpPollingExchangePoint has this exchange point as its
		// remoteOftpExchangePointToPoll.
		return results.isEmpty();
	}

	/**
	 * Gets a list of certificates that are trusted for use with community authorization
	 * 
	 * @param party The reference party (a remote party referenced by some local
	 *   party)
	 * @return The list of certificates
	 * @throws PartyManagerException
	 */
	@SuppressWarnings("rawtypes")  //$NON-NLS-1$
	public static List<CertificateId> getCertificatesWithCommunitySSL(Party party) throws PartyManagerException,
	CertificateManagementException {
		List<CertificateId> certIds = new ArrayList<CertificateId>();
		Collection<LocalParty> locals = party.getAuthorizationLocalParties();
		for (LocalParty local : locals) {
			PSE pse = local.getTransportsPse();
			// A certificate trusted by several authorizing local parties is added once per party,
			// so the list can contain duplicates.
			for (CertificateId certId : party.getCertificateIds()) {
				if (pse.isTrusted(certId)) {
					certIds.add(certId);
				}
			}
		}
		return certIds;
	}

	/**
	 * @return true if the routing id was removed from the building blocks of the collaboration tree
	 */
	public static boolean removeRoutingIdBuildingBlocks(RoutingId routingId) {
		Collection<RoutingId> routingIds = new HashSet<RoutingId>();
		// Wraps the single id in a set so the collection overload does the work. A null id still
		// produces a non-empty set.
		routingIds.add(routingId);
		return removeRoutingIdBuildingBlocks(routingIds);
	}
	
	/**
	 * @return true if any of the routing ids was removed from the building blocks of the collaboration tree
	 */
	public static boolean removeRoutingIdBuildingBlocks(Collection<RoutingId> routingIds) {
		if (routingIds == null || routingIds.size() == 0) {
			return false;
		}
		boolean treeUpdated = false;
		CollaborationManager collaborationManager = CollaborationManager.getInstance();
		// The tree is locked for update here and is always either saved or released below. An
		// empty input returns earlier without taking the lock.
		CollaborationNode collaborationTree = collaborationManager.getCollaborationTreeForUpdate();
		
		try {
			// Only the subtree under "NormalMessageProcessing" is searched. An exception discards
			// every change by releasing the tree unsaved.
			treeUpdated = removeRoutingIdBuildingBlock(collaborationTree.findFirstNode("NormalMessageProcessing"), routingIds);
		} catch (Exception e) {
			treeUpdated = false;
			logger.warn("Error in updating the collaboration tree, removing orphan routing ids. Releasing collaboration tree" ,e);
		}
		if (treeUpdated) {
			collaborationManager.updateCollaborationTree(collaborationTree);
		} else {
			collaborationManager.releaseCollaborationTree(collaborationTree);
		}
		return treeUpdated;
	}

	private static boolean removeRoutingIdBuildingBlock(DecisionNode decisionNode, Collection<RoutingId> routingIds) {
		boolean updatedTree = false;
		if (decisionNode != null) {
			if (decisionNode instanceof CollaborationNode) {
				for(RoutingId routingId : routingIds){
					updatedTree = removeBuildingBlock((CollaborationNode)decisionNode, BuildingBlockType.Receiver, routingId) || updatedTree;
					// The recursive call sits on the left of the || so it runs for every node;
					// with the operands swapped, a true result would short-circuit and the
					// remaining subtrees would never be cleaned.
					updatedTree =  removeBuildingBlock((CollaborationNode)decisionNode, BuildingBlockType.Sender, routingId) || updatedTree;
				}
			}
			DecisionNode[] decisionNodes = decisionNode.getChildNodes();
			if (decisionNodes != null) {
				for(DecisionNode childDecisionNode : decisionNodes) {
					updatedTree = removeRoutingIdBuildingBlock(childDecisionNode, routingIds) || updatedTree;
				}
			}
		}
		return updatedTree;
	}
	
	private static boolean removeBuildingBlock(CollaborationNode collaborationNode, BuildingBlockType buildingBlockType, RoutingId routingId) {
		boolean removed = false;
		Object collaborationTreeRoutingId = collaborationNode.getBuildingBlockValue(buildingBlockType);
		// Routing ids are compared by their id value, not by object identity. A match detaches the
		// block from the node and also removes the tree's own RoutingId object.
		if(collaborationTreeRoutingId instanceof RoutingId && ((RoutingId)collaborationTreeRoutingId).getId().equals(routingId.getId())){
			if (logger.isDebugEnabled()){
				logger.debug("Removing building block and routing id for Routing id with value: " + routingId.getId());
			}
			collaborationNode.removeBuildingBlock(buildingBlockType);
			((RoutingId)collaborationTreeRoutingId).remove();
			removed = true;
		
			if (logger.isDebugEnabled()){
				logger.debug("Removed building block and routing id for Routing id with value: " + routingId.getId());
			}
		}
		return removed;
	}

	public static void cleanMessageSecurity(Party remoteParty, LocalParty localParty) {
		cleanEmailStuff(remoteParty,  localParty);
	}
	
	
	@SuppressWarnings({ "nls" })
	private static void cleanEmailStuff(Party remoteParty, LocalParty localParty) {
		try {
			// Only detaches the email users between the two parties and does not delete them.
			// Failures are logged and not thrown.
			EmailUserManager.decoupleAll(remoteParty, localParty);
		} catch (Exception e) {
			logger.error("Error removing WS information for party: " + remoteParty.getPartyName(), e);
		}
	}

	/**
	 * Throws ServerSettingsManagerException with a helpful message if the port is already in use.
	 * 
	 * @param settings the settings object of the existing configuration; no exception is thrown
	 * when the port equals the port of these settings.
	 * 
	 * @param port the port to insure is available.
	 * 
	 * @throws ServerSettingsManagerException with a helpful message if the port is already in use.
	 */
	public static void checkPortUsage(ServerSettings settings, int port) throws ServerSettingsManagerException {
		// Reusing the port the settings already hold is allowed. For example, a local port of 8080
		// with port 8080 skips the check entirely.
		if (port != settings.getLocalPort() && ServerSettings.isPortInUse(port)) {
			ServerSettings serverSettings = ServerSettings.getInstance(port);
			CnHttpServerSettings cnHttpServerSettings = null;
			// When no transport server settings own the port, the owner's name comes from the HTTP
			// server settings instead.
			if (serverSettings == null) {
				cnHttpServerSettings = CnHttpServerSettingsManager.get(port);
			}
			throw new ServerSettingsManagerException("Cannot set port to " + port + ".  That port is already in use by the " + 
				(serverSettings != null ? serverSettings.getName() : cnHttpServerSettings.getName()) + ".");
		} 
	}
	
	/**
	 * Does a run over all current business protocol exchange points and determines whether they have references to the passed in remote party
	 * If those exchange points are AS4PollingExchangePoints and their owning party is the same as the passed in localParty, this method throws
	 * RemoveRemotePartySubscriptionException.
	 *  
	 * @param remoteParty
	 * @param localParty
	 * @throws RemoveRemotePartySubscriptionException
	 */
	public static void checkCanRemovePartySubscription(Party remoteParty, LocalParty localParty) throws RemoveRemotePartySubscriptionException {
		for (BusinessProtocol bp : remoteParty.getBusinessProtocols()) {
			if (bp != null) {
				ExchangePoint ep = bp.getExchangePoint();
				// Any AS4 polling exchange point owned by this local party that targets one of the
				// partner's exchange points blocks removal.
				Collection <AS4PollingExchangePoint> pollingEPs = ExchangePointManager.getInstance().getAS4PollingExchangePoints(ep); 
				for(AS4PollingExchangePoint pollingExchangePoint: pollingEPs){
					if (pollingExchangePoint.getOwningParty().equals(localParty)) {
						throw new RemoveRemotePartySubscriptionException("Community: " + localParty.getPartyName() + " has" +
									" AS4 polling exchange points referencing AS4 exchange points on partner: " + remoteParty.getPartyName());
					}
				}
			}
		}
		final List<ExchangePoint> exchangePoints = EmailUserManager.getIncompleteExchangePointsBoundToParty(remoteParty);
		for (ExchangePoint ep : exchangePoints) {
			// An email exchange point blocks removal only if this local party owns it and it is
			// that party's default exchange point.
			if (ep.getOwningParty().getJpaId() == localParty.getJpaId() && ExchangePointManager.getInstance().isDefaultEp(ep.getOwningParty(), ep)) {
				throw new RemoveRemotePartySubscriptionException("Party " + remoteParty.getPartyName() + " has at least one transport user used by " + ep.getFriendlyName());
			}
		}
	}
}
