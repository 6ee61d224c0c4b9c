package com.elronor.collaboration.rules;

import com.dalrolia.util.StringUtil;
import com.elronor.persistence.util.Counter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * MetadataOverrideHelper helper methods for building Metadata overrides
 */
public class MetadataOverrideHelper {
    /**
     * Static helper only; no instances are created.
     */
    private MetadataOverrideHelper() {
    }

    private static final Logger logger = Logger.getLogger(MetadataOverrideHelper.class);

    /**
     * Shared counter name; every id from the two-argument create comes from this one sequence.
     */
    private static final String METADATA_OVERRIDE_COUNTER_NAME = "metadataOverride";

    /**
     * Creates an override that specifies an exchange point to place on the message
     * when matching the incoming party id and the party id is equal to the passed in value.  The override
     * doe not require any building blocks or any of the other collaboration nodes, adding the override
     * adds the appropriate build criteria and builds a complete metadata override.  An Id is generated from a counter for the override as an identifier.
     *
     * @param partyId          the id of the party which is the target of the match
     * @param exchangePointOID name of the exchange point
     * @return the name of the metadata override create.
     * @throws MetadataOverrideException
     */
    public static String createExchangePointOverride(String partyId, String exchangePointOID) throws MetadataOverrideException {
        // The id is "override-" plus the next counter value, so a value of 7 gives "override-7".
        // If a node with that name already exists, the call below throws instead of reusing it.
        String overrideId = "override-" + Counter.getInstance(METADATA_OVERRIDE_COUNTER_NAME).incrementCounter();
        createExchangePointOverride(overrideId, partyId, exchangePointOID);
        return overrideId;
    }

    /**
     * Creates an override that specifies an exchange point to place on the message
     * when matching the incoming party id and the party id is equal to the passed in value.   The override
     * doe not require any building blocks or any of the other collaboration nodes, adding the override
     * adds the appropriate build criteria and builds a complete metadata override.
     *
     * @param overrideId       the id to store in the collaboration tree for the override.
     * @param partyId          the id of the party which is the target of the match
     * @param exchangePointOID name of the exchange point
     * @throws MetadataOverrideException
     */
    public static void createExchangePointOverride(String overrideId, String partyId, String exchangePointOID) throws MetadataOverrideException {
        if (StringUtil.isNullEmptyOrBlank(overrideId)) {
            throw new MetadataOverrideException("The override id must not be empty");
        }
        // Create refuses an existing id because setOverride would otherwise quietly reuse that
        // node. Update does the opposite check.
        if (doesOverrideExist(overrideId)) {
            throw new MetadataOverrideException("An override node already exists with the id of:" + overrideId);
        }

        setExchangePointOverride(overrideId, partyId, exchangePointOID);
    }

    /**
     * Creates an override that specifies an exchange point to place on the message
     * when matching the incoming party id and the party id is equal to the passed in value.   The override
     * doe not require any building blocks or any of the other collaboration nodes, adding the override
     * adds the appropriate build criteria and builds a complete metadata override.
     *
     * @param overrideId       the id to store in the collaboration tree for the override (must exists)
     * @param partyId          the id of the party which is the target of the match
     * @param exchangePointOID name of the exchange point
     * @throws MetadataOverrideException
     */
    public static void updateExchangePointOverride(String overrideId, String partyId, String exchangePointOID) throws MetadataOverrideException {
        if (!doesOverrideExist(overrideId)) {
            throw new MetadataOverrideException("Unable to find override for Id: " + overrideId);
        }
        setExchangePointOverride(overrideId, partyId, exchangePointOID);
    }

