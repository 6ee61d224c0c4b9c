/*
 * Builds and persists the default message-processing action tree and collaboration tree at service
 * start. Both trees are stored and can be edited, so each create method looks up its node by name,
 * adds it only if it is missing, and sets a shared modified flag when it does. The action tree and
 * collaboration tree are each saved only when their flag is set; otherwise the update lock taken
 * on retrieval is released. Customizer classes listed in classpath resources are loaded first,
 * because both tree builders run them after the defaults are in place. Call order matters: most
 * new nodes are inserted after a sibling that an earlier call created.
 */
package com.elronor.collaboration.rules;

import com.dalrolia.cluster.tokenmanager.TokenManager;
import com.elronor.businessprotocols.oftp2.scx.actions.IdentifyOftpScxMessagesAction;
import com.elronor.businessprotocols.oftp2.scx.actions.ProcessInboundOftpScxRequestAction;
import com.elronor.businessprotocols.oftp2.scx.actions.ProcessInboundOftpScxResponseAction;
import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.AS1;
import com.elronor.collaboration.AS2;
import com.elronor.collaboration.AS3;
import com.elronor.collaboration.ASx;
import com.elronor.collaboration.CXML;
import com.elronor.collaboration.CXMLMessageSecurity;
import com.elronor.collaboration.Category;
import com.elronor.collaboration.CategoryId;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.Ebics;
import com.elronor.collaboration.Ediint;
import com.elronor.collaboration.EdiintMessageSecurity;
import com.elronor.collaboration.Email;
import com.elronor.collaboration.EmailMessageSecurity;
import com.elronor.collaboration.MessageSecurity;
import com.elronor.collaboration.OFTP;
import com.elronor.collaboration.OFTP_1_3;
import com.elronor.collaboration.OFTP_2_0;
import com.elronor.collaboration.Oftp2MessageSecurity;
import com.elronor.collaboration.PGP;
import com.elronor.collaboration.PGPCompressionType;
import com.elronor.collaboration.Pesit;
import com.elronor.collaboration.RawMessageDelivery;
import com.elronor.collaboration.ReceiptType;
import com.elronor.collaboration.ReliableMessaging;
import com.elronor.collaboration.X420;
import com.elronor.collaboration.X435;
import com.elronor.collaboration.autorec.recognizers.EdifactRecognizer;
import com.elronor.collaboration.autorec.recognizers.TradacomsRecognizer;
import com.elronor.collaboration.autorec.recognizers.X12Recognizer;
import com.elronor.collaboration.autorec.recognizers.XmlRecognizer;
import com.elronor.collaboration.genericdocument.GenericMetadataDocumentRecognizer;
import com.elronor.collaboration.messagingprofile.MessagingProfilesApi;
import com.elronor.collaboration.partyconfiguration.CategoryManagerFactory;
import com.elronor.collaboration.rules.actions.AddMetadataPayloadsAction;
import com.elronor.collaboration.rules.actions.AssignProductionFilenameAction;
import com.elronor.collaboration.rules.actions.BlockWatchAction;
import com.elronor.collaboration.rules.actions.ChildPayloadEater;
import com.elronor.collaboration.rules.actions.ClearContentMimeTypeAction;
import com.elronor.collaboration.rules.actions.ConsumedMessageSecurityAction;
import com.elronor.collaboration.rules.actions.EbicsMdnEater;
import com.elronor.collaboration.rules.actions.EdiintMdnEater;
import com.elronor.collaboration.rules.actions.EmailRequestEater;
import com.elronor.collaboration.rules.actions.GuaranteeRoutingIdsAction;
import com.elronor.collaboration.rules.actions.IgnoredMessageEater;
import com.elronor.collaboration.rules.actions.MessageEater;
import com.elronor.collaboration.rules.actions.MessageWaitingUpdateAction;
import com.elronor.collaboration.rules.actions.MmdEmbeddedPayloadEater;
import com.elronor.collaboration.rules.actions.MultipleRecipientAction;
import com.elronor.collaboration.rules.actions.Oftp1_3MdnEater;
import com.elronor.collaboration.rules.actions.Oftp2MdnEater;
import com.elronor.collaboration.rules.actions.ParseEdiAction;
import com.elronor.collaboration.rules.actions.ParseGenericMetadataDocAction;
import com.elronor.collaboration.rules.actions.PeerMessageAction;
import com.elronor.collaboration.rules.actions.PesitMdnEater;
import com.elronor.collaboration.rules.actions.ProtocolMessageEater;
import com.elronor.collaboration.rules.actions.RecognizeMessageEncodingAction;
import com.elronor.collaboration.rules.actions.RerouteAction;
import com.elronor.collaboration.rules.actions.SendToB2BiConnectorAction;
import com.elronor.collaboration.rules.actions.SetPartyIdsAction;
import com.elronor.collaboration.rules.actions.ValidatePartyIdsAction;
import com.elronor.collaboration.rules.actions.WSAttachmentsAggregator;
import com.elronor.collaboration.rules.actions.WebTraderRoutingAction;
import com.elronor.collaboration.rules.actions.X400MdnEater;
import com.elronor.collaboration.rules.pluginTree.PluginActionTree;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.ediintmsg.cem.actions.IdentifyEdiintCemMessagesAction;
import com.elronor.ediintmsg.cem.actions.ProcessInboundCemRequestAction;
import com.elronor.ediintmsg.cem.actions.ProcessInboundCemResponseAction;
import com.elronor.persistence.util.PersistableMap;
import com.elronor.persistence.util.PersistenceUtil;
import com.elronor.util.UnitOfTime;
import com.elronor.util.io.IoUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

/**
 * Builds the default action tree and collaboration tree at startup and lets
 * registered customizers modify them.
 */
public class CollaborationManagerStarter implements ServiceStarter {

    /**
     * Node names act as lookup keys against the stored trees. nodeExists and findFirstNode match
     * on these strings, and addChildNodeAfter uses them as anchors. Renaming a constant makes an
     * existing stored node unreachable by the new name, so a second node is created beside the old
     * one on the next start.
     */
    public static final String NODE_ROOT = "root";
    public static final String NODE_MDN_PROCESSING = "MdnProcessing";
    public static final String NODE_PEER_MESSAGE = "PeerMessage";
    public static final String NODE_PEER_MESSAGE_PING = "PeerMessagePing";
    public static final String NODE_PEER_NETWORK_TRACKER = "PeerNetworkTracker";
    public static final String NODE_METADATA_OVERRIDE = "MetadataOverride";
    public static final String NODE_EMAIL_MDNS = "EmailMdns";
    public static final String NODE_AS1_MDNS = "As1Mdns";
    public static final String NODE_AS2_MDNS = "As2Mdns";
    public static final String NODE_AS3_MDNS = "As3Mdns";
    public static final String NODE_ASX_MDNS = "AsxMdns";
    public static final String NODE_OFTP2_MDNS = "Oftp2Mdns";
    public static final String NODE_OFTP_1_3_MDNS = "Oftp1_3Mdns";
    public static final String NODE_EBICS_MDNS = "EBICS_Mdns";
    public static final String NODE_NORMAL_MESSAGE_PROCESSING = "NormalMessageProcessing";
    public static final String NODE_INTEGRATION_DELIVERY_ROUTING = "IntegrationDeliveryRouting";

    public static final String NODE_CLEAR_CONTENT_MIME_TYPE = "ClearContentMimeType";
    public static final String NODE_AUTO_RECOGNIZER = "AutoRecognizer";
    public static final String NODE_SPLITTERS = "Splitters";
    public static final String NODE_PARSE_EDI_CONTROL_ID = "ParseEdiControlId";
    public static final String NODE_PARSE_GENERIC_DOCUMENT_ACTION = "ParseGenericMetadataDoc";
    public static final String NODE_SENDER_RECEIVER = "SenderReceiver";
    public static final String NODE_EDIINT_CEM = "EdiintCem";
    public static final String NODE_PROCESS_INBOUND_CEM_REQUEST = "ProcessInboundCemRequest";
    public static final String NODE_PROCESS_INBOUND_CEM_RESPONSE = "ProcessInboundCemResponse";
    public static final String NODE_OFTP_SCX = "OftpScx";
    public static final String NODE_PROCESS_INBOUND_OFTP_SCX_REQUEST = "ProcessInboundOftpScxRequest";
    public static final String NODE_PROCESS_INBOUND_OFTP_SCX_RESPONSE = "ProcessInboundOftpScxResponse";
    public static final String NODE_TO_FROM_XML = "ToFromXML";

    public static final String NODE_REJECTED_MESSAGE_EATER = "RejectedMessageEater";
    public static final String NODE_CUSTOM_ACTION_NODES = "CustomActionNodes";
    public static final String NODE_CUSTOM_METADATA_NODES = "CustomMetadataNodes";
    public static final String NODE_CSOS_DUPLICATE_ORDER_CHECK = "CsosDuplicateOrderCheck";
    public static final String NODE_MESSAGE_WAIT_NODES = "MessageWaitUpdate";

    public static final String NODE_CUSTOM = "Custom";
    public static final String NODE_ASSIGN_PRODUCTION_FILENAME = "AssignProductionFilename";

    public static final String NODE_IGNORED_EATER = "IgnoredEater";
    public static final String NODE_MDN_EATER = "MDNEater";
    public static final String NODE_OFTP2_MDN_EATER = "Oftp2MdnEater";
    public static final String NODE_OFTP1_3_MDN_EATER = "Oftp1_3MdnEater";
    public static final String NODE_PESIT_MDN_EATER = "PesitMdnEater";
    public static final String NODE_X400_MDN_EATER = "X400MdnEater";
    public static final String NODE_EBICS_MDN_EATER = "EbicsMdnEater";

    public static final String NODE_EMAIL_REQUEST_EATER = "EmailRequestEater";
    public static final String NODE_MESSAGE_VALIDATION = "MessageValidation";
    public static final String NODE_PARTYID_RESOLUTION = "PartyIdResolution";
    public static final String NODE_BLOCK_WATCH = "BlockWatch";
    public static final String NODE_MESSAGE_REROUTING = "MessageRerouting";
    public static final String NODE_CHILD_PAYLOAD_EATER = "ChildPayloadEater";
    public static final String NODE_DEFAULT_ROUTINGID_SETTER = "DefaultRoutingIDSetter";
    public static final String NODE_WEBTRADER_ROUTER = "WebTraderRouter";
    public static final String NODE_TXDINTEGRATION = "Te2TxIntegration";
    public static final String NODE_MULTIPLE_RECIPIENT_HANDLER = "MultipleRecipientHandler";
    public static final String NODE_MESSAGE_PURGE = "MessagePurge";

    public static final String NODE_SET_PARTY_IDS_FOR_CUSTOM_ACTIONS = "SetPartyIdsForCustomActions";
    public static final String NODE_SET_PARTY_IDS_FOR_CUSTOM_METADATA_NODES = "SetPartyIdsForCustomMetadataNodes";

    public static final String NODE_PROTOCOL_MESSAGE_EATER = "ProtocolMessageEater";
    public static final String NODE_ADD_METADATA_PAYLOADS = "AddMetadataPayloads";
    public static final String NODE_MMD_EMBEDDED_PAYLOAD_EATER = "MmdEmbeddedPayloadEater";
    public static final String NODE_WS_ATTACHMENTS_AGGREGATOR = "WSAttachmentsAggregator";
    public static final String NODE_SEND_TO_B2BI_CONNECTOR = "SendMessageToB2BiConnector";
    public static final String NODE_CONSUMED_SECURITY = "ConsumedSecurity";

    public static final String CATEGORY_ROOT_NODE_NAME = "ByCategory";

    /**
     * This id is both the persisted category id and the name of the cluster token that guards its
     * creation in createRootCollaborationCategory.
     */
    public static final String COLLABORATION_ROOT_CATEGORY_ID = "CollaborationSpecializations";
    public static final String COLLABORATION_ROOT_CATEGORY_NAME = "category.CollaborationSpecializations";

    private static final Logger logger = Logger.getLogger(CollaborationManagerStarter.class);

    /**
     * Set by every action-tree create method and by the plugin and customizer steps.
     * createDefaultActionTree resets it at the start of each build and reads it at the end to
     * choose between storing the tree and releasing it.
     */
    private boolean actionTreeModified = false;

