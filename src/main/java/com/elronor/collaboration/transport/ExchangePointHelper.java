package com.elronor.collaboration.transport;

import b2bx.server.B2BXException;

import com.dalrolia.b2bi.cluster.IntegratorHostController;
import com.dalrolia.b2bi.exchangepoint.ApplicationExtension;
import com.dalrolia.dmznode.ssh.SshKey;
import com.dalrolia.dmznode.ssh.SshKeyException;
import com.dalrolia.dmznode.ssh.SshKeyManager;
import com.dalrolia.util.StringUtil;
import com.elronor.cachet.util.GroupUtil;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.BusinessProtocol;
import com.elronor.collaboration.Credentials;
import com.elronor.collaboration.CredentialsException;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.LocalPeerParty;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PrivateKeyCredentials;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.ApplicationConnection;
import com.elronor.collaboration.messagingprofile.ApplicationConnectionManager;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.peernetwork.PeerNetwork;
import com.elronor.collaboration.peernetwork.peermessage.content.Content;
import com.elronor.collaboration.profile.CloneMode;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.transport.b2bi.B2BiExchangePoint;
import com.elronor.collaboration.transport.filesystem.FileSystemExchangePoint;
import com.elronor.collaboration.transport.ftp.server.embedded.FtpEmbeddedServerExchangePoint;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectory;
import com.elronor.collaboration.transport.homedirectory.TransportUserHomeDirectoryManager;
import com.elronor.collaboration.transport.http.HttpServerExchangePoint;
import com.elronor.collaboration.transport.http.HttpServerSettings;
import com.elronor.collaboration.transport.pesit.PesitExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitPollingExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitServerExchangePoint;
import com.elronor.collaboration.transport.pesit.PesitTLSExchangePoint;
import com.elronor.collaboration.transport.sftp.SftpExchangePoint;
import com.elronor.collaboration.transport.sftp.server.embedded.SftpEmbeddedServerExchangePoint;
import com.elronor.persistence.DataStoreIdentity;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UrlUtil;
import com.elronor.util.file.FileRegistryHelper;
import com.elronor.util.file.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * This helper is a place to put utilities that are needed in various places around the code, but which don't warrant
 * adding to methods in the ExchangePoint class itself.
 */
public class ExchangePointHelper {
    /**
     * Selectors for getPesitMultiExchangeAckInfo. 1 returns each ack pair's value (the client
     * exchange id), 2 returns the UI name of that exchange, and 3 returns the pair's key (the
     * sender). Any other value matches no case, so the returned list is empty.
     */
    public static final int PESIT_MULTI_ACK_ID = 1;

    public static final int PESIT_MULTI_ACK_NAME = 2;

    public static final int PESIT_MULTI_ACK_SENDER = 3;

    /**
     * Shown in place of an exchange name when the id in an ack pair cannot be resolved to an
     * exchange point.
     */
    private static final String PESIT_ACK_EXCHANGE_MISSING = "ERROR - Exchange is missing, re-select it.";

    private static final Logger logger = Logger.getLogger(ExchangePointHelper.class);