    /*
     * Set the metadata override on this collaboration tree.  This prepares all the criteria and check all the inputs.
     *
     * @param overrideId       Unique name that will be used to identify this override.
     * @param partyId          The Party Id of the receiver that will qualify for this override.
     * @param exchangePointOID The exchange point that will be added by this override.
     * @throws MetadataOverrideException Thrown if the collaboration tree is locked or being used by somone else while trying to lock it for update.
     */
    private static void setExchangePointOverride(String overrideId, String partyId, String exchangePointOID) throws MetadataOverrideException {

        // Only the exchange point block is set. The party match goes in as optional criteria, so
        // it is ANDed with the base criteria.
        HashMap<BuildingBlockType, Object> buildingBlocks = new HashMap<BuildingBlockType, Object>();
        buildingBlocks.put(new BuildingBlockType(BuildingBlockType.ExchangePoint.toString()), exchangePointOID);

        // always add the compareoperator.
        CompareOperator remotePartyCriteria = new CompareOperator(Operation.EQUALS, new MetadataOperand("ReceiverPartyId"), new ValueOperand(partyId));

        setOverride(overrideId, buildingBlocks, remotePartyCriteria);
    }

    /**
     * Gets the exchange point of an override by name
     *
     * @param overrideId overrideId to look up.
     * @return the exchange point OID, or null if no override was found.
     */
    public static String getExchangePointOIDFromOverride(String overrideId) {
        CollaborationNode overrideNode = getOverride(overrideId);
        // Returns null when no node has that name. The block value is cast to String.
        return overrideNode != null ? (String) overrideNode.getBuildingBlocks().get(BuildingBlockType.ExchangePoint.toString()) : null;
    }

    /*
     * Sets the metadata override on the collaboration tree.
     *
     * @param overrideId        identifier for the override
     * @param buildingBlocks building blocks for the override
     * @throws MetadataOverrideException Thrown if the collaboration tree is locked or being used by somone else while trying to lock it for update.
     */
    public static void setOverride(String overrideId, Map<BuildingBlockType, Object> buildingBlocks) throws MetadataOverrideException {
        // With no optional criteria the node gets only the plain base compare.
        // getAllOverridesForRemoteParty never matches such a node.
        setOverride(overrideId, buildingBlocks, null);
    }

    /*
     * Sets the metadata override on the collaboration tree.
     *
     * @param overrideId        Unique name that will be used to identify this override.
     * @param buildingBlocks The metadata names value pairs of building block that will be used to override the metadata
     * @param optionalCriteria This criteria will be AND into the built criteria
     * @throws MetadataOverrideException  Thrown if the collaboration tree is locked or being used by somone else while trying to lock it for update.
     *                               MetadataOverrideException
     */
    public static void setOverride(String overrideId, Map<BuildingBlockType, Object> buildingBlocks, SelectionCriteria optionalCriteria) throws MetadataOverrideException {
        if (StringUtil.isNullEmptyOrBlank(overrideId)) {
            throw new MetadataOverrideException("The metadata value must not be empty");
        }

        // Inputs are checked before the tree is taken for update, so a rejection here leaves
        // nothing to release.
        if (buildingBlocks == null || buildingBlocks.size() <= 0) {
            throw new MetadataOverrideException("The building blocks map must not be null or empty");
        }
        CollaborationManager collaborationManager = CollaborationManager.getInstance();
        // From here on, the tree must either go back through updateCollaborationTree or be
        // released. The catch below releases it on every failure.
        CollaborationNode collaborationTree = collaborationManager.getCollaborationTreeForUpdate();

        // check to see if this node already exists
        try {
            // If the MetadataOverride root is missing, the next line throws. That error is caught,
            // the tree is released and the error is wrapped.
            CollaborationNode overrideRootNode = (CollaborationNode) collaborationTree.findFirstNode("MetadataOverride");

            CollaborationNode overrideChildNode = (CollaborationNode) overrideRootNode.findFirstNode(overrideId);
            // An existing node is reused, not duplicated, so an update edits the same node in
            // place.
            if (overrideChildNode == null) {
                overrideChildNode = new CollaborationNode(overrideId);
                overrideRootNode.addChildNode(overrideChildNode);
            }

            // The criteria is replaced on every call, for example AND(MetadataOverride ==
            // "override-7", ReceiverPartyId == "P1").
            SelectionCriteria criteria = buildCriteria(overrideId, optionalCriteria);
            overrideChildNode.setSelectionCriteria(criteria);

            for (Map.Entry<BuildingBlockType, Object> buildingBlock : buildingBlocks.entrySet()) {
                overrideChildNode.addBuildingBlock(buildingBlock.getKey(), buildingBlock.getValue());
            }

            collaborationManager.updateCollaborationTree(collaborationTree);

        } catch (Exception e) {
            collaborationManager.releaseCollaborationTree(collaborationTree);
            throw new MetadataOverrideException("Unable to set metadata override", e);
        }
    }