    /**
     * Tells createDefaultCollaborationTree whether to call setNewCollaborationTree or
     * updateCollaborationTree. It is true only when no stored tree was found.
     */
    private boolean collaborationTreeNew = false;
    /**
     * OR-ed by every collaboration create method and by each customizer. When it stays false, the
     * collaboration tree is released unchanged instead of being written back.
     */
    private boolean collaborationTreeModified = false;

    /**
     * Stays null until loadRuleCustomizers runs. Both tree builders iterate it, so calling either
     * builder before the loader would throw a NullPointerException.
     */
    private Collection<CollaborationRulesCustomizer> ruleCustomizers = null;

    /**
     * Command-line reset: the argument "reset" (any case) deletes both stored trees, so the next
     * start builds them from scratch. A missing argument prints usage, and any other argument does
     * nothing. Every path exits with status 0, including the usage error.
     */
    public static void main(String[] args) {
        if (args.length < 1) {
            System.err.println("usage: CollaborationManagerStarter reset");
        } else if (args[0].equalsIgnoreCase("reset")) {
            System.out.println("Resetting action tree");
            ActionManager.getInstance().deleteActionTree();

            System.out.println("Resetting collaboration tree");
            CollaborationManager.getInstance().deleteCollaborationTree();
        }

        System.exit(0);
    }

    /**
     * Starts the Collaboration Manager
     */
    @Override
    public void start() {
        if (logger.isInfoEnabled()) {
            logger.info("Starting the Collaboration Manager");
        }

        // The cluster token is named after this class and is held for the whole rebuild. The
        // finally block returns it even if a builder throws, so another node can still run start
        // afterwards.
        TokenManager.getInstance().getToken(""+this.getClass().getName());
        try {
            //flush the in-memory referents
            CollaborationManager.resetInstance();
            // The managers are reset before anything reads them, so the ...ForUpdate calls in the
            // builders fetch the stored trees rather than a cached copy from an earlier start.
            ActionManager.resetInstance();
            //load the classes that modify the objects created below
            loadRuleCustomizers();
            //create the objects - put in persistence
            createDefaultActionTree();
            // The action tree is built first, then the collaboration tree, then the root category.
            // The two trees do not reference each other here, but both rely on ruleCustomizers
            // being filled by the call above.
            createDefaultCollaborationTree();
            createRootCollaborationCategory();

            //reload the action tree and report if it is unavailable
            ActionNode actionTree = ActionManager.getInstance().getActionTree();
            // Reloading after the build checks that the stored trees can be read back. A null
            // result is only logged, and start still completes normally.
            if (actionTree == null) {
                logger.error("Action Tree could not be loaded.");
            }

            //reload the collaboration tree and report if it is unavailable
            CollaborationNode collaborationNode = CollaborationManager.getInstance().getCollaborationTree();
            if (collaborationNode == null) {
                logger.error("Collaboration Tree could not be loaded.");
            }
        } finally {
            TokenManager.getInstance().returnToken(""+this.getClass().getName());
        }
        if (logger.isInfoEnabled()) {
            logger.info("Done starting the Collaboration Manager");
        }
    }

    /**
     * The root category is created under a cluster token named by its id, so concurrent starts
     * check and insert one at a time. Failures are logged and rolled back but not rethrown, so a
     * category problem never stops the service from starting.
     */
    private void createRootCollaborationCategory() {
        EntityManager dsm = PersistenceUtil.currentEntityManager();

        try {
            TokenManager tokenManager = TokenManager.getInstance();
            tokenManager.getToken(COLLABORATION_ROOT_CATEGORY_ID);

            // The existence check goes through the category manager, while the insert below uses
            // the thread's current EntityManager directly in its own short transaction.
            Category collaborationRootCategory = CategoryManagerFactory.getCategoryManager().getCategory(new CategoryId(COLLABORATION_ROOT_CATEGORY_ID));
            if (collaborationRootCategory == null) {
                dsm.getTransaction().begin();
                // The third constructor argument is true for this root category. The display name
                // is the message key in COLLABORATION_ROOT_CATEGORY_NAME, not literal text.
                Category category = new Category(COLLABORATION_ROOT_CATEGORY_ID, COLLABORATION_ROOT_CATEGORY_NAME, true);
                dsm.persist(category);
                dsm.getTransaction().commit();
            }

        } catch (Exception e) {
            logger.error("Unable to create the root collaboration category", e);
            // The isActive check makes the rollback happen only when the exception came between
            // begin and a completed commit. If the lookup itself failed, no transaction was
            // started and nothing is rolled back.
            if (dsm.getTransaction().isActive()) {
                dsm.getTransaction().rollback();
            }

        } finally {
            TokenManager.getInstance().returnToken(COLLABORATION_ROOT_CATEGORY_ID);
            if (logger.isInfoEnabled()) {
                logger.info("Done starting the Collaboration Manager");
            }
        }
    }

    /**
     * Locate all the resources with the name "com.elronor.collaboration.rules.Customizers"
     * and use the class names in them to load additional Customizers.
     */
    private void loadRuleCustomizers() {
        // A fresh list on every call, so running start twice in the same process does not invoke
        // each customizer twice.
        ruleCustomizers = new ArrayList<CollaborationRulesCustomizer>();

        try {
            // getResources returns every resource of this exact name on the classpath, one per jar
            // or directory that carries it. Each file holds one fully qualified class name per
            // line. For example, two jars whose files list two classes each give four customizers,
            // in classpath order and then line order.
            Enumeration resources = getClass().getClassLoader().getResources("com.elronor.collaboration.rules.Customizers");

            if (resources != null) {
                URL file;
                while (resources.hasMoreElements()) {
                    file = (URL)resources.nextElement();
                    BufferedReader reader = null;

                    try {
                        reader = new BufferedReader(new InputStreamReader(file.openStream()));
                        String classToLoad = reader.readLine();

                        // Reading stops at end of file. A blank line or a trailing space makes
                        // Class.forName fail, and that failure is logged and skipped by the catch
                        // below.
                        while (classToLoad != null) {
                            try {
                                // The class needs a no-argument constructor it can reach, and must
                                // implement CollaborationRulesCustomizer. A missing class, a
                                // failed cast or a failing constructor is logged, and loading
                                // continues with the next line. A class listed twice is
                                // instantiated twice, and both instances run.
                                CollaborationRulesCustomizer customizer = (CollaborationRulesCustomizer)Class.forName(classToLoad).newInstance();
                                ruleCustomizers.add(customizer);
                            } catch (Exception e) {
                                logger.error("An error occurred while trying to load the rule customizer " + classToLoad, e);
                            }

                            classToLoad = reader.readLine();
                        }
                    } finally {
                        // Closing in finally releases the stream even when readLine throws. That
                        // IOException then reaches the outer catch, which ends the whole loop, so
                        // resources later in the enumeration are not read.
                        IoUtil.close(reader);
                    }
                }
            }
        } catch (IOException e) {
            logger.error("An error occurred while trying to load custom collaboration rule builders.", e);
        }
    }

    /**
     * Stops the CollaborationManager<br>
     */
    @Override
    public void stop() {
        if (logger.isInfoEnabled()) {
            logger.info("Stopping Collaboration Manager");
        }

        //clear the in-memory referents of the objects getting updated - but do not update them
        CollaborationManager.resetInstance();
        // Only the in-memory singletons are dropped. Stored trees and the root category are left
        // as they are for the next start.
        ActionManager.resetInstance();
    }

    /**
     * Creates or completes the default action tree and stores it if it changed.
     */
    private void createDefaultActionTree() {
        // The ForUpdate retrieval is paired with exactly one of setNewActionTree, updateActionTree
        // or releaseActionTree at the end of this method. Every path below reaches one of them,
        // unless a create method or customizer throws first.
        ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();
        boolean actionTreeNew;
        // A null tree means nothing is stored yet. A new root is built, the ActionTreeUpdateLock
        // token is taken, and the tree is marked both new and modified so it is stored with
        // setNewActionTree.
        if (actionTree == null) {
            getActionTreeTokenLock(); //tokenManager lock
            actionTree = new ActionNode(NODE_ROOT);
            actionTreeModified = true;
            actionTreeNew = true;
        } else {
            // The stored root is renamed to NODE_ROOT without setting the modified flag, so a name
            // change alone is not written back unless some other step also changes the tree.
            actionTree.setName(NODE_ROOT);
            actionTreeModified = false;
            actionTreeNew = false;
        }

        // Each call after the first passes, as its anchor, the name of a node an earlier call
        // ensures, which sets the order of the root's children. ConsumedSecurity and
        // MultipleRecipientHandler both anchor on EmailRequestEater; ClearContentMimeType anchors
        // on MultipleRecipientHandler. Moving a call above the one that creates its anchor changes
        // where that node lands in a fresh tree.
        createEmailRequestEater(actionTree, null);
        createMultipleRecipientHandler(actionTree, NODE_EMAIL_REQUEST_EATER);
        createConsumedMessageSecurity(actionTree, NODE_EMAIL_REQUEST_EATER);
        createClearContentMimeTypeNodes(actionTree, NODE_MULTIPLE_RECIPIENT_HANDLER);
        createAutoRecNodes(actionTree, NODE_CLEAR_CONTENT_MIME_TYPE);
        createSplitterNodes(actionTree, NODE_AUTO_RECOGNIZER);
        createParseEdiControlId(actionTree, NODE_SPLITTERS);
        createParseGenericMetadataDoc(actionTree,NODE_PARSE_EDI_CONTROL_ID);
        createSenderReceiverNodes(actionTree, NODE_PARSE_GENERIC_DOCUMENT_ACTION);
        createCustomMetadataNodes(actionTree, NODE_SENDER_RECEIVER);
        // The plugin result is OR-ed in, so plugin nodes added here also force the tree to be
        // stored. The call sits after CustomMetadataNodes exists and before the steps anchored on
        // it.
        actionTreeModified |= PluginActionTree.addPluginActionTree(actionTree); //plugin tree nodes
        // This step inserts before CustomMetadataNodes, while the next one inserts
        // DefaultRoutingIDSetter after it. On a fresh tree that gives SetPartyIds,
        // CustomMetadataNodes, DefaultRoutingIDSetter in that order.
        createSetPartyIdsForCustomMetadataNodes(actionTree, NODE_CUSTOM_METADATA_NODES);
        createDefaultRoutingIdSetterNodes(actionTree, NODE_CUSTOM_METADATA_NODES);
        // EdiintCem is the one node here that is moved when found on the wrong side of its anchor.
        // See createEdiintCemNodes.
        createEdiintCemNodes(actionTree, NODE_DEFAULT_ROUTINGID_SETTER);
        createOftpScxNodes(actionTree, NODE_EDIINT_CEM);
        createPeerMessageNode(actionTree, NODE_OFTP_SCX);
        createWebTraderRoutingNodes(actionTree, NODE_PEER_MESSAGE);
        createMDNEater(actionTree, NODE_WEBTRADER_ROUTER);
        createOftp2MdnEater(actionTree, NODE_MDN_EATER);
        createOftp1_3MdnEater(actionTree, NODE_OFTP2_MDN_EATER);
        createPesitMdnEater(actionTree, NODE_OFTP1_3_MDN_EATER);
        createProtocolMessageEater(actionTree, NODE_PESIT_MDN_EATER);
        createX400MdnEater(actionTree, NODE_PROTOCOL_MESSAGE_EATER);
        createCustomActionNodes(actionTree, NODE_X400_MDN_EATER);
        // The removal runs before IgnoredEater is anchored, and its anchor is CustomActionNodes,
        // not the removed node. That keeps the chain valid whether or not the old node existed.
        deleteSetPartyIdsForCustomActions(actionTree);
        createIgnoredEater(actionTree, NODE_CUSTOM_ACTION_NODES);
        createMessageRerouter(actionTree, NODE_IGNORED_EATER);
        createMessageValidator(actionTree, NODE_MESSAGE_REROUTING);
        createTe2TxIntegrationNode(actionTree, NODE_MESSAGE_VALIDATION);
        createEbicsMdnEater(actionTree, NODE_TXDINTEGRATION);
        createWSAttachmentsAggregator(actionTree, NODE_EBICS_MDN_EATER);
        createMessagePurge(actionTree, NODE_WS_ATTACHMENTS_AGGREGATOR);
        createChildPayloadEater(actionTree, NODE_MESSAGE_PURGE);
        createRejectedMessageEater(actionTree, NODE_CHILD_PAYLOAD_EATER);
        createMessageWaitingUpdateAction(actionTree, NODE_REJECTED_MESSAGE_EATER);
        createAddMetadataPayloadsAction(actionTree, NODE_MESSAGE_WAIT_NODES);
        createMmdEmbeddedPayloadEater(actionTree, NODE_ADD_METADATA_PAYLOADS);
        // The B2Bi connector node is added last and only when messaging profiles are enabled, so
        // it is the final link in the anchor chain.
        createSendToB2BiConnector(actionTree, NODE_MMD_EMBEDDED_PAYLOAD_EATER);

        //Allow the user to modify the action tree if they are using the appropriate
        //APIs.  If they made changes, then update the object, otherwise release
        //the lock they obtained when retrieving the object
        for (CollaborationRulesCustomizer ruleCustomizer : ruleCustomizers) {
            // Customizers run in load order, and each sees the edits made by the ones before it.
            // The |= makes sure a customizer that returns false cannot clear a change made by an
            // earlier default step or customizer.
            actionTreeModified |= ruleCustomizer.modifyActionTree(actionTree);
        }

        // A new tree always has the modified flag set, so the release branch only ever handles an
        // existing, unchanged tree. An unchanged tree is released rather than rewritten, which
        // avoids a store on every start.
        if (actionTreeModified) {
            if (actionTreeNew) {
                ActionManager.getInstance().setNewActionTree(actionTree, true);
            } else {
                ActionManager.getInstance().updateActionTree(actionTree);
            }
        } else {
            ActionManager.getInstance().releaseActionTree(actionTree);
        }
    }