    /**
     * Validation and path derivation happen before the transaction begins, so those early failures
     * leave no transaction open. Once begun, the transaction is committed only if every step
     * completes.
     */
    public static void createAs2EmbeddedDelivery(LocalParty localParty, String friendlyName, String path, String postProcessingScript) throws ExchangePointException {
        if (localParty == null)
            throw new ExchangePointException("Cannot create AS2 embedded delivery exchange for null local party");
        if (logger.isDebugEnabled())
            logger.debug("Creating AS2 embedded delivery exchange for local party: " + localParty.getPartyName());

        // A blank path is derived from the party's default routing id, so a party without one
        // cannot get a default path.
        if (StringUtil.isNullEmptyOrBlank(path)) {
            RoutingId routingId = localParty.getDefaultRoutingId();
            if (routingId == null)
                throw new ExchangePointException(
                        "If no HTTP path is specified, the local party must have a routing ID from which to derive the path for creating the AS2 embedded delivery exchange");
            path = FileUtil.beautifyName(routingId.getId());
        }
        PersistenceUtil.currentEntityManager().getTransaction().begin();
        boolean success = false;
        try {
            HttpServerSettings settings = HttpServerSettings.getGlobalInstance();

            HttpServerExchangePoint pt = new HttpServerExchangePoint(path, settings.getLocalPort());
            // The remote URL points at the global server's local port under "exchange/". For
            // example, path "abc" is passed as "exchange/abc".
            pt.setRemoteUrl(UrlUtil.buildLocalHttpUrl(String.valueOf(settings.getLocalPort()), "exchange/" + pt.getPath()));
            pt.setServerSettings(settings);
            pt.setIntegration(false);
            pt.setDoBackup(true);
            pt.setPostProcessingScript(postProcessingScript);
            pt.setExchangePointSecurity(new ExchangePointSecurity());
            pt.setEnabled(true);
            // Peer parties receive through community message delivery.
            if (localParty instanceof LocalPeerParty) {
                pt.setUseCommunityMessageDelivery(true);
            }

            // The name must be populated before the exchange point is persisted.
            ExchangePointManager.getInstance().populateExchangePointName(friendlyName, pt);

            AS2 as2 = new AS2();
            as2.setEnabled(true);
            as2.setExchangePoint(pt);
            as2.setIntegration(false);
            // The AS2 protocol is persisted before it is attached to the party. Its type and
            // version then seed the consumption properties, so it must exist first.
            as2.persist();
            localParty.addPublicBusinessProtocol(as2);

            ConsumptionProperties props = new ConsumptionProperties();
            props.setBusinessProtocolType(as2.getType());
            props.setBusinessProtocolVersion(as2.getVersion());
            pt.setConsumptionProps(props);
            pt.persist();
            localParty.setLastModified();
            success = true;
        } finally {
            // A success flag is used instead of a catch. Any exception, checked or unchecked,
            // leaves the flag false, rolls back, and still propagates to the caller.
            if (success) {
                PersistenceUtil.currentEntityManager().getTransaction().commit();
            } else {
                logger.error("Error creating AS2 inbound delivery exchange for local party: " + localParty.getPartyName());
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }
        }
    }

    /**
     * Creates a raw-message integration delivery that reads from inDir for a peer party.
     */
    public static void createFileSystemIntegrationDelivery(LocalPeerParty localParty, File inDir) throws ExchangePointException {
        if (localParty == null)
            throw new ExchangePointException("Cannot create inbound file system integration exchange for null local party");
        if (inDir == null)
            throw new ExchangePointException("Cannot create inbound file system integration exchange for null directory");
        // The directory is created outside the transaction, so it remains on disk even if the
        // transaction rolls back.
        FileRegistryHelper.getInstance().mkdirs(inDir);
        PersistenceUtil.currentEntityManager().getTransaction().begin();
        boolean success = false;
        try {
            FileSystemExchangePoint pt = new FileSystemExchangePoint();
            pt.setIntegration(true);
            pt.setDoBackup(true);
            // getCanonicalPath can throw IOException. It is wrapped below after the rollback runs.
            pt.setPath(inDir.getCanonicalPath());
            pt.setOverwriteIfDuplicate(false);
            pt.setPreserveFilename(true);
            pt.setEnabled(true);

            // The exchange point is persisted before the raw delivery that references it.
            ExchangePointManager.getInstance().populateExchangePointName(pt);
            pt.persist();

            RawMessageDelivery raw = new RawMessageDelivery();
            raw.setEnabled(true);
            raw.setExchangePoint(pt);
            raw.setIntegration(true);
            raw.setEnabled(true);
            raw.persist();
            localParty.addBusinessProtocol(raw);
            localParty.setLastModified();
            success = true;
        } catch (IOException e) {
            throw new ExchangePointException(e);
        } finally {
            if (success) {
                PersistenceUtil.currentEntityManager().getTransaction().commit();
            } else {
                logger.error("Error creating file system application delivery exchange; directory=" + inDir);
                PersistenceUtil.currentEntityManager().getTransaction().rollback();
            }
        }
    }

