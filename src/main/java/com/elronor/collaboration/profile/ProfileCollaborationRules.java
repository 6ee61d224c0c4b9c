package com.elronor.collaboration.profile;

import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.InCategoryOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;

import java.util.Iterator;

import org.dom4j.Element;

/**
 * Base for the import and export rules: init resolves the collaboration tree nodes for one node
 * type and ID set, and creates missing partner, category and delivery nodes.
 */
public class ProfileCollaborationRules {

    /** if this is used for the whole sub tree, without a community. */
    protected static final int NODE_TYPE_DEFAULT = 0;

    /** if this is used for exporting a community. */
    public static final int NODE_TYPE_COMMUNITY = 1;
    
    /** if this is used for exporting a partner. */
    protected static final int NODE_TYPE_PARTNER = 2;

    /** if this is used for exporting a category. */
    protected static final int NODE_TYPE_CATEGORY = 3;

    /** if this is used for exporting a partner delivery exchange. */
    protected static final int NODE_TYPE_DELIVERY = 4;
    
    /** if this is used for importing / exporting a metadata override. */
    protected static final int NODE_TYPE_OVERRIDE = 69;

    // Root node for collaboration rules
    protected Element collabRulesRoot;

    // The collaboration tree
    protected CollaborationNode collaborationTree;

    // Last node found on the collaboration settings collaboration tree
    protected CollaborationNode theCollaborationNode;

    // Root node for the MDN processing portion of the collaboration tree
    protected CollaborationNode theMdnProcessingNode;

    // Root node for the metadata override portion of the collaboration tree
    protected CollaborationNode theMetadataOverrideRootNode;
    
    // The ID of the community involved in the metadata override
    protected String communityId;
    
    // The ID of the partner involved in the metadata override
    protected String partnerId;
    
    // The ID of the category involved in the metadata override
    protected String categoryId;
    
    // The ID of the delivery Exchange involved in the metadata override
    protected String deliveryId;
    
    // The node type of the metadata override.
    protected int nodeType;
    
    // The details of the import or export action.
    protected ImportExportDetails details;

    // Utility for import/export
    protected ProfileIoUtil util;

    /**
     * Initializes the import and export rules.
     *
     * @param nodeType The node type.
     * @param nodeIds These are passed in as various ID's based on the NODE_TYPE constants:
     *        For NODE_TYPE_COMMUNITY:  the community id is required one array element.
     *        For NODE_TYPE_PARTNER:  the community and the partner Id.
     *        For NODE_TYPE_CATEGORY:  the community and the category Id.
     *        For NODE_TYPE_DELIVERY:  the community, the partner and the delivery Id.
     *        For NODE_TYPE_OVERRIDE:  the partner Id.
     */
    protected void init(int nodeType, String... nodeIds) throws CollaborationManagerException {
        this.details = new ImportExportDetails();
        util  = new ProfileIoUtil(this.details, false);
        this.nodeType  = nodeType;

        // Set up IDs for later use.
        if (nodeIds.length > 0) {
            if (nodeType == NODE_TYPE_OVERRIDE) {
                this.partnerId = nodeIds[0];
                
            } else {
                this.communityId = nodeIds[0];
            }
        }
        if (nodeIds.length > 1) {
            if (nodeType == NODE_TYPE_CATEGORY) {
                this.categoryId = nodeIds[1];
                
            } else {
                this.partnerId = nodeIds[1];
            }
        }

        if (nodeIds.length > 2) {
            this.deliveryId = nodeIds[2];
        }
        
        // Get the collaboration tree
        if (this instanceof ImportCollaborationRules) {
            collaborationTree = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
            
        } else {
            collaborationTree = CollaborationManager.getInstance().getCollaborationTree();
        }

        // Get required nodes based on node type
        if (nodeType != NODE_TYPE_OVERRIDE) {

            // The same node type and IDs are resolved under both the normal and the MDN processing
            // subtrees.
            boolean nodesResolved = false;
            try {
                this.theCollaborationNode = this.findNode(collaborationTree, "NormalMessageProcessing");

                this.theMdnProcessingNode = this.findNode(collaborationTree, "MdnProcessing");
                nodesResolved = true;
            } finally {
                if (!nodesResolved && this instanceof ImportCollaborationRules) {
                    CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
                }
            }

            if (theCollaborationNode == null || theMdnProcessingNode == null) {

                // Release before throwing so a failed init does not leave the update tree held.
                if (this instanceof ImportCollaborationRules) {
                    CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
                }
                throw new CollaborationManagerException("Error retrieving Collaboration node");
            }
        } else {
            // Find the metadata override node under the collaboration tree
            this.theMetadataOverrideRootNode = (CollaborationNode) collaborationTree.findFirstNode("MetadataOverride");
            if (this.theMetadataOverrideRootNode == null) {
                if (this instanceof ImportCollaborationRules) {
                    CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
                }
                throw new CollaborationManagerException("Error retrieving Collaboration metadata override node");
            }
        }
    }