    /**
     * Removes the override.
     *
     * @param overrideId name of the override to remove
     * @return true if the override was removed, false if it didn't exist.
     */
    public static boolean removeOverride(String overrideId) throws MetadataOverrideException {
        // Stays false when no node has this id; that case is not an error.
        boolean removed = false;

        if (StringUtil.isNullEmptyOrBlank(overrideId)) {
            throw new MetadataOverrideException("The metadata value must not be empty");
        }
        CollaborationManager collaborationManager = CollaborationManager.getInstance();
        CollaborationNode collaborationTree = collaborationManager.getCollaborationTreeForUpdate();

        try {
            CollaborationNode overrideRootNode = (CollaborationNode) collaborationTree.findFirstNode("MetadataOverride");

            CollaborationNode overrideChildNode = (CollaborationNode) overrideRootNode.findFirstNode(overrideId);
            if (overrideChildNode == null) {

                if (logger.isDebugEnabled()) {
                    logger.debug("Tried to remove an override node that didn't exist, node name: " + overrideId);
                }
                // Nothing changed, so the tree is released rather than written back.
                collaborationManager.releaseCollaborationTree(collaborationTree);
            } else {
                overrideRootNode.removeChildNode(overrideChildNode);
                collaborationManager.updateCollaborationTree(collaborationTree);
                removed = true;
            }

        } catch (Exception e) {
            collaborationManager.releaseCollaborationTree(collaborationTree);
            throw new MetadataOverrideException("Unable to delete a metadata override", e);
        }


        return removed;
    }

    /**
     * Get a metadata override for the override Id passed in.
     *
     * @param nodeName override node name to find
     * @return null or a CollaborationNode (don't modify, use only as readonly)
     */
    public static CollaborationNode getOverride(String nodeName) {
        // Reads the shared read-only tree without taking the update lock. Changes to the returned
        // node are not written back.
        return (CollaborationNode) getReadonlyRootOverride().findFirstNode(nodeName);
    }

    /**
     * Checks for override by name
     *
     * @param overrideId overrideId to check for.
     * @return true/false if an override node was found that matches the overrideId passed in
     */
    public static boolean doesOverrideExist(String overrideId) {
        return getOverride(overrideId) != null;
    }

    /**
     * @return all the overridenodes (child nodes of them Root Override Node)
     */
    public static ArrayList<DecisionNode> getAllOverrides() {
        // The array is copied into a new list, so callers can change the list without touching the
        // node's children.
        return new ArrayList<DecisionNode>(Arrays.asList(getReadonlyRootOverride().getChildNodes()));
    }