    /**
     * Find all of the PeSIT exchange points associated with a local party.
     * 
     * @param localParty The local party.
     * @param getRemote A flag to indicate that PeSIT exchange points associated with the remote party should be found.
     * @param getLocal A flag to indicate that PeSIT exchange points associated with the local party should be found.
     * @return A collection containing all of the pesit exchange points found for the party.
     */
    public static Collection<PesitExchangePoint> getPesitExchangePoints(LocalParty localParty, boolean getRemote, boolean getLocal) {
        // A set, so an exchange reachable through several protocols or parties is returned once.
        // Iteration order is not preserved.
        HashSet<PesitExchangePoint> allPesitExchanges = new HashSet<PesitExchangePoint>();
        if (getRemote) {
            Collection<Party> remoteParties = localParty.getAuthorizedParties();
            for (Party rp : remoteParties) {
                Collection<BusinessProtocol> bizProts = rp.getBusinessProtocols();
                for (BusinessProtocol bp : bizProts) {
                    ExchangePoint ep = bp.getExchangePoint();
                    // Both plain and TLS PeSIT transport types are collected as
                    // PesitExchangePoint.
                    if (ep.getTransportType().equals(PesitExchangePoint.TRANSPORT_TYPE)
                            || ep.getTransportType().equals(PesitTLSExchangePoint.TRANSPORT_TYPE))
                        allPesitExchanges.add((PesitExchangePoint) ep);
                }
            }
        }
        if (getLocal) {
            Collection<BusinessProtocol> bizProts = localParty.getBusinessProtocols();
            for (BusinessProtocol bp : bizProts) {
                ExchangePoint ep = bp.getExchangePoint();
                if (ep.getTransportType().equals(PesitExchangePoint.TRANSPORT_TYPE)
                        || ep.getTransportType().equals(PesitTLSExchangePoint.TRANSPORT_TYPE))
                    allPesitExchanges.add((PesitExchangePoint) ep);
            }
        }

        return allPesitExchanges;
    }

    /**
     * Check to see if a PeSIT exchange point is referenced by PeSIT polling exchange points.
     * 
     * @param ep The PeSIT exchange point to search for.
     * @return A list of exchange points that need to be notified when a change to the specified pesit exchange point occurs.
     */
    public static List<PesitPollingExchangePoint> getPesitPollingExchangePoints(PesitExchangePoint ep) {
        EntityManager manager = PersistenceUtil.currentEntityManager();
        LegacyQuery<PesitPollingExchangePoint> query = PersistenceUtil.createLegacyQuery(manager, PesitPollingExchangePoint.class);
        // Matches polling exchange points whose remote PeSIT exchange point is ep.
        query.appendEQ("remotePesitExchangePoint", ep);
        return query.execute();
    }