    /**
     * Finds a node based on the configured node type and id.
     *
     * @param tree The collaboration tree.
     * @param subTree The node we are looking to find.
     */
    @edu.umd.cs.findbugs.annotations.SuppressWarnings(value="RCN_REDUNDANT_NULLCHECK_OF_NONNULL_VALUE", justification="the partnerNode could be null if no node was found in ExportCollaborationRules.")
    private CollaborationNode findNode(CollaborationNode tree, String subTree)
        throws CollaborationManagerException {

        CollaborationNode foundNode;

        // A missing top-level subtree is treated as a programming error, so it raises an unchecked
        // exception rather than CollaborationManagerException.
        CollaborationNode subTreeNode = (CollaborationNode) tree.findFirstNode(subTree);
        if (subTreeNode == null) {
            throw new IllegalStateException("Unable to find node named \"" + subTree
                    + "\" in tree named \"" + tree.getName() + '"');
        }

        // NODE_TYPE_OVERRIDE falls to the default case and throws; init never calls findNode for
        // that type.
        switch (this.nodeType) {

            case NODE_TYPE_DEFAULT:
                foundNode = subTreeNode;
                break;

            case NODE_TYPE_COMMUNITY:
                foundNode = getCommunityNode(subTreeNode);
                break;

            case NODE_TYPE_PARTNER:
                CollaborationNode communityNode = getCommunityNode(subTreeNode);
                foundNode = getPartnerNode(communityNode);
                break;

            case NODE_TYPE_CATEGORY:
                communityNode = getCommunityNode(subTreeNode);
                foundNode = getCategoryNode(communityNode);
                break;

            case NODE_TYPE_DELIVERY:
                communityNode = getCommunityNode(subTreeNode);
                CollaborationNode partnerNode = getPartnerNode(communityNode);
                // getPartnerNode is protected and may be overridden to return null. A null partner
                // gives a null result, which init reports as an error.
                foundNode = partnerNode != null ? getPartnerDeliveryExchangeNode(partnerNode) : null;
                break;

            default:
                throw new IllegalStateException("An unknown node type " +
                        "of '" + this.nodeType + "' was requested");
        }

        return foundNode;
    }

    private CollaborationNode getCommunityNode(CollaborationNode tree) throws CollaborationManagerException {
        CollaborationNode community;
        // The community must be a direct child of the subtree. Unlike partner, category and
        // delivery nodes, it is never created.
        community = (CollaborationNode) tree.findFirstChild(this.communityId);
        if (community == null) {
            throw new CollaborationManagerException(
                    "Error setting collaboration settings.  Could not find "
                    + "community node with id: " + this.communityId
                    + " in the collaboration tree.");
        }
        return community;
    }

    protected CollaborationNode getPartnerNode(CollaborationNode community) {
        // An existing partner node is reused; otherwise a new one is appended to the community.
        CollaborationNode partnerNode = (CollaborationNode) community.findFirstNode(this.partnerId);
        return partnerNode != null ? partnerNode : createPartnerNode(community);
    }

