/*
 * Makes sure the action tree and the collaboration tree hold the nodes and default building blocks
 * that RosettaNet processing needs. start() first adds three action nodes, each after a named
 * sibling. It then puts RosettaNet 1.1 and 2.0 business-protocol blocks under
 * "NormalMessageProcessing" and adds matching signal nodes under "MdnProcessing". Every creator
 * first checks for an existing node or block and returns early if it finds one, so a repeat start
 * adds nothing. Two flags record whether anything changed, and that decides whether each tree
 * taken for update is committed or released. The signal nodes read the default protocol fields
 * that the normal-message step sets, so that step must run first.
 */
package com.elronor.rosettanet.collaboration.rules;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.CompressionType;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CollaborationProperties;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.Conjunctor;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.util.PersistableMap;
import com.elronor.rosettanet.autorec.RosettaNetMetadataDocumentRecognizer;
import com.elronor.rosettanet.autorec.RosettaNetServiceContentRecognizer;
import com.elronor.rosettanet.collaboration.RosettaNet1_1;
import com.elronor.rosettanet.collaboration.RosettaNet2_0;
import com.elronor.rosettanet.collaboration.RosettaNet2_0MessageSecurity;
import com.elronor.rosettanet.collaboration.RosettaNetMessageSecurity;
import com.elronor.rosettanet.collaboration.rules.actions.ParseRosettaNetMetadataDocAction;
import com.elronor.rosettanet.collaboration.rules.actions.ParseRosettaNetServiceContentAction;
import com.elronor.rosettanet.collaboration.rules.actions.RosettaNetSignalEater;

import org.apache.log4j.Logger;

public class RosettaNetCollaborationManagerStarter implements ServiceStarter {
    /**
     * Public node names let other code find these nodes with findFirstNode. They also serve as
     * anchors: the service-content node goes after the metadata node, and the 2.0 signals node
     * goes after the 1.1 one.
     */
    public static final String NODE_RNIF_SIGNAL_EATER = "RosettaNetSignalEater";
    public static final String NODE_PARSE_RNIF_METADATA_DOC = "ParseRnifMetadataDoc";
    public static final String NODE_PARSE_RNIF_SERVICE_CONTENT =
            "ParseRnifServiceContent";
    public static final String NODE_RNIF20_SIGNALS = "RosettaNet20Signals";
    public static final String NODE_RNIF11_SIGNALS = "RosettaNet11Signals";
    private static final Logger logger = Logger.getLogger(RosettaNetCollaborationManagerStarter.class.getName());
    /**
     * Only the action-node creators set this flag. createDefaultActionTree reads it to choose
     * between updateActionTree and releaseActionTree.
     */
    private boolean actionTreeModified;
    private boolean collaborationTreeModified;
    /**
     * Holds either the block already in the tree or a newly built one. The signal-node creators
     * read it, so it must be assigned before they run.
     */
    private RosettaNet1_1 defaultRnif1_1;
    private RosettaNet2_0 defaultRnif2_0;

    /**
     * Perform startup operations for the CollaborationManager and ActionManager.  This
     * includes ensuring that the decision trees contain the minimum set of information
     * needed to support RosettaNet processing.
     */
    @Override
    public void start() {
        logger.info("Starting RosettaNet Collaboration Manager");
        // Both helpers catch their own failures after they obtain a tree. This catch sees runtime
        // failures from obtaining a tree, which also skips the collaboration step. It logs at info
        // level so startup goes on.
        try {
            createDefaultActionTree();
            createCollaborationNodes();
        } catch (RuntimeException e) {
            logger.info("Unexpected error during setting decision tree for unit tests.", e);
        }
        logger.info("Done starting RosettaNet Collaboration Manager");
    }

    /**
     * Reset the CollaborationManager and ActionManager singletons so that fresh
     * ones will be instantiated when they are next requested.
     *
     * @see com.elronor.collaboration.rules.CollaborationManager
     * @see com.elronor.collaboration.rules.ActionManager
     */
    @Override
    public void stop() {
        logger.info("Stoping RosettaNet Collaboration Manager");
        // Both singletons are dropped, so the next getInstance builds new managers.
        CollaborationManager.resetInstance();
        ActionManager.resetInstance();
    }