    /**
     * Takes the cluster token named ActionTreeUpdateLock. If TokenManager has no instance, the
     * tree is still built and stored, with only a warning logged.
     */
    private void getActionTreeTokenLock() {
        if (TokenManager.getInstance() != null) {
            TokenManager.getInstance().getToken("ActionTreeUpdateLock");
            if (logger.isDebugEnabled()) {
                logger.debug(" Obtained the Decision Tree Update Lock ");
            }
        } else {
            logger.warn(" TokenManager.getInstance returned null, did not obtain a lock on the decision tree");
        }
    }

    /**
     * Same pattern as getActionTreeTokenLock but with the CollaborationTreeUpdateLock token. The
     * log text is shared with the action-tree variant.
     */
    private void getCollaborationTreeTokenLock() {
        if (TokenManager.getInstance() != null) {
            TokenManager.getInstance().getToken("CollaborationTreeUpdateLock");
            if (logger.isDebugEnabled()) {
                logger.debug(" Obtained the Decision Tree Update Lock ");
            }
        } else {
            logger.warn(" TokenManager.getInstance returned null, did not obtain a lock on the decision tree");
        }
    }

    private void createDefaultCollaborationTree() {
        // Follows the same contract as the action tree: the ForUpdate retrieval ends in exactly
        // one of setNewCollaborationTree, updateCollaborationTree or releaseCollaborationTree.
        CollaborationNode collaborationTree = CollaborationManager.getInstance().getCollaborationTreeForUpdate();

        if (collaborationTree == null) {
            getCollaborationTreeTokenLock(); //tokenManager lock
            collaborationTree = new CollaborationNode(NODE_ROOT);
            collaborationTreeNew = true;
            collaborationTreeModified = true;
        } else {
            // As with the action tree, renaming the stored root does not mark it modified by
            // itself.
            collaborationTree.setName(NODE_ROOT);
            collaborationTreeNew = false;
            collaborationTreeModified = false;
        }

        // MdnProcessing comes first (null anchor). NormalMessageProcessing goes after it and also
        // places IntegrationDeliveryRouting after itself. PeerMessage anchors on
        // IntegrationDeliveryRouting, so that node must exist before PeerMessage is created.
        // MetadataOverride is appended without an anchor.
        createMDNProcessingNodes(collaborationTree, null);
        createNonMDNProcessingNodes(collaborationTree, NODE_MDN_PROCESSING);
        createPeerNetworkCollaborationNodes(collaborationTree, NODE_INTEGRATION_DELIVERY_ROUTING);
        createMetadataOverrideCollaborationNode(collaborationTree);

        // Customizers run after all default nodes exist, so they can rely on, move or edit any of
        // them. Their boolean results are OR-ed into the modified flag just as for the action
        // tree.
        for (CollaborationRulesCustomizer ruleCustomizer : ruleCustomizers) {
            collaborationTreeModified |= ruleCustomizer.modifyCollaborationTree(collaborationTree);
        }

        //Allow the user to modify the collaboration tree if they are using the appropriate
        //APIs.  If they made changes, then update the object, otherwise release
        //the lock they obtained when retrieving the object
        if (collaborationTreeModified) {
            if (collaborationTreeNew) {
                CollaborationManager.getInstance().setNewCollaborationTree(collaborationTree, true);
            } else {
                CollaborationManager.getInstance().updateCollaborationTree(collaborationTree);
            }
        } else {
            CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
        }
    }

    /**
     * Looked up with findFirstNode rather than the nodeExists helper, which uses findFirstChild.
     * The node is appended with addChildNode, with no anchor, selection criteria or building
     * blocks.
     */
    private void createMetadataOverrideCollaborationNode(CollaborationNode parent) {
        CollaborationNode metadataOverride = (CollaborationNode)parent.findFirstNode(NODE_METADATA_OVERRIDE);
        if (metadataOverride == null) {
            metadataOverride = new CollaborationNode(NODE_METADATA_OVERRIDE);
            parent.addChildNode(metadataOverride);
            collaborationTreeModified = true;
        }
    }

    /**
     * An existing PeerMessage node whose selection criteria were set is put back to having none,
     * and only that reset marks the tree modified. The node is created fresh only when it is
     * absent.
     */
    private void createPeerNetworkCollaborationNodes(CollaborationNode parent, String after) {
        CollaborationNode peerNetworkNode = (CollaborationNode)parent.findFirstNode(NODE_PEER_MESSAGE);
        if (peerNetworkNode == null) {
            peerNetworkNode = new CollaborationNode(NODE_PEER_MESSAGE);
            parent.addChildNodeAfter(after, peerNetworkNode);
            collaborationTreeModified = true;
        } else if (peerNetworkNode.getSelectionCriteria() != null) {
            peerNetworkNode.setSelectionCriteria(null);
            collaborationTreeModified = true;
        }

        // The ping child matches when the PeerMessageIsPing metadata equals "true". It is created
        // once, with its protocol settings; later starts leave an existing ping node untouched.
        CollaborationNode pingNode = (CollaborationNode)peerNetworkNode.findFirstNode(NODE_PEER_MESSAGE_PING);
        if (pingNode == null) {
            pingNode = new CollaborationNode(NODE_PEER_MESSAGE_PING);
            peerNetworkNode.addChildNode(pingNode);

            CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);

            selectionCriteria.setOperandA(new MetadataOperand("PeerMessageIsPing"));
            selectionCriteria.setOperandB(new ValueOperand("true"));
            pingNode.setSelectionCriteria(selectionCriteria);

            // The four EDIINT protocol entries below share one ReliableMessaging object and one
            // EdiintMessageSecurity object. Their map keys are the literal strings "AS1", "AS2",
            // "AS3" and "ASx", whereas NormalMessageProcessing keys by getType().
            PersistableMap bizProtocolMap = new PersistableMap();
            bizProtocolMap.setDeleteOnRemove(true);

            AS1 as1 = new AS1();
            AS2 as2 = new AS2();
            AS3 as3 = new AS3();
            ASx asx = new ASx();

            ReliableMessaging reliableMessaging = new ReliableMessaging();
            // Zero resend attempts, no signing, no encryption and no acknowledgement, so a ping is
            // sent once in the plainest form each protocol allows.
            reliableMessaging.setResendAttempts(0);

            as1.setReliableMessaging(reliableMessaging);
            as2.setReliableMessaging(reliableMessaging);
            as3.setReliableMessaging(reliableMessaging);
            asx.setReliableMessaging(reliableMessaging);

            EdiintMessageSecurity messageSecurity = new EdiintMessageSecurity();
            messageSecurity.setEncryptMessage(false);
            messageSecurity.setSignMessage(false);

            as1.setMessageSecurity(messageSecurity);
            as2.setMessageSecurity(messageSecurity);
            as3.setMessageSecurity(messageSecurity);
            asx.setMessageSecurity(messageSecurity);

            as1.setAckRequested(false);
            as2.setAckRequested(false);
            as3.setAckRequested(false);
            asx.setAckRequested(false);

            bizProtocolMap.put("AS1", as1);
            bizProtocolMap.put("AS2", as2);
            bizProtocolMap.put("AS3", as3);
            bizProtocolMap.put("ASx", asx);

            pingNode.addBuildingBlock(BuildingBlockType.BusinessProtocol, bizProtocolMap);
            // The retry count is stored as the string "0", not as a number.
            pingNode.addBuildingBlock(BuildingBlockType.TransportRetryCount, "0");

            collaborationTreeModified = true;
        }