    /**
     * The new node selects messages whose ReceiverPartyId equals the partner ID, and it is added
     * as the community's last child.
     */
    private CollaborationNode createPartnerNode(CollaborationNode community) {
        Operation oper = Operation.EQUALS;
        MetadataOperand meta = new MetadataOperand("ReceiverPartyId");
        ValueOperand value = new ValueOperand(this.partnerId);
        CompareOperator co = new CompareOperator(oper, meta, value);
        CollaborationNode returnNode = new CollaborationNode(this.partnerId);
        returnNode.setSelectionCriteria(co);
        community.addChildNode(returnNode);
        return returnNode;
    }

    protected CollaborationNode getCategoryNode(CollaborationNode community) {
        CollaborationNode categoryRootNode = this.getCategoryRootNode(community);
        CollaborationNode returnNode = (CollaborationNode) categoryRootNode.findFirstNode(this.categoryId);
        return returnNode != null ? returnNode : createCategoryNode(categoryRootNode);
    }

    /**
     * The new category node selects messages whose ReceiverPartyId is in the category, and it is
     * appended under ByCategory.
     */
    private CollaborationNode createCategoryNode(CollaborationNode categoryRoot) {
         MetadataOperand metaData = new MetadataOperand("ReceiverPartyId");
                    ValueOperand valueOperand = new ValueOperand(this.categoryId);
                    InCategoryOperator inCategoryCriteria = new InCategoryOperator(metaData, valueOperand);
                    CollaborationNode categoryNode = new CollaborationNode(this.categoryId);
                    categoryNode.setSelectionCriteria(inCategoryCriteria);
                    categoryRoot.addChildNode(categoryNode);
                    return categoryNode;
    }

    protected CollaborationNode getCategoryRootNode(CollaborationNode community) {
        CollaborationNode categoryRootNode = (CollaborationNode) community.findFirstChild("ByCategory");
        return categoryRootNode != null ? categoryRootNode : createCategoryRootNode(community);
    }

    private CollaborationNode createCategoryRootNode(CollaborationNode community) {
        // "ByCategory" Node not found, create it.
        CollaborationNode categoryRootNode = new CollaborationNode("ByCategory");

        // Order of child nodes is important
        if ((community.getChildNodeCount() > 0) && community.getChildNode(0).getName().equals("As2Mdns")) {
            community.addChildNode(1, categoryRootNode);
        } else {
            community.addChildNode(0, categoryRootNode);
        }
        
        return categoryRootNode;
    }

    protected CollaborationNode getPartnerDeliveryExchangeNode(CollaborationNode partner) {
        CollaborationNode returnNode = (CollaborationNode) partner.findFirstNode(this.deliveryId);
        return returnNode != null ? returnNode : createPartnerDeliveryExchangeNode(partner);
    }

    /**
     * The new delivery node selects messages whose DeliveryExchangeId equals the delivery ID, and
     * it is appended under the partner.
     */
    private CollaborationNode createPartnerDeliveryExchangeNode(CollaborationNode partner) {
        MetadataOperand meta = new MetadataOperand("DeliveryExchangeId");
        Operation oper = Operation.EQUALS;
        ValueOperand value = new ValueOperand(this.deliveryId);
        CompareOperator co = new CompareOperator(oper, meta, value);
        CollaborationNode returnNode = new CollaborationNode(this.deliveryId);
        returnNode.setSelectionCriteria(co);
        partner.addChildNode(returnNode);
        return returnNode;
    }
    
    /**
     * Retrieve a child from a parent by its ID.
     *
     * @param parent The parent node.
     * @param childID The child ID for which we want to search.
     * @return The child node or null if no matching node is found.
     */
    protected CollaborationNode findChild(CollaborationNode parent, String childID) {
        // Only direct children are checked, by exact name, and the first match wins. A match that
        // is not a CollaborationNode fails on the cast.
        Iterator<DecisionNode> iChild = java.util.Arrays.asList(parent.getChildNodes()).iterator();
        CollaborationNode returnNode = null;
        DecisionNode thisNode;
        boolean nodeFound = false;

        while (!nodeFound && iChild.hasNext()) {
            thisNode = iChild.next();
            if (thisNode.getName().equals(childID)) {
                nodeFound = true;
                returnNode = (CollaborationNode) thisNode;
            }
        }

        return returnNode;
    }
}