    /*
      * Gets a list of collaboration nodes that were created to override metadata for the remote party.
      *
      * @param partyId The Party ID of the receiver used to find the override.
      */
    public static List<CollaborationNode> getAllOverridesForRemoteParty(String partyId) {
        ArrayList<CollaborationNode> foundNodes = new ArrayList<CollaborationNode>();
        CollaborationNode collaborationNode = getReadonlyRootOverride();
        if (collaborationNode != null) {
            DecisionNode[] nodes = collaborationNode.getChildNodes();
            for (DecisionNode node : nodes) {
                SelectionCriteria criteria = node.getSelectionCriteria();
                // Only AND criteria are looked into. The name check below skips the
                // MetadataOverride operand and keeps the ReceiverPartyId compare.
                if (criteria instanceof LogicalOperator) {
                    for (int i = 0; i < ((LogicalOperator) criteria).getOperandCount(); i++) {
                        SelectionCriteria subCriteria = ((LogicalOperator) criteria).getOperand(i);
                        if (subCriteria instanceof CompareOperator) {
                            Operand operandA = ((CompareOperator) subCriteria).getOperandA();
                            Operand operandB = ((CompareOperator) subCriteria).getOperandB();
                            if (operandA instanceof MetadataOperand && operandB instanceof ValueOperand) {
                                if ("ReceiverPartyId".equals(((MetadataOperand) operandA).getMetadataName())) {
                                    // partyId must not be null; it is dereferenced for every
                                    // candidate operand.
                                    if (partyId.equals(((ValueOperand) operandB).getValue())) {
                                        foundNodes.add((CollaborationNode) node);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundNodes;
    }

    /**
     * Finds and removes all metadata override for a given remoteparty id.
     *
     * @param partyId party id to remove metadata override for
     * @throws com.elronor.collaboration.rules.MetadataOverrideException
     *          on error.
     */
    public static void removeOverrideForRemoteParty(String partyId) throws MetadataOverrideException {
        // Matches are collected from the read-only tree first. Each removal then takes and updates
        // the tree on its own, so a failure partway through keeps the earlier removals.
        List<CollaborationNode> cn = MetadataOverrideHelper.getAllOverridesForRemoteParty(partyId);
        try {
            for (CollaborationNode cnode : cn) {
                removeOverride(cnode.getName());
            }
        } catch (Exception e) {
            throw new MetadataOverrideException("Unable to remove metadata override for Remote Party", e);
        }
    }

    /**
     * Finds and returns all metadata overrides that contain the given exchange point
     *
     * @param exchangePointOID string of exchange point oid
     * @return list of 0 to n collaboration nodes.
     */
    public static List<CollaborationNode> getAllOverridesContainingExchangePoint(String exchangePointOID) {
        ArrayList<CollaborationNode> foundNodes = new ArrayList<CollaborationNode>();

        DecisionNode[] nodes = getReadonlyRootOverride().getChildNodes();
        for (DecisionNode node : nodes) {
            // exchangePointOID must not be null. A node with no ExchangePoint block gives null and
            // never matches.
            if (exchangePointOID.equals(((CollaborationNode) node).getBuildingBlocks().get(BuildingBlockType.ExchangePoint.toString()))) {
                foundNodes.add((CollaborationNode) node);
            }
        }
        return foundNodes;
    }

    /**
     * Checks all metadata overrides to see if the exchangeoid passed in is already added to any existing input party.
     *
     * @param exchangePointOID exchange point to for during metadata checks
     * @return true/false if the exchange point exists
     */
    public static boolean doesExchangePointHaveOverride(String exchangePointOID) {
        // Scans every override on each call; nothing is cached.
        return MetadataOverrideHelper.getAllOverridesContainingExchangePoint(exchangePointOID).size() > 0;
    }

    /*
     * Creates the criteria needed to build an override the metadataName
     *
     * @param metadataValue   used to built the MetadataOverrideCriteria, serves as a hint to people walking the DAT of metadata overridden.
     * @param optionalCriteria used to pass in optional criteria from the metadata To be added to the basic override criteria.
     * @return Constructed Selection Criteria
     */
    private static SelectionCriteria buildCriteria(String metadataValue, SelectionCriteria optionalCriteria) {
        // this if the system metadata, not the userdefinded metadata
        CompareOperator baseCriteria = new CompareOperator(Operation.EQUALS, new MetadataOperand("MetadataOverride"), new ValueOperand(metadataValue));
        // Without optional criteria only the base compare is stored. With it, the base compare is
        // the first AND operand and the optional one the second.
        if (optionalCriteria == null) {
            return baseCriteria;
        }
        LogicalOperator complexCriteria = new LogicalOperator(Conjunctor.AND);
        complexCriteria.addOperand(baseCriteria);
        complexCriteria.addOperand(optionalCriteria);
        return complexCriteria;
    }

    private static CollaborationNode getReadonlyRootOverride() {
        // Read-only lookup; the update lock is not taken.
        return CollaborationManager.getInstance().getCollaborationTreeFindFirstNode("MetadataOverride");
    }

}