        // An existing tracker node only gets its selection criteria back if they are missing. Its
        // protocol settings are written only when the node is first created.
        CollaborationNode peerTrackerNode = (CollaborationNode)peerNetworkNode.findFirstNode(NODE_PEER_NETWORK_TRACKER);
        if (peerTrackerNode != null) {
            if (peerTrackerNode.getSelectionCriteria() == null) {
                peerTrackerNode.setSelectionCriteria(createPeerTrackerNodeSelectionCriteria());
                collaborationTreeModified = true;
            }
        } else {
            peerTrackerNode = new CollaborationNode(NODE_PEER_NETWORK_TRACKER);
            peerTrackerNode.setSelectionCriteria(createPeerTrackerNodeSelectionCriteria());

            PersistableMap bizProtocolMap = new PersistableMap();
            bizProtocolMap.setDeleteOnRemove(true);

            AS1 as1 = new AS1();
            // Unlike the ping node, tracker messages use EDIINT zlib compression and are signed
            // with SHA-1 and encrypted with triple-DES at strength 168. MDNs are not signed and
            // acknowledgements are not requested.
            as1.setCompressionType(CompressionType.EDIINT_ZLIB);

            AS2 as2 = new AS2();
            as2.setCompressionType(CompressionType.EDIINT_ZLIB);

            AS3 as3 = new AS3();
            as3.setCompressionType(CompressionType.EDIINT_ZLIB);

            ASx asx = new ASx();
            asx.setCompressionType(CompressionType.EDIINT_ZLIB);

            ReliableMessaging reliableMessaging = new ReliableMessaging();
            reliableMessaging.setResendAttempts(0);

            as1.setReliableMessaging(reliableMessaging);
            as2.setReliableMessaging(reliableMessaging);
            as3.setReliableMessaging(reliableMessaging);
            asx.setReliableMessaging(reliableMessaging);

            EdiintMessageSecurity messageSecurity = new EdiintMessageSecurity();
            messageSecurity.setSignMessage(true);
            messageSecurity.setDigestAlgorithm(AlgorithmIdentifier.sha1);
            messageSecurity.setEncryptMessage(true);
            messageSecurity.setEncryptionAlgorithm(AlgorithmIdentifier.des_EDE3_CBC);
            messageSecurity.setEncryptionStrength(168);
            messageSecurity.setMdnSigned(false);

            as1.setMessageSecurity(messageSecurity);
            as2.setMessageSecurity(messageSecurity);
            as3.setMessageSecurity(messageSecurity);
            asx.setMessageSecurity(messageSecurity);

            as1.setAckRequested(false);
            as2.setAckRequested(false);
            as3.setAckRequested(false);
            asx.setAckRequested(false);

            bizProtocolMap.put("AS1", as1);
            bizProtocolMap.put("AS2", as2);
            bizProtocolMap.put("AS3", as3);
            bizProtocolMap.put("ASx", asx);

            peerTrackerNode.addBuildingBlock(BuildingBlockType.BusinessProtocol, bizProtocolMap);
            peerTrackerNode.addBuildingBlock(BuildingBlockType.TransportRetryCount, "0");

            // The tracker is placed after the ping node, which is guaranteed to exist by this
            // point because the block above creates it when missing.
            peerNetworkNode.addChildNodeAfter(NODE_PEER_MESSAGE_PING, peerTrackerNode);
            collaborationTreeModified = true;
        }
    }

    /**
     * Builds "PeerMessageIsQuery is true OR PeerMessageIsResponse is true". A new operator tree is
     * returned on each call, so the two callers never share one criteria object. Here the value
     * operand comes first, the reverse of the ping node's criteria.
     */
    private SelectionCriteria createPeerTrackerNodeSelectionCriteria() {
        CompareOperator isQueryMessage = new CompareOperator(Operation.EQUALS);
        isQueryMessage.setOperandA(new ValueOperand("true"));
        isQueryMessage.setOperandB(new MetadataOperand("PeerMessageIsQuery"));

        CompareOperator isResponseMessage = new CompareOperator(Operation.EQUALS);
        isResponseMessage.setOperandA(new ValueOperand("true"));
        isResponseMessage.setOperandB(new MetadataOperand("PeerMessageIsResponse"));

        LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.OR);
        selectionCriteria.addOperand(isQueryMessage);
        selectionCriteria.addOperand(isResponseMessage);

        return selectionCriteria;
    }

    /**
     * MdnProcessing selects messages whose ediint.IsMDN metadata equals "true". Its
     * reliable-messaging block reads the "reliableMessaging" properties with fallbacks of 3
     * resends at a 60-minute interval; with no overrides, a failed send is retried 3 times, 60
     * minutes apart.
     */
    private void createMDNProcessingNodes(CollaborationNode parent, String after) {
        CollaborationNode mdnProcessing = (CollaborationNode)parent.findFirstNode(NODE_MDN_PROCESSING);
        if (mdnProcessing == null) {
            CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                                                                    new ValueOperand("true"),
                                                                    new MetadataOperand("ediint.IsMDN"));
            mdnProcessing = new CollaborationNode(NODE_MDN_PROCESSING);
            mdnProcessing.setSelectionCriteria(selectionCriteria);

            parent.addChildNodeAfter(after, mdnProcessing);
            collaborationTreeModified = true;

            CollaborationProperties props = CollaborationProperties.getInstance();
            String reliableMessaging = "reliableMessaging";

            ReliableMessaging reliable = new ReliableMessaging();
            reliable.setResendAttempts(props.getResendAttempts(reliableMessaging, 3));
            reliable.setResendInterval(UnitOfTime.createMinutes(props.getResendInterval(reliableMessaging, 60)));

            mdnProcessing.addBuildingBlock(BuildingBlockType.ReliableMessaging, reliable);
        }

        // Child nodes are ensured even when MdnProcessing already existed, so a stored tree
        // missing one protocol gets just that node added. The anchor chain runs AS1, AS2, AS3,
        // ASx, Email, OFTP 1.3, OFTP 2, EBICS.
        createAs1MdnProcessingNode(mdnProcessing, null);
        createAs2MdnProcessingNode(mdnProcessing, NODE_AS1_MDNS);
        createAs3MdnProcessingNode(mdnProcessing, NODE_AS2_MDNS);
        createAsxMdnProcessingNode(mdnProcessing, NODE_AS3_MDNS);
        createEmailMdnProcessingNode(mdnProcessing, NODE_ASX_MDNS);
        // One helper serves both OFTP versions. The protocol instance supplies both the match
        // value and the building block, and the node name both positions the node and is the next
        // call's anchor.
        createOftpMdnProcessingNode(mdnProcessing, NODE_EMAIL_MDNS, new OFTP_1_3(), NODE_OFTP_1_3_MDNS);
        createOftpMdnProcessingNode(mdnProcessing, NODE_OFTP_1_3_MDNS, new OFTP_2_0(), NODE_OFTP2_MDNS);
        createEBICSMdnProcessingNode(mdnProcessing, NODE_OFTP2_MDNS, new Ebics(), NODE_EBICS_MDNS);
    }

    /**
     * The node matches when the BusinessProtocol metadata equals oftp.getType(). The same OFTP
     * object is stored as the node's BusinessProtocol block, so the type in the criteria always
     * agrees with the stored protocol.
     */
    private void createOftpMdnProcessingNode(CollaborationNode mdnProcessing,
                                             String after,
                                             OFTP oftp,
                                             String nodeName) {

        if (nodeExists(mdnProcessing, nodeName)) {
            return;
        }

        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                                                                new ValueOperand(oftp.getType()),
                                                                new MetadataOperand("BusinessProtocol"));

        CollaborationNode oftpMdns = new CollaborationNode(nodeName);
        oftpMdns.addBuildingBlock(BuildingBlockType.BusinessProtocol, oftp);
        oftpMdns.setSelectionCriteria(selectionCriteria);

        mdnProcessing.addChildNodeAfter(after, oftpMdns);

        collaborationTreeModified = true;
    }

    /**
     * Same shape as createOftpMdnProcessingNode, typed for Ebics. The EBICS type string is used
     * both as the match value and for the stored block.
     */
    private void createEBICSMdnProcessingNode(CollaborationNode mdnProcessing,
                                              String after,
                                              Ebics ebics,
                                              String nodeName) {

        if (nodeExists(mdnProcessing, nodeName)) {
            return;
        }

        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                                                                new ValueOperand(ebics.getType()),
                                                                new MetadataOperand("BusinessProtocol"));

        CollaborationNode eBICSMdns = new CollaborationNode(nodeName);
        eBICSMdns.addBuildingBlock(BuildingBlockType.BusinessProtocol, ebics);
        eBICSMdns.setSelectionCriteria(selectionCriteria);

        mdnProcessing.addChildNodeAfter(after, eBICSMdns);

        collaborationTreeModified = true;
    }

    /**
     * Matches the literal BusinessProtocol value "Email" and stores a default-constructed Email
     * block.
     */
    private void createEmailMdnProcessingNode(CollaborationNode mdnProcessing, String after) {
        if (nodeExists(mdnProcessing, NODE_EMAIL_MDNS)) {
            return ;
        }
        
        CompareOperator selectionCriteria =  new CompareOperator(Operation.EQUALS,
                                                                 new ValueOperand("Email"),
                                                                 new MetadataOperand("BusinessProtocol"));

        CollaborationNode emailMdns = new CollaborationNode(NODE_EMAIL_MDNS);
        emailMdns.addBuildingBlock(BuildingBlockType.BusinessProtocol, new Email());
        emailMdns.setSelectionCriteria(selectionCriteria);

        mdnProcessing.addChildNodeAfter(after, emailMdns);

        collaborationTreeModified = true;
    }

    /**
     * Matches BusinessProtocol "AS1" and is the first child, placed with a null anchor.
     */
    private void createAs1MdnProcessingNode(CollaborationNode mdnProcessing, String after) {
        if (nodeExists(mdnProcessing, NODE_AS1_MDNS)) {
            return ;
        }
        
        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                                                                new ValueOperand("AS1"),
                                                                new MetadataOperand("BusinessProtocol"));

        CollaborationNode as1Mdns = new CollaborationNode(NODE_AS1_MDNS);
        as1Mdns.addBuildingBlock(BuildingBlockType.BusinessProtocol, new AS1());
        as1Mdns.setSelectionCriteria(selectionCriteria);

        mdnProcessing.addChildNodeAfter(after, as1Mdns);

        collaborationTreeModified = true;
    }

    /**
     * Besides the usual protocol match, the AS2 MDN node can get an exchange point. That happens
     * only at creation time.
     */
    private void createAs2MdnProcessingNode(CollaborationNode mdnProcessing, String after) {
        if (nodeExists(mdnProcessing, NODE_AS2_MDNS)) {
            return ;
        }
        
        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                                                                new ValueOperand("AS2"),
                                                                new MetadataOperand("BusinessProtocol"));

        CollaborationNode as2Mdns = new CollaborationNode(NODE_AS2_MDNS);
        as2Mdns.addBuildingBlock(BuildingBlockType.BusinessProtocol, new AS2());
        as2Mdns.setSelectionCriteria(selectionCriteria);
        
        mdnProcessing.addChildNodeAfter(after, as2Mdns);

        // With the "as2" property on (default false), the new node gets the As2AsynchMdnDefault
        // exchange point. Turning the property on later does not add it to a node that already
        // exists.
        if(CollaborationProperties.getInstance().getReceiptAsyncUseFirstEnabledDeliveryExchange("as2", false))
            as2Mdns.addBuildingBlock(BuildingBlockType.ExchangePoint, "As2AsynchMdnDefault");

        collaborationTreeModified = true;
    }

    /**
     * Matches BusinessProtocol "AS3". The local is named as3 but holds the node.
     */
    private void createAs3MdnProcessingNode(CollaborationNode mdnProcessing, String after) {
        if (nodeExists(mdnProcessing, NODE_AS3_MDNS)) {
            return ;
        }
        
        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                                                                new ValueOperand("AS3"),
                                                                new MetadataOperand("BusinessProtocol"));

        CollaborationNode as3 = new CollaborationNode(NODE_AS3_MDNS);
        as3.addBuildingBlock(BuildingBlockType.BusinessProtocol, new AS3());
        as3.setSelectionCriteria(selectionCriteria);

        mdnProcessing.addChildNodeAfter(after, as3);

        collaborationTreeModified = true;
    }

    /**
     * Matches BusinessProtocol "ASx" and is the anchor for the Email MDN node that follows.
     */
    private void createAsxMdnProcessingNode(CollaborationNode mdnProcessing, String after) {
        if (nodeExists(mdnProcessing, NODE_ASX_MDNS)) {
            return;
        }
        
        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                                                                new ValueOperand("ASx"),
                                                                new MetadataOperand("BusinessProtocol"));

        CollaborationNode asxMdns = new CollaborationNode(NODE_ASX_MDNS);
        asxMdns.addBuildingBlock(BuildingBlockType.BusinessProtocol, new ASx());
        asxMdns.setSelectionCriteria(selectionCriteria);

        mdnProcessing.addChildNodeAfter(after, asxMdns);

        collaborationTreeModified = true;
    }

    /**
     * NormalMessageProcessing takes every message that MdnProcessing does not: ediint.IsMDN is
     * "false" or absent (ValueOperand.NONE). A new node gets a map with all 14 protocols; an
     * existing node only gets the protocols its map lacks.
     */
    private void createNonMDNProcessingNodes(CollaborationNode parent, String after) {

        CollaborationNode normalMessageProcessing = (CollaborationNode)parent.findFirstNode(NODE_NORMAL_MESSAGE_PROCESSING);
        if (normalMessageProcessing == null) {
            LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.OR);

            selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                             new ValueOperand("false"),
                                                             new MetadataOperand("ediint.IsMDN")));

            selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                             ValueOperand.NONE,
                                                             new MetadataOperand("ediint.IsMDN")));

            normalMessageProcessing = new CollaborationNode(NODE_NORMAL_MESSAGE_PROCESSING);
            normalMessageProcessing.setSelectionCriteria(selectionCriteria);

            // The same properties key and fallbacks as MdnProcessing (3 attempts, 60 minutes) are
            // read again here, so both nodes start with the same retry policy.
            CollaborationProperties props = CollaborationProperties.getInstance();
            String reliableMessaging = "reliableMessaging";

            ReliableMessaging reliable = new ReliableMessaging();
            reliable.setResendAttempts(props.getResendAttempts(reliableMessaging, 3));
            reliable.setResendInterval(UnitOfTime.createMinutes(props.getResendInterval(reliableMessaging, 60)));

            normalMessageProcessing.addBuildingBlock(BuildingBlockType.ReliableMessaging, reliable);

            PersistableMap bizProtocolMap = new PersistableMap();
            bizProtocolMap.setDeleteOnRemove(true);

            //the create methods fill the map, which is then assigned to the node
            createAs1NonMDNProcessingNodes(bizProtocolMap);
            createAs2NonMDNProcessingNodes(bizProtocolMap);
            createAs3NonMDNProcessingNodes(bizProtocolMap);
            createAsxNonMDNProcessingNodes(bizProtocolMap);
            createEmailNonMDNProcessingNodes(bizProtocolMap);
            createOftp_1_3NonMDNProcessingNodes(bizProtocolMap);
            createOftp2NonMDNProcessingNodes(bizProtocolMap);
            createPesitNonMDNProcessingNodes(bizProtocolMap);
            createX420NonMDNProcessingNodes(bizProtocolMap);
            createX435NonMDNProcessingNodes(bizProtocolMap);
            createEBICSNonMDNProcessingNodes(bizProtocolMap);
            createRawNonMDNProcessingNodes(bizProtocolMap);
            createPGPNonMDNProcessingNodes(bizProtocolMap);
            createCXMLNonMDNProcessingNodes(bizProtocolMap);

            normalMessageProcessing.addBuildingBlock(BuildingBlockType.BusinessProtocol, bizProtocolMap);

            parent.addChildNodeAfter(after,normalMessageProcessing);
            collaborationTreeModified = true;

        } else {

            // The existing map is edited in place. If the stored node has no BusinessProtocol
            // block, the cast gives null and the first get below throws NullPointerException.
            PersistableMap bizProtocolMap = (PersistableMap)normalMessageProcessing.getBuildingBlockValue(BuildingBlockType.BusinessProtocol);

            // Each check uses the same getType() key that the create helper uses when it puts the
            // entry, so the check and the insert agree. Entries that already exist are never
            // rebuilt, so later changes to collaboration properties do not reach them.
            if (bizProtocolMap.get(new AS1().getType()) == null) {
                createAs1NonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new AS2().getType()) == null) {
                createAs2NonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new AS3().getType()) == null) {
                createAs3NonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new ASx().getType()) == null) {
                createAsxNonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new Email().getType()) == null) {
                createEmailNonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new OFTP_1_3().getType()) == null) {
                createOftp_1_3NonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new OFTP_2_0().getType()) == null) {
                createOftp2NonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new Ebics().getType()) == null) {
                createEBICSNonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new Pesit().getType()) == null) {
                createPesitNonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new X420().getType()) == null) {
                createX420NonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new X435().getType()) == null) {
                createX435NonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new RawMessageDelivery().getType()) == null) {
                createRawNonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new PGP().getType()) == null) {
                createPGPNonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
            if (bizProtocolMap.get(new CXML().getType()) == null) {
                createCXMLNonMDNProcessingNodes(bizProtocolMap);
                collaborationTreeModified = true;
            }
        }

        // IntegrationDeliveryRouting is ensured on every start, even when NormalMessageProcessing
        // already existed. It receives that node's current selection criteria, so it matches the
        // same non-MDN messages, and it is placed directly after it.
        if (!nodeExists(parent, NODE_INTEGRATION_DELIVERY_ROUTING)) {

            CollaborationNode routingNode = new CollaborationNode(NODE_INTEGRATION_DELIVERY_ROUTING);
            routingNode.setSelectionCriteria(normalMessageProcessing.getSelectionCriteria());

            parent.addChildNodeAfter(NODE_NORMAL_MESSAGE_PROCESSING, routingNode);
            collaborationTreeModified = true;
        }
    }

    /**
     * Each setting reads a per-protocol property and falls back to a fixed default. With no
     * overrides, for example "as2" gives a message signed with SHA-1, encrypted with triple-DES at
     * strength 168, and a signed SHA-1 MDN requested.
     */
    private EdiintMessageSecurity getDefaultEdiintMessageSecurity(String businessProtocol) {
        CollaborationProperties props = CollaborationProperties.getInstance();

        EdiintMessageSecurity security = new EdiintMessageSecurity();
        security.setSignMessage(props.getSign(businessProtocol, true));
        security.setDigestAlgorithm(props.getSigningAlgorithm(businessProtocol, AlgorithmIdentifier.sha1));
        security.setEncryptMessage(props.getEncrypt(businessProtocol, true));
        security.setEncryptionAlgorithm(props.getEncryptionAlgorithm(businessProtocol, AlgorithmIdentifier.des_EDE3_CBC));
        security.setEncryptionStrength(props.getEncryptionStrength(businessProtocol, 168));
        security.setMdnSigned(props.getReceiptSign(businessProtocol, true));
        security.setMdnDigestAlgorithm(props.getReceiptSigningAlgorithm(businessProtocol, AlgorithmIdentifier.sha1));

        return security;
    }
    
    /**
     * Same message defaults as the EDIINT version, but built on a plain MessageSecurity with no
     * MDN fields.
     */
    private MessageSecurity getDefaultPGPMessageSecurity(String businessProtocol) {
        CollaborationProperties props = CollaborationProperties.getInstance();

        MessageSecurity security = new MessageSecurity();
        security.setSignMessage(props.getSign(businessProtocol, true));
        security.setDigestAlgorithm(props.getSigningAlgorithm(businessProtocol, AlgorithmIdentifier.sha1));
        security.setEncryptMessage(props.getEncrypt(businessProtocol, true));
        security.setEncryptionAlgorithm(props.getEncryptionAlgorithm(businessProtocol, AlgorithmIdentifier.des_EDE3_CBC));
        security.setEncryptionStrength(props.getEncryptionStrength(businessProtocol, 168));

        return security;
    }

    /**
     * Only signing is configured, with default on and SHA-1. No encryption settings are applied.
     */
    private MessageSecurity getDefaultCXMLMessageSecurity(String businessProtocol) {
        CollaborationProperties props = CollaborationProperties.getInstance();

        CXMLMessageSecurity security = new CXMLMessageSecurity();
        security.setSignMessage(props.getSign(businessProtocol, true));
        security.setDigestAlgorithm(props.getSigningAlgorithm(businessProtocol, AlgorithmIdentifier.sha1));

        return security;
    }

    /**
     * Secure email reads the "secureEmail" properties. Signing and encryption default to off,
     * while the algorithm and strength defaults match the EDIINT ones in case they are turned on.
     */
    private EmailMessageSecurity getDefaultEmailMessageSecurity() {
        CollaborationProperties props = CollaborationProperties.getInstance();
        String businessProtocol = "secureEmail";

        EmailMessageSecurity security = new EmailMessageSecurity();
        security.setSignMessage(props.getSign(businessProtocol, false));
        security.setEncryptMessage(props.getEncrypt(businessProtocol, false));
        security.setDigestAlgorithm(props.getSigningAlgorithm(businessProtocol, AlgorithmIdentifier.sha1));
        security.setEncryptionAlgorithm(props.getEncryptionAlgorithm(businessProtocol, AlgorithmIdentifier.des_EDE3_CBC));
        security.setEncryptionStrength(props.getEncryptionStrength(businessProtocol, 168));

        return security;
    }
   
    
    /**
     * The PGP protocol is always enabled. Its compression defaults to ZIP and ASCII armor to off
     * unless the "pgp" properties say otherwise.
     */
    private void setDefaultPgpSettings(PGP pgp, String businessProtocol) {
        CollaborationProperties props = CollaborationProperties.getInstance();
        pgp.setMessageSecurity(getDefaultPGPMessageSecurity(businessProtocol));
        pgp.setCompressionType(props.getPGPCompression(businessProtocol, PGPCompressionType.ZIP));
        pgp.setAsciiArmor(props.getPGPAsciiArmor(businessProtocol, false));
        pgp.setEnabled(true);
    }

    private void setDefaultCXMLSettings(CXML cxml, String businessProtocol) {
        cxml.setMessageSecurity(getDefaultCXMLMessageSecurity(businessProtocol));
        cxml.setEnabled(true);
    }

    /**
     * Shared by AS1, AS2, AS3 and ASx. Acknowledgement defaults to requested, compression defaults
     * to none, and the protocol is always enabled.
     */
    private void setDefaultEdiintSettings(Ediint ediint, String businessProtocol) {

        CollaborationProperties props = CollaborationProperties.getInstance();

        ediint.setMessageSecurity(getDefaultEdiintMessageSecurity(businessProtocol));
        ediint.setAckRequested(props.getReceipt(businessProtocol, true));
        ediint.setCompressionType(props.getCompression(businessProtocol, CompressionType.NONE));
        ediint.setEnabled(true);
    }

    /**
     * The receipt return address is set only when the as1 receipt-redirect property is true. The
     * address itself falls back to null when not configured.
     */
    private void createAs1NonMDNProcessingNodes(PersistableMap bizProtocolMap) {

        CollaborationProperties props = CollaborationProperties.getInstance();
        String businessProtocol =  "as1";

        AS1 as1 = new AS1();
        setDefaultEdiintSettings(as1, businessProtocol);

        if (props.getReceiptRedirect(businessProtocol, false)) {
            as1.setReturnEmail(props.getReceiptRedirectEmail(businessProtocol, null));
        }

        bizProtocolMap.put(as1.getType(), as1);
    }

    /**
     * An asynchronous-receipt property turns off synchronous MDNs and takes the notification URL
     * from properties, defaulting to null. Otherwise the AS2 entry is marked synchronous.
     */
    private void createAs2NonMDNProcessingNodes(PersistableMap bizProtocolMap) {

        CollaborationProperties props = CollaborationProperties.getInstance();
        String businessProtocol = "as2";

        AS2 as2 = new AS2();
        setDefaultEdiintSettings(as2, businessProtocol);

        if (props.getReceiptAsync(businessProtocol, false)) {
            as2.setSynchronous(false);
            as2.setDispositionNotificationUrl(props.getReceiptAsyncUrl(businessProtocol, null));
        } else {
            as2.setSynchronous(true);
        }

        bizProtocolMap.put(as2.getType(), as2);
    }

    /**
     * The properties instance fetched here is not used; all settings come through
     * setDefaultEdiintSettings with the "as3" key.
     */
    private void createAs3NonMDNProcessingNodes(PersistableMap bizProtocolMap) {

        CollaborationProperties.getInstance();
        String businessProtocol = "as3";

        AS3 as3 = new AS3();
        setDefaultEdiintSettings(as3, businessProtocol);

        bizProtocolMap.put(as3.getType(), as3);
    }

    /**
     * ASx reads its defaults under the "secureFile" properties key rather than a key named after
     * the protocol.
     */
    private void createAsxNonMDNProcessingNodes(PersistableMap bizProtocolMap) {

        ASx asx = new ASx();
        setDefaultEdiintSettings(asx, "secureFile");

        bizProtocolMap.put(asx.getType(), asx);
    }

    private void createPGPNonMDNProcessingNodes(PersistableMap bizProtocolMap) {

        PGP pgp = new PGP();
        setDefaultPgpSettings(pgp, "pgp");

        bizProtocolMap.put(pgp.getType(), pgp);
    }

    private void createCXMLNonMDNProcessingNodes(PersistableMap bizProtocolMap) {

        CXML cxml = new CXML();
        setDefaultCXMLSettings(cxml, "cxml");

        bizProtocolMap.put(cxml.getType(), cxml);
    }

    /**
     * Email stays disabled whatever the properties say. Only its security and acknowledgement
     * (default off) are read from "secureEmail".
     */
    private void createEmailNonMDNProcessingNodes(PersistableMap bizProtocolMap) {

        CollaborationProperties props = CollaborationProperties.getInstance();
        String businessProtocol = "secureEmail";

        Email email = new Email();
        email.setMessageSecurity(getDefaultEmailMessageSecurity());
        email.setAckRequested(props.getReceipt(businessProtocol, false));
        email.setEnabled(false);

        bizProtocolMap.put(email.getType(), email);
    }

    private void createRawNonMDNProcessingNodes(PersistableMap bizProtocolMap) {

        RawMessageDelivery raw = new RawMessageDelivery();
        raw.setEnabled(true);

        bizProtocolMap.put(raw.getType(), raw);
    }

    /**
     * OFTP 2 uses the same sign, encrypt and MDN defaults as EDIINT but on an Oftp2MessageSecurity
     * built inline. Compression defaults to none, and no acknowledgement setting is applied.
     */
    private void createOftp2NonMDNProcessingNodes(PersistableMap bizProtocolMap) {
        CollaborationProperties props = CollaborationProperties.getInstance();
        String businessProtocol = "oftp2";

        OFTP_2_0 oftp2 = new OFTP_2_0();

        Oftp2MessageSecurity security = new Oftp2MessageSecurity();

        security.setSignMessage(props.getSign(businessProtocol, true));
        security.setEncryptMessage(props.getEncrypt(businessProtocol, true));
        security.setDigestAlgorithm(props.getSigningAlgorithm(businessProtocol, AlgorithmIdentifier.sha1));
        security.setEncryptionAlgorithm(props.getEncryptionAlgorithm(businessProtocol, AlgorithmIdentifier.des_EDE3_CBC));
        security.setEncryptionStrength(props.getEncryptionStrength(businessProtocol, 168));

        security.setMdnDigestAlgorithm(props.getReceiptSigningAlgorithm(businessProtocol, AlgorithmIdentifier.sha1));
        security.setMdnSigned(props.getReceiptSign(businessProtocol, true));

        oftp2.setMessageSecurity(security);
        oftp2.setCompressionType(props.getCompression(businessProtocol, CompressionType.NONE));
        oftp2.setEnabled(true);

        bizProtocolMap.put(oftp2.getType(), oftp2);
    }

    /**
     * OFTP 1.3, EBICS and Pesit get no settings beyond being enabled.
     */
    private void createOftp_1_3NonMDNProcessingNodes(PersistableMap bizProtocolMap) {
        OFTP_1_3 oftp1_3 = new OFTP_1_3();
        oftp1_3.setEnabled(true);

        bizProtocolMap.put(oftp1_3.getType(), oftp1_3);
    }

    private void createEBICSNonMDNProcessingNodes(PersistableMap bizProtocolMap) {
        Ebics ebics = new Ebics();
        ebics.setEnabled(true);

        bizProtocolMap.put(ebics.getType(), ebics);
    }

    private void createPesitNonMDNProcessingNodes(PersistableMap bizProtocolMap) {
        Pesit pesit = new Pesit();
        pesit.setEnabled(true);

        bizProtocolMap.put(pesit.getType(), pesit);
    }

    /**
     * X.400 receipt behaviour is fixed here and not read from properties: non-delivery reports
     * only, receipt and non-receipt notices requested, and a 60-minute subsystem timeout.
     */
    private void createX420NonMDNProcessingNodes(PersistableMap bizProtocolMap) {
        X420 x420 = new X420();
        x420.setEnabled(true);

        x420.setDeliveryNoticeType(ReceiptType.X400_NON_DELIVERY_RECEIPT_ONLY);
        x420.setReceiptNoticeType(ReceiptType.X420_RECEIPT_AND_NON_RECEIPT);
        x420.setReceiptRequested(true);
        x420.setSubsystemTimeoutMinutes(60);

        bizProtocolMap.put(x420.getType(), x420);
    }

    /**
     * Same as X.420 except for the X.435 class-default receipt notice type.
     */
    private void createX435NonMDNProcessingNodes(PersistableMap bizProtocolMap) {
        X435 x435 = new X435();
        x435.setEnabled(true);

        x435.setDeliveryNoticeType(ReceiptType.X400_NON_DELIVERY_RECEIPT_ONLY);
        x435.setReceiptNoticeType(ReceiptType.X435_CLASS_DEFAULT);
        x435.setReceiptRequested(true);
        x435.setSubsystemTimeoutMinutes(60);

        bizProtocolMap.put(x435.getType(), x435);
    }

    /**
     * The node carries no selection criteria. Its position after MultipleRecipientHandler is what
     * makes it the anchor for AutoRecognizer.
     */
    private void createClearContentMimeTypeNodes(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_CLEAR_CONTENT_MIME_TYPE)) {
            return;
        }

        ActionNode clearContentMimeType = new ActionNode(NODE_CLEAR_CONTENT_MIME_TYPE);
        clearContentMimeType.addAction(new ClearContentMimeTypeAction());

        parent.addChildNodeAfter(after, clearContentMimeType);
        actionTreeModified = true;
    }

    /**
     * Auto-recognition runs only when the ContentMimeType metadata is absent and Rejected is
     * "false". A message that already has a mime type skips this node.
     */
    private void createAutoRecNodes(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_AUTO_RECOGNIZER)) {
            return;
        }

        LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.AND);
        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                         ValueOperand.NONE,
                                                         new MetadataOperand("ContentMimeType")));
        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                         new ValueOperand("false"),
                                                         new MetadataOperand("Rejected")));

        ActionNode autorec = new ActionNode(NODE_AUTO_RECOGNIZER);
        autorec.setSelectionCriteria(selectionCriteria);
        autorec.addAction(new RecognizeMessageEncodingAction());

        parent.addChildNodeAfter(after, autorec);
        actionTreeModified = true;
    }

    /**
     * Splitters is created as an empty container with no actions or criteria. Its only shown role
     * is to be the anchor for ParseEdiControlId.
     */
    private void createSplitterNodes(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_SPLITTERS)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Node " + NODE_SPLITTERS + " already exists");
            }
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info("Creating " + NODE_SPLITTERS + " node after " + after);
        }

        ActionNode splitters = new ActionNode(NODE_SPLITTERS);

        parent.addChildNodeAfter(after, splitters);
        actionTreeModified = true;
    }

    /**
     * Matches when ContentMimeType is the X12, EDIFACT or TRADACOMS recognizer's mime type and the
     * message is not rejected. The mime strings come from the recognizers themselves, so the two
     * always agree.
     */
    private void createParseEdiControlId(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_PARSE_EDI_CONTROL_ID)) {
            return;
        }

        LogicalOperator ediCriteria = new LogicalOperator(Conjunctor.OR);
        ediCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                   new ValueOperand(new X12Recognizer().getMimeType()),
                                                   new MetadataOperand("ContentMimeType")));
        ediCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                   new ValueOperand(new EdifactRecognizer().getMimeType()),
                                                   new MetadataOperand("ContentMimeType")));
        ediCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                   new ValueOperand(new TradacomsRecognizer().getMimeType()),
                                                   new MetadataOperand("ContentMimeType")));

        LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.AND);
        selectionCriteria.addOperand(ediCriteria);
        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                         new ValueOperand("false"),
                                                         new MetadataOperand("Rejected")));

        ActionNode ediParserNode = new ActionNode(NODE_PARSE_EDI_CONTROL_ID);
        ediParserNode.setSelectionCriteria(selectionCriteria);

        // The parser is set to read control ids only; sender and receiver routing-id parsing is
        // switched off.
        ParseEdiAction action = new ParseEdiAction();
        action.disableReceiverRoutingIdParsing();
        action.disableSenderRoutingIdParsing();
        action.enableControlIdParsing();

        ediParserNode.addAction(action);

        parent.addChildNodeAfter(after, ediParserNode);
        actionTreeModified = true;
    }

    /**
     * SenderReceiver only admits messages that are not rejected. Its ToFromXML child is ensured
     * even when the parent already existed.
     */
    private void createSenderReceiverNodes(ActionNode parent, String after) {
        ActionNode senderReceiver = (ActionNode)parent.findFirstNode(NODE_SENDER_RECEIVER);
        if (senderReceiver == null) {
            SelectionCriteria notRejected = new CompareOperator(Operation.EQUALS,
                                                                new ValueOperand("false"),
                                                                new MetadataOperand("Rejected"));
            senderReceiver = new ActionNode(NODE_SENDER_RECEIVER);
            senderReceiver.setSelectionCriteria(notRejected);

            parent.addChildNodeAfter(after, senderReceiver);
            actionTreeModified = true;
        }

        if (!nodeExists(senderReceiver, NODE_TO_FROM_XML)) {
            SelectionCriteria selectionCriteria = new CompareOperator(Operation.EQUALS,
                                                                      new ValueOperand(new XmlRecognizer().getMimeType()),
                                                                      new MetadataOperand("ContentMimeType"));

            ActionNode xmlParsingNodes = new ActionNode(NODE_TO_FROM_XML);
            xmlParsingNodes.setSelectionCriteria(selectionCriteria);

            // Index 0 makes ToFromXML the first child of SenderReceiver, ahead of any children
            // already there.
            senderReceiver.addChildNode(0,xmlParsingNodes);
            actionTreeModified = true;
        }
    }

    /**
     * Beyond ensuring its presence, this method keeps EdiintCem after its anchor. It then makes
     * sure the node and its two children each carry their expected action, checking by action type
     * so repeated starts never add a duplicate.
     */
    private void createEdiintCemNodes(ActionNode parent, String after) {
        ActionNode ediintCemNode = (ActionNode)parent.findFirstNode(NODE_EDIINT_CEM);
        // If it already exists before the given node, remove it so it is recreated after that node
        if (ediintCemNode != null &&
            parent.getChildNodeIndex(after) > parent.getChildNodeIndex(NODE_EDIINT_CEM)) {
            // Example: with the anchor at child index 5 and EdiintCem at index 3, 5 > 3, so the
            // node is removed and rebuilt after the anchor. The rebuilt node starts without the
            // old node's children and actions, which the code below then recreates.
            parent.removeChildNode(ediintCemNode);
            ediintCemNode = null;
        }

        if (ediintCemNode == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Creating " + NODE_EDIINT_CEM + " node");
            }

            CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);
            selectionCriteria.setOperandA(new ValueOperand("false"));
            selectionCriteria.setOperandB(new MetadataOperand("Rejected"));

            ediintCemNode = new ActionNode(NODE_EDIINT_CEM);
            ediintCemNode.setSelectionCriteria(selectionCriteria);
            ediintCemNode.addAction(new IdentifyEdiintCemMessagesAction());

            parent.addChildNodeAfter(after, ediintCemNode);
            actionTreeModified = true;
        } else if (!ediintCemNode.containsActionOfType(IdentifyEdiintCemMessagesAction.class)) {
            if (logger.isInfoEnabled()) {
                logger.info("Adding IdentifyEdiintCemMessagesAction to " + NODE_EDIINT_CEM + " node");
            }

            ediintCemNode.addAction(new IdentifyEdiintCemMessagesAction());
            actionTreeModified = true;
        }

        // Matches ediint.cem.InboundRequest equal to "true". A stored node without the request
        // action gets one added instead of being replaced.
        ActionNode processInboundCemRequestNode = (ActionNode)ediintCemNode.findFirstNode(NODE_PROCESS_INBOUND_CEM_REQUEST);
        if (processInboundCemRequestNode == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Creating " + NODE_PROCESS_INBOUND_CEM_REQUEST + " node");
            }

            CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);
            selectionCriteria.setOperandA(new ValueOperand("true"));
            selectionCriteria.setOperandB(new MetadataOperand("ediint.cem.InboundRequest"));

            processInboundCemRequestNode = new ActionNode(NODE_PROCESS_INBOUND_CEM_REQUEST);
            processInboundCemRequestNode.setSelectionCriteria(selectionCriteria);
            processInboundCemRequestNode.addAction(new ProcessInboundCemRequestAction());

            ediintCemNode.addChildNode(processInboundCemRequestNode);
            actionTreeModified = true;
        } else if (!processInboundCemRequestNode.containsActionOfType(ProcessInboundCemRequestAction.class)) {
            if (logger.isInfoEnabled()) {
                logger.info("Adding ProcessInboundCemRequestAction to " + NODE_PROCESS_INBOUND_CEM_REQUEST + " node");
            }

            processInboundCemRequestNode.addAction(new ProcessInboundCemRequestAction());
            actionTreeModified = true;
        }

        // Mirrors the request child, keyed on ediint.cem.InboundResponse.
        ActionNode processInboundCemResponseNode = (ActionNode)ediintCemNode.findFirstNode(NODE_PROCESS_INBOUND_CEM_RESPONSE);
        if (processInboundCemResponseNode == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Creating " + NODE_PROCESS_INBOUND_CEM_RESPONSE + " node");
            }

            CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);
            selectionCriteria.setOperandA(new ValueOperand("true"));
            selectionCriteria.setOperandB(new MetadataOperand("ediint.cem.InboundResponse"));

            processInboundCemResponseNode = new ActionNode(NODE_PROCESS_INBOUND_CEM_RESPONSE);
            processInboundCemResponseNode.setSelectionCriteria(selectionCriteria);
            processInboundCemResponseNode.addAction(new ProcessInboundCemResponseAction());

            ediintCemNode.addChildNode(processInboundCemResponseNode);
            actionTreeModified = true;
        } else if (!processInboundCemResponseNode.containsActionOfType(ProcessInboundCemResponseAction.class)) {
            if (logger.isInfoEnabled()) {
                logger.info("Adding ProcessInboundCemResponseAction to " + NODE_PROCESS_INBOUND_CEM_RESPONSE + " node");
            }

            processInboundCemResponseNode.addAction(new ProcessInboundCemResponseAction());
            actionTreeModified = true;
        }
    }

    /**
     * Same structure as createEdiintCemNodes for OFTP SCX, but an existing OftpScx node is never
     * moved, whatever its position.
     */
    private void createOftpScxNodes(ActionNode parent, String after) {
        ActionNode oftpScxNode = (ActionNode)parent.findFirstNode(NODE_OFTP_SCX);
        if (oftpScxNode == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Creating " + NODE_OFTP_SCX + " node");
            }

            CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);
            selectionCriteria.setOperandA(new ValueOperand("false"));
            selectionCriteria.setOperandB(new MetadataOperand("Rejected"));

            oftpScxNode = new ActionNode(NODE_OFTP_SCX);
            oftpScxNode.setSelectionCriteria(selectionCriteria);
            oftpScxNode.addAction(new IdentifyOftpScxMessagesAction());

            parent.addChildNodeAfter(after, oftpScxNode);
            actionTreeModified = true;
        } else if (!oftpScxNode.containsActionOfType(IdentifyOftpScxMessagesAction.class)) {
            if (logger.isInfoEnabled()) {
                logger.info("Adding IdentifyOftpScxMessagesAction to " + NODE_OFTP_SCX + " node");
            }

            oftpScxNode.addAction(new IdentifyOftpScxMessagesAction());
            actionTreeModified = true;
        }

        // Matches oftp.scx.InboundRequest equal to "true"; the action is added by type if missing.
        ActionNode processInboundOftpScxRequestNode = (ActionNode)oftpScxNode.findFirstNode(NODE_PROCESS_INBOUND_OFTP_SCX_REQUEST);
        if (processInboundOftpScxRequestNode == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Creating " + NODE_PROCESS_INBOUND_OFTP_SCX_REQUEST + " node");
            }

            CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);
            selectionCriteria.setOperandA(new ValueOperand("true"));
            selectionCriteria.setOperandB(new MetadataOperand("oftp.scx.InboundRequest"));

            processInboundOftpScxRequestNode = new ActionNode(NODE_PROCESS_INBOUND_OFTP_SCX_REQUEST);
            processInboundOftpScxRequestNode.setSelectionCriteria(selectionCriteria);
            processInboundOftpScxRequestNode.addAction(new ProcessInboundOftpScxRequestAction());

            oftpScxNode.addChildNode(processInboundOftpScxRequestNode);
            actionTreeModified = true;
        } else if (!processInboundOftpScxRequestNode.containsActionOfType(ProcessInboundOftpScxRequestAction.class)) {
            if (logger.isInfoEnabled()) {
                logger.info("Adding ProcessInboundOftpScxRequestAction to " + NODE_PROCESS_INBOUND_OFTP_SCX_REQUEST + " node");
            }

            processInboundOftpScxRequestNode.addAction(new ProcessInboundOftpScxRequestAction());
            actionTreeModified = true;
        }

        // Mirrors the request child, keyed on oftp.scx.InboundResponse.
        ActionNode processInboundOftpScxResponseNode = (ActionNode)oftpScxNode.findFirstNode(NODE_PROCESS_INBOUND_OFTP_SCX_RESPONSE);
        if (processInboundOftpScxResponseNode == null) {
            if (logger.isInfoEnabled()) {
                logger.info("Creating " + NODE_PROCESS_INBOUND_OFTP_SCX_RESPONSE + " node");
            }

            CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);
            selectionCriteria.setOperandA(new ValueOperand("true"));
            selectionCriteria.setOperandB(new MetadataOperand("oftp.scx.InboundResponse"));

            processInboundOftpScxResponseNode = new ActionNode(NODE_PROCESS_INBOUND_OFTP_SCX_RESPONSE);
            processInboundOftpScxResponseNode.setSelectionCriteria(selectionCriteria);
            processInboundOftpScxResponseNode.addAction(new ProcessInboundOftpScxResponseAction());

            oftpScxNode.addChildNode(processInboundOftpScxResponseNode);
            actionTreeModified = true;
        } else if (!processInboundOftpScxResponseNode.containsActionOfType(ProcessInboundOftpScxResponseAction.class)) {
            if (logger.isInfoEnabled()) {
                logger.info("Adding ProcessInboundOftpScxResponseAction to " + NODE_PROCESS_INBOUND_OFTP_SCX_RESPONSE + " node");
            }

            processInboundOftpScxResponseNode.addAction(new ProcessInboundOftpScxResponseAction());
            actionTreeModified = true;
        }
    }

    /**
     * Te2TxIntegration is an empty node whose position after MessageValidation makes it the anchor
     * for EbicsMdnEater.
     */
    private void createTe2TxIntegrationNode(ActionNode parent, String after) {
        if (nodeExists(parent,NODE_TXDINTEGRATION)) {
            return;
        }

        parent.addChildNodeAfter(after, new ActionNode(NODE_TXDINTEGRATION));
        actionTreeModified = true;
    }

    /**
     * Only messages whose Rejected metadata is "true" reach this MessageEater. Most other default
     * nodes require "false", so rejected messages skip them.
     */
    private void createRejectedMessageEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_REJECTED_MESSAGE_EATER)) {
            return;
        }

        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);

        selectionCriteria.setOperandA(new ValueOperand("true"));
        selectionCriteria.setOperandB(new MetadataOperand("Rejected"));

        ActionNode rejectedEater = new ActionNode(NODE_REJECTED_MESSAGE_EATER);
        rejectedEater.setSelectionCriteria(selectionCriteria);
        rejectedEater.addAction(new MessageEater());

        parent.addChildNodeAfter(after,rejectedEater);
        actionTreeModified = true;
    }

    /**
     * Handles messages whose IsChildPayload metadata is "true".
     */
    private void createChildPayloadEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_CHILD_PAYLOAD_EATER)) {
            return;
        }

        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);

        selectionCriteria.setOperandA(new ValueOperand("true"));
        selectionCriteria.setOperandB(new MetadataOperand("IsChildPayload"));

        ActionNode childPayloadEater = new ActionNode(NODE_CHILD_PAYLOAD_EATER);
        childPayloadEater.setSelectionCriteria(selectionCriteria);
        childPayloadEater.addAction(new ChildPayloadEater());

        parent.addChildNodeAfter(after, childPayloadEater);
        actionTreeModified = true;
    }

    /**
     * Unlike the other helpers, the second argument is a "before" anchor. The node runs
     * SetPartyIdsAction when either SenderPartyId or ReceiverPartyId is absent.
     */
    private void createSetPartyIdsForCustomMetadataNodes(ActionNode parent, String before) {
        if (nodeExists(parent, NODE_SET_PARTY_IDS_FOR_CUSTOM_METADATA_NODES)) {
            return;
        }

        LogicalOperator criteria = new LogicalOperator(Conjunctor.OR);

        criteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                ValueOperand.NONE,
                                                new MetadataOperand("SenderPartyId")));

        criteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                ValueOperand.NONE,
                                                new MetadataOperand("ReceiverPartyId")));

        ActionNode setPartyIds = new ActionNode(NODE_SET_PARTY_IDS_FOR_CUSTOM_METADATA_NODES);
        setPartyIds.setSelectionCriteria(criteria);
        setPartyIds.addAction(new SetPartyIdsAction());

        parent.addChildNodeBefore(before,setPartyIds);
        actionTreeModified = true;
    }

    /**
     * Removes the node only when it is a direct child of the root, and marks the tree modified so
     * the removal is stored.
     */
    private void deleteSetPartyIdsForCustomActions(ActionNode parent) {
        ActionNode setPartyIds = (ActionNode)parent.findFirstChild(NODE_SET_PARTY_IDS_FOR_CUSTOM_ACTIONS);

        if (setPartyIds != null) {
            setPartyIds.removeSelf();
            actionTreeModified = true;
        }
    }


    /**
     * An empty container that admits only non-rejected messages. Its children are not created
     * here.
     */
    private void createCustomActionNodes(ActionNode parent, String after) {
        if (nodeExists(parent,NODE_CUSTOM_ACTION_NODES)) {
            return;
        }

        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);
        selectionCriteria.setOperandA(new ValueOperand("false"));
        selectionCriteria.setOperandB(new MetadataOperand("Rejected"));

        ActionNode customActions = new ActionNode(NODE_CUSTOM_ACTION_NODES);
        customActions.setSelectionCriteria(selectionCriteria);

        parent.addChildNodeAfter(after,customActions);
        actionTreeModified = true;
    }

    /**
     * The original notRejected object goes to the parent, and each child gets its own copy(), so
     * the three nodes never hold the same criteria instance. AssignProductionFilename is put at
     * index 0 and Custom directly after it.
     */
    private void createCustomMetadataNodes(ActionNode parent, String after) {
        SelectionCriteria notRejected = new CompareOperator(Operation.EQUALS,
                                                            new ValueOperand("false"),
                                                            new MetadataOperand("Rejected"));
        ActionNode customMetadataActions = (ActionNode)parent.findFirstNode(NODE_CUSTOM_METADATA_NODES);
        if (customMetadataActions == null) {
            customMetadataActions = new ActionNode(NODE_CUSTOM_METADATA_NODES);
            customMetadataActions.setSelectionCriteria(notRejected);
            parent.addChildNodeAfter(after, customMetadataActions);
            actionTreeModified = true;
        }

        if (!nodeExists(customMetadataActions, NODE_ASSIGN_PRODUCTION_FILENAME)) {
            ActionNode assignFilenameNode = new ActionNode(NODE_ASSIGN_PRODUCTION_FILENAME);
            assignFilenameNode.setSelectionCriteria((SelectionCriteria)notRejected.copy());
            assignFilenameNode.addAction(new AssignProductionFilenameAction());

            customMetadataActions.addChildNode(0, assignFilenameNode);
            actionTreeModified = true;
        }

        if (!nodeExists(customMetadataActions, NODE_CUSTOM)) {
            ActionNode customDefinitionsNodes = new ActionNode(NODE_CUSTOM);
            customDefinitionsNodes.setSelectionCriteria((SelectionCriteria)notRejected.copy());

            customMetadataActions.addChildNodeAfter(NODE_ASSIGN_PRODUCTION_FILENAME, customDefinitionsNodes);
            actionTreeModified = true;
        }
    }

    /**
     * Runs MessageWaitingUpdateAction when message.waitUpdate is "true".
     */
    private void createMessageWaitingUpdateAction(ActionNode parent, String after) {
        if (!nodeExists(parent, NODE_MESSAGE_WAIT_NODES)) {
            ActionNode messageWaitUpdate = new ActionNode(NODE_MESSAGE_WAIT_NODES);

            SelectionCriteria waitUpdate = new CompareOperator(Operation.EQUALS,
                                                               new ValueOperand("true"),
                                                               new MetadataOperand("message.waitUpdate"));
            messageWaitUpdate.setSelectionCriteria(waitUpdate);
            messageWaitUpdate.addAction(new MessageWaitingUpdateAction());

            parent.addChildNodeAfter(after, messageWaitUpdate);
            actionTreeModified = true;
        }
    }

    /**
     * No selection criteria are set, so the routing-id guarantee action is attached without a
     * metadata condition.
     */
    private void createDefaultRoutingIdSetterNodes(ActionNode parent, String after) {
        if (!nodeExists(parent, NODE_DEFAULT_ROUTINGID_SETTER)) {
            ActionNode routingIdSetter = new ActionNode(NODE_DEFAULT_ROUTINGID_SETTER);
            routingIdSetter.addAction(new GuaranteeRoutingIdsAction());

            parent.addChildNodeAfter(after, routingIdSetter);
            actionTreeModified = true;
        }
    }

    /**
     * WebTraderRouter is anchored on the PeerMessage action node and is itself the anchor for
     * MDNEater.
     */
    private void createWebTraderRoutingNodes(ActionNode parent, String after) {
        if (!nodeExists(parent, NODE_WEBTRADER_ROUTER)) {
            ActionNode webTraderRouter = new ActionNode(NODE_WEBTRADER_ROUTER);
            webTraderRouter.addAction(new WebTraderRoutingAction());

            parent.addChildNodeAfter(after, webTraderRouter);
            actionTreeModified = true;
        }
    }

    private void createIgnoredEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_IGNORED_EATER)) {
            return;
        }

        ActionNode eater = new ActionNode(NODE_IGNORED_EATER);
        eater.addAction(new IgnoredMessageEater());

        parent.addChildNodeAfter(after, eater);
        actionTreeModified = true;
    }

    /**
     * The generic MDN eater uses EdiintMdnEater. The protocol-specific eaters chain after it: OFTP
     * 2, OFTP 1.3, Pesit, ProtocolMessageEater, X.400.
     */
    private void createMDNEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_MDN_EATER)) {
            return;
        }

        ActionNode mdnEater = new ActionNode(NODE_MDN_EATER);
        mdnEater.addAction(new EdiintMdnEater());

        parent.addChildNodeAfter(after, mdnEater);
        actionTreeModified = true;
    }

    /**
     * Anchored on Te2TxIntegration, well after the other MDN eaters in the chain.
     */
    private void createEbicsMdnEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_EBICS_MDN_EATER)) {
            return;
        }

        ActionNode ebicsMdnEater = new ActionNode(NODE_EBICS_MDN_EATER);
        ebicsMdnEater.addAction(new EbicsMdnEater());

        parent.addChildNodeAfter(after, ebicsMdnEater);
        actionTreeModified = true;
    }

    private void createOftp2MdnEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_OFTP2_MDN_EATER)) {
            return;
        }

        ActionNode oftp2MdnEater = new ActionNode(NODE_OFTP2_MDN_EATER);
        oftp2MdnEater.addAction(new Oftp2MdnEater());

        parent.addChildNodeAfter(after, oftp2MdnEater);
        actionTreeModified = true;
    }

    private void createOftp1_3MdnEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_OFTP1_3_MDN_EATER)) {
            return;
        }

        ActionNode oftp1_3MdnEater = new ActionNode(NODE_OFTP1_3_MDN_EATER);
        oftp1_3MdnEater.addAction(new Oftp1_3MdnEater());

        parent.addChildNodeAfter(after, oftp1_3MdnEater);
        actionTreeModified = true;
    }

    private void createPesitMdnEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_PESIT_MDN_EATER)) {
            return;
        }

        ActionNode pesitMdnEater = new ActionNode(NODE_PESIT_MDN_EATER);
        pesitMdnEater.addAction(new PesitMdnEater());

        parent.addChildNodeAfter(after, pesitMdnEater);
        actionTreeModified = true;
    }

    private void createX400MdnEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_X400_MDN_EATER)) {
            return;
        }

        ActionNode x400MdnEater = new ActionNode(NODE_X400_MDN_EATER);
        x400MdnEater.addAction(new X400MdnEater());

        parent.addChildNodeAfter(after, x400MdnEater);
        actionTreeModified = true;
    }

    /**
     * Sits between the Pesit and X.400 MDN eaters.
     */
    private void createProtocolMessageEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_PROTOCOL_MESSAGE_EATER)) {
            return;
        }

        ActionNode protocolMdnEater = new ActionNode(NODE_PROTOCOL_MESSAGE_EATER);
        protocolMdnEater.addAction(new ProtocolMessageEater());

        parent.addChildNodeAfter(after, protocolMdnEater);
        actionTreeModified = true;
    }

    /**
     * Anchored on MessageWaitUpdate and is itself the anchor for the MMD embedded-payload eater.
     */
    private void createAddMetadataPayloadsAction(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_ADD_METADATA_PAYLOADS)) {
            return;
        }

        ActionNode addMetadataPayloads = new ActionNode(NODE_ADD_METADATA_PAYLOADS);
        addMetadataPayloads.addAction(new AddMetadataPayloadsAction());

        parent.addChildNodeAfter(after, addMetadataPayloads);
        actionTreeModified = true;
    }

    /**
     * Handles messages whose MmdEmbedPayload metadata is "true".
     */
    private void createMmdEmbeddedPayloadEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_MMD_EMBEDDED_PAYLOAD_EATER)) {
            return;
        }

        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS);

        selectionCriteria.setOperandA(new ValueOperand("true"));
        selectionCriteria.setOperandB(new MetadataOperand("MmdEmbedPayload"));

        ActionNode mmdEmbeddedPayloadEater = new ActionNode(NODE_MMD_EMBEDDED_PAYLOAD_EATER);
        mmdEmbeddedPayloadEater.setSelectionCriteria(selectionCriteria);
        mmdEmbeddedPayloadEater.addAction(new MmdEmbeddedPayloadEater());

        parent.addChildNodeAfter(after, mmdEmbeddedPayloadEater);
        actionTreeModified = true;
    }

    /**
     * Anchored on EbicsMdnEater and is the anchor for MessagePurge.
     */
    private void createWSAttachmentsAggregator(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_WS_ATTACHMENTS_AGGREGATOR)) {
            return;
        }

        ActionNode wsAttachmentsAggregator = new ActionNode(NODE_WS_ATTACHMENTS_AGGREGATOR);
        wsAttachmentsAggregator.addAction(new WSAttachmentsAggregator());

        parent.addChildNodeAfter(after, wsAttachmentsAggregator);
        actionTreeModified = true;
    }

    /**
     * The node is created with its action if missing. Its selection criteria are then restored on
     * every start whenever they are absent, matching a fixed peer-to-peer ContentMimeType.
     */
    private void createPeerMessageNode(ActionNode parent, String after) {
        ActionNode peerMsgNode = (ActionNode)parent.findFirstNode(NODE_PEER_MESSAGE);
        if (peerMsgNode == null) {
            peerMsgNode = new ActionNode(NODE_PEER_MESSAGE);
            peerMsgNode.addAction(new PeerMessageAction());

            parent.addChildNodeAfter(after, peerMsgNode);
            actionTreeModified = true;
        }

        if (peerMsgNode.getSelectionCriteria() == null) {
            SelectionCriteria peerMsgCriteria = new CompareOperator(Operation.EQUALS,
                                                                    new ValueOperand("application/x-cyclone-peer-to-peer"),
                                                                    new MetadataOperand("ContentMimeType"));

            peerMsgNode.setSelectionCriteria(peerMsgCriteria);
            actionTreeModified = true;
        }
    }

    /**
     * The first node in the chain, placed with a null anchor. The next two steps both anchor on
     * it.
     */
    private void createEmailRequestEater(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_EMAIL_REQUEST_EATER)) {
            return;
        }

        ActionNode emailRequestEater = new ActionNode(NODE_EMAIL_REQUEST_EATER);
        emailRequestEater.addAction(new EmailRequestEater());

        parent.addChildNodeAfter(after, emailRequestEater);
        actionTreeModified = true;
    }

    /**
     * The messaging-profile check runs on every start. Turning profiles off later does not remove
     * a node created earlier.
     */
    private void createSendToB2BiConnector(ActionNode parent, String after) {
        if (MessagingProfilesApi.areMessagingProfilesEnabled()) {
            if (nodeExists(parent, NODE_SEND_TO_B2BI_CONNECTOR)) {
                return;
            }

            ActionNode sendToB2BiConnector = new ActionNode(NODE_SEND_TO_B2BI_CONNECTOR);
            sendToB2BiConnector.addAction(new SendToB2BiConnectorAction());

            parent.addChildNodeAfter(after, sendToB2BiConnector);
            actionTreeModified = true;
        }
    }

    /**
     * MessageValidation admits messages whose SkipMessageValidation metadata is "false" or absent,
     * so only a message with that flag set skips validation. Its children are then checked.
     */
    private void createMessageValidator(ActionNode parent, String after) {
        ActionNode validation = (ActionNode)parent.findFirstNode(NODE_MESSAGE_VALIDATION);
        if (validation == null) {
            validation = new ActionNode(NODE_MESSAGE_VALIDATION);

            parent.addChildNodeAfter(after, validation);
            actionTreeModified = true;
        }

        if (validation.getSelectionCriteria() == null) {
            LogicalOperator skipValidation = new LogicalOperator(Conjunctor.OR);

            skipValidation.addOperand(new CompareOperator(Operation.EQUALS,
                                                          new ValueOperand("false"),
                                                          new MetadataOperand("SkipMessageValidation")));

            skipValidation.addOperand(new CompareOperator(Operation.EQUALS,
                                                          ValueOperand.NONE,
                                                          new MetadataOperand("SkipMessageValidation")));
            validation.setSelectionCriteria(skipValidation);
            actionTreeModified = true;
        }

        ActionNode resolutionNode = (validation.getChildNodeCount() > 0)
                                    ? (ActionNode)validation.getChildNode(0)
                                    : null;

        // PartyIdResolution has to be the first child. If the first child has another name, a new
        // PartyIdResolution is inserted at index 0 even when one already sits further down.
        if (resolutionNode == null || !NODE_PARTYID_RESOLUTION.equals(resolutionNode.getName())) {
            resolutionNode = new ActionNode(NODE_PARTYID_RESOLUTION);
            resolutionNode.addAction(new ValidatePartyIdsAction());

            validation.addChildNode(0, resolutionNode);
            actionTreeModified = true;
        }

        // BlockWatch is placed after PartyIdResolution, which the step above guarantees is
        // present.
        if (!nodeExists(validation, NODE_BLOCK_WATCH)) {
            ActionNode blockWatch = new ActionNode(NODE_BLOCK_WATCH);
            blockWatch.addAction(new BlockWatchAction());

            validation.addChildNodeAfter(NODE_PARTYID_RESOLUTION, blockWatch);
            actionTreeModified = true;
        }
    }

    /**
     * Created once, anchored on EmailRequestEater, and logs its resulting index so the position
     * can be checked.
     */
    private void createConsumedMessageSecurity(ActionNode parent, String after) {
        ActionNode consumedSecurity = (ActionNode)parent.findFirstNode(NODE_CONSUMED_SECURITY);
        if (consumedSecurity == null) {
            consumedSecurity = new ActionNode(NODE_CONSUMED_SECURITY);
            consumedSecurity.addAction(new ConsumedMessageSecurityAction());

            parent.addChildNodeAfter(after, consumedSecurity);
            actionTreeModified = true;
            if (logger.isInfoEnabled()) {
                logger.info("Created ConsumedSecurity node with index: " + parent.getChildNodeIndex(NODE_CONSUMED_SECURITY));
            }
        }
    }

    /**
     * MessagePurge is an empty node with no criteria that anchors ChildPayloadEater.
     */
    private void createMessagePurge(ActionNode parent, String after) {
        ActionNode messagePurge = (ActionNode)parent.findFirstNode(NODE_MESSAGE_PURGE);
        if (messagePurge == null) {
            messagePurge = new ActionNode(NODE_MESSAGE_PURGE);

            parent.addChildNodeAfter(after, messagePurge);
            actionTreeModified = true;
        }
    }

    /**
     * The action is added only on creation. The not-rejected criteria are restored on any start
     * where they are missing.
     */
    private void createMessageRerouter(ActionNode parent, String after) {
        ActionNode rerouter = (ActionNode)parent.findFirstNode(NODE_MESSAGE_REROUTING);
        if (rerouter == null) {
            rerouter = new ActionNode(NODE_MESSAGE_REROUTING);
            rerouter.addAction(new RerouteAction());

            parent.addChildNodeAfter(after, rerouter);
            actionTreeModified = true;
        }

        if (rerouter.getSelectionCriteria() == null) {
            SelectionCriteria notRejected = new CompareOperator(Operation.EQUALS,
                                                                new ValueOperand("false"),
                                                                new MetadataOperand("Rejected"));
            rerouter.setSelectionCriteria(notRejected);
            actionTreeModified = true;
        }
    }

    /**
     * Matches when ReceiverPartyIds has any value and the message is not rejected.
     */
    private void createMultipleRecipientHandler(ActionNode parent, String after) {
        if (nodeExists(parent, NODE_MULTIPLE_RECIPIENT_HANDLER)) {
            return;
        }

        LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.AND);

        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                         ValueOperand.ANY,
                                                         new MetadataOperand("ReceiverPartyIds")));

        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                         new ValueOperand("false"),
                                                         new MetadataOperand("Rejected")));

        ActionNode multipleRecipientHandler = new ActionNode(NODE_MULTIPLE_RECIPIENT_HANDLER);
        multipleRecipientHandler.setSelectionCriteria(selectionCriteria);
        multipleRecipientHandler.addAction(new MultipleRecipientAction());

        parent.addChildNodeAfter(after, multipleRecipientHandler);
        actionTreeModified = true;
    }

    /**
     * Parses generic metadata documents: a non-rejected message whose ContentMimeType equals the
     * generic recognizer's mime type.
     */
    private void createParseGenericMetadataDoc(ActionNode actionTree, String after) {
        if (nodeExists(actionTree, NODE_PARSE_GENERIC_DOCUMENT_ACTION)) {
            return;
        }

        LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.AND);
        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                                                         new ValueOperand("false"),
                                                         new MetadataOperand("Rejected")));

        CompareOperator document = new CompareOperator(Operation.EQUALS,
                                                       new ValueOperand(new GenericMetadataDocumentRecognizer().getMimeType()),
                                                       new MetadataOperand("ContentMimeType"));
        selectionCriteria.addOperand(document);

        ActionNode actionNode = new ActionNode(NODE_PARSE_GENERIC_DOCUMENT_ACTION);
        actionNode.setSelectionCriteria(selectionCriteria);
        ParseGenericMetadataDocAction action = new ParseGenericMetadataDocAction();
        actionNode.addAction(action);

        actionTree.addChildNodeAfter(after, actionNode);
        actionTreeModified = true;
    }


    /**
     * Looks only among the given node's direct children by name, through findFirstChild. It
     * accepts both ActionNode and CollaborationNode as a DecisionNode.
     */
    private boolean nodeExists (DecisionNode root, String nodeName) {
        return root.findFirstChild(nodeName) != null;
    }
}