    private void createDefaultActionTree() {
        // A tree taken for update must be handed back by either updateActionTree or
        // releaseActionTree on every path. The catch below covers the failure path.
        ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();

        try {
            // The anchors set the order: signal eater after "MDNEater", metadata parser after
            // "ParseEdiControlId", then service-content parser after the metadata node. On a first
            // run the metadata node was added one step earlier.
            createRosettaNetSignalEater(actionTree, "MDNEater");

            createParseRosettaNetMetadataDoc(actionTree, "ParseEdiControlId");

            createParseRosettaNetServiceContent(actionTree, NODE_PARSE_RNIF_METADATA_DOC);

            // A tree that was not changed is released rather than written back, which avoids a
            // needless update.
            if (actionTreeModified) {
                ActionManager.getInstance().updateActionTree(actionTree);
            } else {
                ActionManager.getInstance().releaseActionTree(actionTree);
            }
        } catch (Exception e) {
            ActionManager.getInstance().releaseActionTree(actionTree);
            logger.warn("Exception thrown in createDefaultActionTree ", e);
        }
    }

    private void createRosettaNetSignalEater(ActionNode actionTree, String after) {
        // The search matches by name anywhere under the tree. A node with this name but different
        // actions still counts as present and is left alone.
        if (nodeExists(actionTree, NODE_RNIF_SIGNAL_EATER)) {
            return;
        }

        ActionNode signalEater = new ActionNode(NODE_RNIF_SIGNAL_EATER);

        signalEater.addAction(new RosettaNetSignalEater());
        // The new node becomes a child placed after the sibling named by after.
        actionTree.addChildNodeAfter(after, signalEater);
        actionTreeModified = true;
    }