    /**
     * Get an array list that matches the ack ids with the exchange name or community received from ack ids.
     * 
     * @param psep the PeSIT server exchange point holding the ack pairs
     * @param typeToFind one of PESIT_MULTI_ACK_ID, PESIT_MULTI_ACK_NAME or PESIT_MULTI_ACK_SENDER
     * @return the requested information for each ack pair
     */
    public static ArrayList<String> getPesitMultiExchangeAckInfo(PesitServerExchangePoint psep, int typeToFind) {
        // One entry per ack pair, in the map's iteration order, so the lists for the three
        // selectors line up index by index.
        ArrayList<String> foundInfo = new ArrayList<String>();
        Set<Map.Entry<String, Long>> ackPairs = psep.getAckPairs().entrySet();
        for (Map.Entry<String, Long> ackPair : ackPairs) {
            switch (typeToFind) {
                case PESIT_MULTI_ACK_ID:
                    foundInfo.add(String.valueOf(ackPair.getValue()));
                    break;
                case PESIT_MULTI_ACK_NAME:
                    // Any lookup failure, including a cast failure, yields the missing-exchange
                    // text. One bad pair then cannot abort the whole list.
                    try {
                        String clientExchangeId = String.valueOf(ackPair.getValue());
                        PesitExchangePoint pep = (PesitExchangePoint) ExchangePointManager.getInstance().getExchangePoint(
                                String.valueOf(clientExchangeId));
                        if (pep == null) {
                            foundInfo.add(ExchangePointHelper.PESIT_ACK_EXCHANGE_MISSING);
                        } else {
                            foundInfo.add(pep.getUIName());
                        }
                    } catch (Exception e) {
                        foundInfo.add(ExchangePointHelper.PESIT_ACK_EXCHANGE_MISSING);
                    }
                    break;
                case PESIT_MULTI_ACK_SENDER:
                    foundInfo.add(ackPair.getKey());
                    break;
            }
        }
        return foundInfo;
    }

    /**
     * Set the default private key credentials of the local party into an SFTP exchange point. This method will do nothing in
     * the following cases:
     * <ul>
     * <li>The party is null or not local</li>
     * <li>Neither host-based nor public key SFTP authentication is enabled</li>
     * </ul>
     * 
     * @param epCopy The SFTP exchange point.
     * @param party The party for which the default private key credentials are set.
     * @throws SshKeyException if an error occurs.
     */
    public static void setSshKeyInPrivateKeyCredentials(SftpExchangePoint epCopy, Party party) throws SshKeyException,
            CredentialsException {
        // Non-local parties and exchanges without key-based authentication are skipped silently
        // rather than rejected.
        if (party == null || !party.isLocal())
            return;
        if (!epCopy.isHostBasedAuthentication() && !epCopy.isPublicKeyAuthentication())
            return;
        String sshKeyAlias = ((LocalParty) party).getDefaultSshKeyAlias();
        // Key-based authentication without a default key alias on the community is an error.
        if (StringUtil.isNullEmptyOrBlank(sshKeyAlias))
            throw new SshKeyException("No default SSH key defined for community " + party.getPartyName());
        // The alias is set before the key lookup. If the lookup fails, the exchange point keeps
        // the alias but receives no private key credentials.
        epCopy.setSshKeyAlias(sshKeyAlias);
        SshKey sshKey = SshKeyManager.getSshKeyByAlias(sshKeyAlias);
        String encodedPrivateKey = sshKey.getEncodedPrivateKey();
        String clearPassword = sshKey.getPassword();
        String keyUserName = epCopy.getKeyUserName();
        PrivateKeyCredentials pkc = new PrivateKeyCredentials(keyUserName, clearPassword, encodedPrivateKey);
        // Security and credentials objects are created on the exchange point when absent, so there
        // is always somewhere to store the key.
        Credentials cred = getCredentials(getExchangePointSecurity(epCopy));
        cred.setPrivateKeyCredentials(pkc);
    }

    /**
     * Lazily creates the credentials on the security object and returns the stored instance.
     */
    private static Credentials getCredentials(ExchangePointSecurity security) {
        if (security.getCredentials() == null) {
            security.setCredentials(new Credentials());
        }

        return security.getCredentials();
    }

    /**
     * Lazily creates the security object on the exchange point and returns the stored instance.
     */
    private static ExchangePointSecurity getExchangePointSecurity(ExchangePoint exchangePoint) {
        if (exchangePoint.getExchangePointSecurity() == null) {
            exchangePoint.setExchangePointSecurity(new ExchangePointSecurity());
        }

        return exchangePoint.getExchangePointSecurity();
    }