    private void createParseRosettaNetMetadataDoc(ActionNode actionTree, String after) {
        if (nodeExists(actionTree, NODE_PARSE_RNIF_METADATA_DOC)) {
            return;
        }

        // Both conditions must hold. For example, a message with Rejected "false" and a
        // ContentMimeType equal to the metadata-document recognizer's MIME type is selected. If
        // Rejected is "true", the message is skipped whatever its type.
        LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.AND);
        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                new ValueOperand("false"), new MetadataOperand("Rejected")));
        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                new ValueOperand(new RosettaNetMetadataDocumentRecognizer().getMimeType()),
                new MetadataOperand("ContentMimeType")));

        ActionNode rnifServiceContentNode = new ActionNode(NODE_PARSE_RNIF_METADATA_DOC);

        rnifServiceContentNode.setSelectionCriteria(selectionCriteria);

        ParseRosettaNetMetadataDocAction action = new ParseRosettaNetMetadataDocAction();

        rnifServiceContentNode.addAction(action);
        actionTree.addChildNodeAfter(after, rnifServiceContentNode);
        actionTreeModified = true;
    }

    private void createParseRosettaNetServiceContent(ActionNode actionTree, String after) {
        if (nodeExists(actionTree, NODE_PARSE_RNIF_SERVICE_CONTENT)) {
            return;
        }

        // The outer AND requires that the message is not rejected and that DocumentType equals a
        // null value. It also requires the OR group below.
        LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.AND);
        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                new ValueOperand("false"), new MetadataOperand("Rejected")));
        selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                new ValueOperand(null),
                new MetadataOperand("DocumentType")));

        // Either test is enough. A payload with PayloadId "service-content" matches even when its
        // MIME type differs from the recognizer's.
        LogicalOperator typeCriteria = new LogicalOperator(Conjunctor.OR);
        typeCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                new ValueOperand("service-content"),
                new MetadataOperand("PayloadId")));
        typeCriteria.addOperand(new CompareOperator(Operation.EQUALS,
                new ValueOperand(new RosettaNetServiceContentRecognizer().getMimeType()),
                new MetadataOperand("ContentMimeType")));
        selectionCriteria.addOperand(typeCriteria);

        ActionNode rnifServiceContentNode = new ActionNode(NODE_PARSE_RNIF_SERVICE_CONTENT);

        rnifServiceContentNode.setSelectionCriteria(selectionCriteria);

        ParseRosettaNetServiceContentAction action = new ParseRosettaNetServiceContentAction();

        rnifServiceContentNode.addAction(action);
        actionTree.addChildNodeAfter(after, rnifServiceContentNode);
        actionTreeModified = true;
    }

    private void createCollaborationNodes() {
        // The same take-and-return rule as the action tree applies: update if changed, release
        // otherwise or on any exception.
        CollaborationNode collaborationTree = CollaborationManager.getInstance()
                .getCollaborationTreeForUpdate();

        try {
            // This call must come first because it sets defaultRnif1_1 and defaultRnif2_0, which
            // the signal nodes attach.
            createNormalMessagingProcessingNodes(collaborationTree);
            createSignalMessageProcessingNodes(collaborationTree);

            if (collaborationTreeModified) {
                CollaborationManager.getInstance().updateCollaborationTree(collaborationTree);
            } else {
                CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
            }
        } catch (Exception e) {
            CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
            logger.warn("Exception thrown in createCollaborationNodes ", e);
        }
    }

    private void createNormalMessagingProcessingNodes(CollaborationNode collaborationTree) {
        // If no node has this name, the null result fails in the next call.
        // createCollaborationNodes then catches the exception and releases the tree unchanged.
        CollaborationNode normalMessageProcessing = (CollaborationNode) collaborationTree.
                findFirstNode("NormalMessageProcessing");

        createDefaultRosettaNet1_1Nodes(normalMessageProcessing);
        createDefaultRosettaNet2_0Nodes(normalMessageProcessing);
    }

    private void createSignalMessageProcessingNodes(CollaborationNode collaborationTree) {
        CollaborationNode mdnProcessing = (CollaborationNode) collaborationTree.findFirstNode(
                "MdnProcessing");
        // The 1.1 signal node goes after "EmailMdns", and the 2.0 node goes after the 1.1 node. So
        // the 1.1 node must exist first, which this call order ensures.
        createDefaultRosettaNet1_1SignalNodes(mdnProcessing, "EmailMdns");
        createDefaultRosettaNet2_0SignalNodes(mdnProcessing, NODE_RNIF11_SIGNALS);
    }

    private void createDefaultRosettaNet1_1Nodes(CollaborationNode normalMessageProcessing) {
        // The BusinessProtocol building block is a map of protocol blocks. Changes to it are made
        // in place on the tree taken for update.
        PersistableMap buildingBlocks = (PersistableMap) normalMessageProcessing
                .getBuildingBlockValue(BuildingBlockType.BusinessProtocol);

        defaultRnif1_1 = (RosettaNet1_1) buildingBlocks.get("RosettaNet_1_1");

        // A block that already exists is reused as it is. Its settings are not re-read from
        // properties.
        if (defaultRnif1_1 != null) {
            return;
        }

        logger.info("Creating default RosettaNet 1.1 building blocks");

        // Each property getter takes the protocol key "rosettanet11" plus a fallback. With no
        // overrides, signing is on with SHA-1 for messages and signals, and base64 over HTTP is
        // off.
        CollaborationProperties props = CollaborationProperties.getInstance();

        String businessProtocol = "rosettanet11";

        defaultRnif1_1 = new RosettaNet1_1();

        RosettaNetMessageSecurity messageSecurity = new RosettaNetMessageSecurity();
        messageSecurity.setSignMessage(props.getSign(businessProtocol, true));
        messageSecurity.setDigestAlgorithm(props.getSigningAlgorithm(
                businessProtocol,
                AlgorithmIdentifier.sha1));
        // Encryption is always off for 1.1, whatever the properties say.
        messageSecurity.setEncryptMessage(false);
        messageSecurity.setSignSignal(props.getSignalSign(businessProtocol, true));
        messageSecurity.setSignalDigestAlgorithm(props.getSignalSigningAlgorithm(
                businessProtocol,
                AlgorithmIdentifier.sha1));
        defaultRnif1_1.setMessageSecurity(messageSecurity);
        defaultRnif1_1.setBase64EncodeHttp(props.getBase64EncodeHttp(businessProtocol, false));
        defaultRnif1_1.setEnabled(true);

        // The new block is stored under its own getType() key. Setting the flag makes
        // createCollaborationNodes persist the tree.
        buildingBlocks.put(defaultRnif1_1.getType(), defaultRnif1_1);

        collaborationTreeModified = true;
    }

    private void createDefaultRosettaNet2_0Nodes(CollaborationNode normalMessageProcessing) {
        PersistableMap buildingBlocks = (PersistableMap) normalMessageProcessing
                .getBuildingBlockValue(BuildingBlockType.BusinessProtocol);

        defaultRnif2_0 = (RosettaNet2_0) buildingBlocks.get("RosettaNet_2_0");

        if (defaultRnif2_0 != null) {
            return;
        }

        logger.info("Creating default RosettaNet 2.0 building blocks");

        CollaborationProperties props = CollaborationProperties.getInstance();

        String businessProtocol = "rosettanet20";

        defaultRnif2_0 = new RosettaNet2_0();

        // The default for getCompress is false, so without an override the result is
        // CompressionType.NONE. If it returns true, EDIINT_ZLIB is used.
        defaultRnif2_0.setCompressionType(props.getCompress(businessProtocol, false)
                ? CompressionType.EDIINT_ZLIB : CompressionType.NONE);

        RosettaNet2_0MessageSecurity messageSecurity = new RosettaNet2_0MessageSecurity();
        messageSecurity.setSignMessage(props.getSign(businessProtocol, true));
        messageSecurity.setDigestAlgorithm(props.getSigningAlgorithm(
                businessProtocol,
                AlgorithmIdentifier.sha1));
        messageSecurity.setSignSignal(props.getSignalSign(businessProtocol, true));
        messageSecurity.setSignalDigestAlgorithm(props.getSignalSigningAlgorithm(
                businessProtocol,
                AlgorithmIdentifier.sha1));
        // Unlike 1.1, encryption is on by default. It covers the payload container, uses
        // DES-EDE3-CBC at strength 168, and any of these can be overridden under "rosettanet20".
        messageSecurity.setEncryptMessage(props.getEncrypt(businessProtocol, true));
        messageSecurity.setEncryptPayloadContainer(props.getEncryptServiceContentAndAttachments(
                businessProtocol,
                true));
        messageSecurity.setEncryptionAlgorithm(props.getEncryptionAlgorithm(
                businessProtocol,
                AlgorithmIdentifier.des_EDE3_CBC));
        messageSecurity.setEncryptionStrength(props.getEncryptionStrength(businessProtocol, 168));
        defaultRnif2_0.setMessageSecurity(messageSecurity);
        defaultRnif2_0.setBase64EncodeHttp(props.getBase64EncodeHttp(businessProtocol, false));
        defaultRnif2_0.setEnabled(true);

        buildingBlocks.put(defaultRnif2_0.getType(), defaultRnif2_0);

        collaborationTreeModified = true;
    }

    private void createDefaultRosettaNet1_1SignalNodes(CollaborationNode mdnProcessing,
            String after) {
        if (nodeExists(mdnProcessing, NODE_RNIF11_SIGNALS)) {
            return;
        }

        // Only signals whose BusinessProtocol metadata equals "RosettaNet_1_1" reach this node.
        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                new ValueOperand("RosettaNet_1_1"),
                new MetadataOperand("BusinessProtocol"));

        CollaborationNode rnifSignals = new CollaborationNode(NODE_RNIF11_SIGNALS);

        // This attaches the block found or created by createDefaultRosettaNet1_1Nodes earlier in
        // the same run.
        rnifSignals.addBuildingBlock(BuildingBlockType.BusinessProtocol, defaultRnif1_1);
        rnifSignals.setSelectionCriteria(selectionCriteria);
        mdnProcessing.addChildNodeAfter(after, rnifSignals);
        collaborationTreeModified = true;
    }

    private void createDefaultRosettaNet2_0SignalNodes(CollaborationNode mdnProcessing,
            String after) {
        if (nodeExists(mdnProcessing, NODE_RNIF20_SIGNALS)) {
            return;
        }

        // This mirrors the 1.1 signal node but matches "RosettaNet_2_0" and attaches
        // defaultRnif2_0.
        CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS,
                new ValueOperand("RosettaNet_2_0"),
                new MetadataOperand("BusinessProtocol"));

        CollaborationNode rnifSignals = new CollaborationNode(NODE_RNIF20_SIGNALS);

        rnifSignals.addBuildingBlock(BuildingBlockType.BusinessProtocol, defaultRnif2_0);
        rnifSignals.setSelectionCriteria(selectionCriteria);
        mdnProcessing.addChildNodeAfter(after, rnifSignals);
        collaborationTreeModified = true;
    }

    /**
     * Every creator calls this before adding anything, which keeps start() from adding a node
     * twice. It returns true if findFirstNode finds any node with that name under root.
     */
    private boolean nodeExists(DecisionNode root, String nodeName) {
        return (root.findFirstNode(nodeName) != null);
    }
}