    /**
     * Is the schedule for this exchange point currently in the on state.
     * 
     * @param exchangeIdentity the identity of the exchange point in question
     * @return boolean true if this one exchange point is current in its on state
     */
    public static boolean isExchangePointScheduledOn(DataStoreIdentity<ExchangePoint> exchangeIdentity) {
        // Lookup errors are logged only at debug level and reported as off.
        boolean isOn = false;
        try {
            isOn = ExchangePointManager.getInstance().getExchangePoint(exchangeIdentity).isScheduledOn();
        } catch (ExchangePointManagerException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Error while checking ExchangePoint schedule", e);
            }
        }
        return isOn;
    }

    /**
     * Remove the specified saved exchange points. Also, remove any references to the exchange point and send out peer
     * network communications. Finally, flush the transaction to ensure the exchange point did not exist
     * 
     * @param exchangePointIds the ids of the <code>ExchangePoint</code>s to delete
     * @throws ExchangePointManagerException if an exchange point cannot be found or still has references
     * @throws B2BXException if integrator errors are encountered
     */
    public static void removeExchangePoints(String[] exchangePointIds, String userid) throws ExchangePointManagerException,
            B2BXException {
        // A null array is a no-op.
        if (exchangePointIds == null)
            return;
        // Each removal commits its own transaction. If a later id fails, the earlier removals stay
        // committed.
        for (String exchangePointId : exchangePointIds) {
            ExchangePoint pt = ExchangePointManager.getInstance().getExchangePoint(exchangePointId);
            if (pt == null) {
                throw new ExchangePointManagerException("could not find exchange point with id [" + exchangePointId + "]");
            }
            BusinessProtocol bp = BusinessProtocol.getInstance(pt);
            // The owning party is captured now because the business protocol is deleted during
            // removal. Integration protocols are treated as having no party.
            Party party = (bp != null && !bp.isIntegration()) ? bp.getOwningParty() : null;
            // Usage checks and integrator notification run before anything is deleted. An exchange
            // still in use therefore throws with nothing removed.
            checkForReferences(pt);
            sendUpdateToIntegrator(pt);

            Content profile = null;

            /*
             * if the exchange point is attached to a business protocol, then we need to handle the creation/deletion of the
             * community profile, otherwise we deal with the application delivery profile
             */
            if (party == null && !pt.isConsumer()) {
                // The delivery profile is built while the exchange point still exists, and sent
                // only after it has been removed.
                profile = PeerNetwork.getApplicationDeliveryProfile(CloneMode.DELETE, pt);
            }
            removeExchangePointAndAssociatedActionTreeNodes(pt, userid, "RemoveTransportAction");

            if (party == null && profile != null && !pt.isConsumer()) {
                PeerNetwork.sendPeerMessage(profile);
            }

            // Without a party, the integration pickup profile is re-cloned. A local party's
            // non-integration exchange triggers no party update.
            if (party == null) {
                PeerNetwork.cloneIntegrationPickupProfile(null);
            } else if ((party.isLocal() && pt.isIntegration()) || !party.isLocal()) {
                // The last-modified change gets its own transaction before the party is cloned to
                // the network.
                PersistenceUtil.currentEntityManager().getTransaction().begin();
                party.setLastModified();
                PersistenceUtil.currentEntityManager().getTransaction().commit();
                PeerNetwork.cloneParty(party);
            }
        }
    }

    // remove the exchangepoint and all of the action tree nodes referencing it.
    private static void removeExchangePointAndAssociatedActionTreeNodes(ExchangePoint ep, String userId, String action) {
        // A tree taken for update must be either updated or released on every path, including the
        // exception path below.
        ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
        try {
            ActionNode addressNode = (ActionNode) tree.findFirstNode("SenderReceiver");
            // The exchange's node under "SenderReceiver" is keyed by its object id.
            DecisionNode node = addressNode.findFirstNode(String.valueOf(ep.getObjectId()));
            if (node != null) {
                node.removeSelf();
                ActionManager.getInstance().updateActionTree(tree);
            } else {
                ActionManager.getInstance().releaseActionTree(tree);
            }
        } catch (Exception e) {
            ActionManager.getInstance().releaseActionTree(tree);
            logger.error("Error removing action tree node for exchange point: " + ep, e);
        }
        // log the delete action
        if (logger.isDebugEnabled())
            logger.debug("Removing exchange point: " + ep);

        // All database deletions below share this one transaction.
        PersistenceUtil.currentEntityManager().getTransaction().begin();

        if (ep.isIntegration()) {
            GroupUtil.getInstance().removeReferences(ep.getObjectIdAsString());
        }

        Collection<TransportUserHomeDirectory> transportUserHomeDirectories = new ArrayList<TransportUserHomeDirectory>();
        // Embedded SFTP and FTP server home directories are looked up by port string. For example,
        // port 8022 is looked up as "8022".
        if (ep.getTransportType().equals(SftpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) {
            transportUserHomeDirectories = TransportUserHomeDirectoryManager.getCollectionByPort(Integer
                    .toString(((SftpEmbeddedServerExchangePoint) ep).getServerSettings().getLocalPort()));
        } else if (ep.getTransportType().equals(FtpEmbeddedServerExchangePoint.TRANSPORT_TYPE)) {
            transportUserHomeDirectories = TransportUserHomeDirectoryManager.getCollectionByPort(Integer
                    .toString(((FtpEmbeddedServerExchangePoint) ep).getServerSettings().getLocalPort()));
        }

        for (TransportUserHomeDirectory tuhd : transportUserHomeDirectories) {
            PersistenceUtil.currentEntityManager().remove(tuhd);
        }

        // Only local parties are detached from the protocol before it is deleted.
        BusinessProtocol bp = BusinessProtocol.getInstance(ep);
        if (bp != null) {
            // remove references on parties to the business protocol
            for (Party party : bp.getReferencingParties()) {
                if (party != null && party instanceof LocalParty) {
                    party.removeBusinessProtocol(bp);
                    party.persist();
                }
            }

        }

        // The exchange point is removed before its business protocol.
        PersistenceUtil.currentEntityManager().remove(ep);
        if (bp != null) {
            PersistenceUtil.currentEntityManager().remove(bp);
        }
        // Flush the transaction to ensure the exchange point and associates no longer exist.
        PersistenceUtil.currentEntityManager().flush();
        PersistenceUtil.currentEntityManager().getTransaction().commit();
    }

    /**
     * Send an update to integrator if needed.
     * 
     * @param pt the exchange point being removed
     * @throws B2BXException - if errors occur.
     */
    private static void sendUpdateToIntegrator(ExchangePoint pt) throws B2BXException {
        // Integrator is never notified while messaging profiles are disabled.
        if (!MessagingProfilesApi.areMessagingProfilesEnabled()) {
            return;
        }
        if (B2BiExchangePoint.TRANSPORT_TYPE.equals(pt.getTransportType())) {
            // Only notify integrator if the application exchange point is a B2Bi exchange
            // point. Other transports are file system, http server, and will be pulled by
            // integrator.
            ApplicationExtension applicationExtension = ((B2BiExchangePoint) pt).getApplicationExtension();
            // A delete is broadcast only for pickup extensions that integrator already holds.
            if (applicationExtension.isPickup()
                    && IntegratorHostController.getInstance().existApplicationExtension(applicationExtension.getType(),
                            applicationExtension.getName(), applicationExtension.getTags(), applicationExtension.getValues())) {
                IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
                        IntegratorHostController.ApplicationAction.delete, applicationExtension.isEnabled(),
                        applicationExtension.getType(), applicationExtension.getName(), applicationExtension.getTags(),
                        applicationExtension.getValues());
            }
        }

        // does a web services application connection use this, if so send to integrator
        Collection<ApplicationConnection> allWebServicesApplicationConnections = ApplicationConnectionManager
                .getApplicationConnectionsOfTypesSortedBy(Arrays.asList(new String[] { "Web Services Connection" }), "name");
        // A modify is broadcast for each web services connection whose DeliveryExchangeId matches
        // this exchange's id, compared case-insensitively.
        for (ApplicationConnection applicationConnection : allWebServicesApplicationConnections) {
            for (ApplicationConnection.ApplicationConnectionParameter applicationParameter : applicationConnection.getParameters()) {
                if ("DeliveryExchangeId".equalsIgnoreCase(applicationParameter.getName())) {
                    if (applicationParameter.getValue().equalsIgnoreCase(pt.getIdAsString())) {
                        // Send integrator update since it is used in a web service connection.
                        IntegratorHostController.getInstance().broadcastApplicationUpdateToIntegrator(
                                IntegratorHostController.ApplicationAction.modify, false, applicationConnection.getType(),
                                applicationConnection.getName(), applicationConnection.getTags(), applicationConnection.getValues());
                    }
                }
            }
        }

    }

    /**
     * Check to determine if the <code>ExchangePoint</code> must be complete.
     * 
     * @param ep <code>ExchangePoint</code> to check for referenced logic parts
     * @throws ExchangePointManagerException if the <code>ExchangePoint</code> cannot be saved as incomplete
     */
    public static void checkEpCompleteness(ExchangePoint ep) throws ExchangePointManagerException {
        // Default message for a rejection caused by usages. The catch below rethrows with whatever
        // this holds at the time.
        String transportErr = "Exchange point " + ep.getFriendlyName()
                + " is in use and cannot be saved incomplete."
                + " Please remove the exchange point from any usages before attempting to save the exchange point incomplete.";
        try {
            // All Exchange Points must be marked as complete if they are in use
            if (ep.isComplete())
                return;

            // Check to make sure the EP isn't in use somewhere
            checkForReferences(ep);

            // The owning-party test guards the default-delivery check.
            if (null != ep.getOwningParty()) { // If it's owned by a party
                // And it's the default EP, we can't allow it
                // to be saved incomplete
                if (ExchangePointManager.getInstance().isDefaultEp(ep.getOwningParty(), ep)) {
                    // Exchange point [name] is the default delivery and cannot be saved incomplete.

                    transportErr = "Exchange point " + ep.getFriendlyName() + " is the default delivery and cannot be saved incomplete."
                            + " Please configure a new default before attempting to save the exchange point incomplete.";

                    throw new ExchangePointManagerException(transportErr);
                }
            }
        } catch (ExchangePointManagerException epmEx) {
            // Replaces the message of any manager exception, including the usage check's, with
            // transportErr. The default-delivery text survives only because transportErr was
            // reassigned before that throw.
            throw new ExchangePointManagerException(transportErr);
        }
    }

    /**
     * Check that this transport point is not referenced.
     * 
     * @param ep the exchange point to check
     * @throws ExchangePointManagerException if the exchange point has application usages
     */
    private static void checkForReferences(ExchangePoint ep) throws ExchangePointManagerException {
        // Cannot delete if being used in application transports expression
        if (ExchangePointManager.getInstance().hasApplicationUsages(ep)) {
            // Any application usage blocks both removal and saving as incomplete.
            throw new ExchangePointManagerException("Cannot remove exchange point. To remove it you must remove all usages.");
        }
    }

    /**
     * Get the user friendly display string for the transport type
     * 
     * @param transportType the type of the transport to look for matching display name
     * @return String the friendly typeForDisplay
     */
    public static String getUserFriendlyNameForTransportType(String transportType) {
        // An unknown type name is returned unchanged, and a null input is returned as null.
        try {
            return ExchangePointType.valueOf(transportType).getTypeForDisplay();
        } catch (Exception e) {
            return transportType;
        }
    }
}
