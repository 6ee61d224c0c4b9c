package com.elronor.collaboration.metadata.management;

import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.LogicalOperationBuilder;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.AssignMetadataAction;
import com.elronor.collaboration.rules.actions.ParseXMLAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Static helpers that edit the custom metadata branch of an action tree, laid out as
 * CustomMetadataNodes > Custom > metadata name node > condition nodes. Methods that take a tree
 * leave checkout and commit to the caller.
 */
public final class CustomMetadataHelper {
    
    public static final Logger logger = Logger.getLogger(CustomMetadataHelper.class);
    
    /**
     * Constructor. Not accessible
     */
    private CustomMetadataHelper() {}

    /**
     * This method creates a Custom Metadata Node. The Metadata node is added to the
     * Custom Metadata Tree in ActionManager.
     * @param originalNodeId Original Node Id that is being modified. Can be null.
     * @param nodeName Name of the node or metadata that is being updated
     * @param criteriaMetadataNodeIds array of metadata node names to use in selection criteria
     * @param criteriaOperators array of operators to use when comparing values
     * @param criteriaValueTypes array of value types: constant, meta-data, hyper-link
     * @param criteriaValues array of metadata value to compare against
     * @param criteriaValueMetadataNodeIds array metadata node names
     * @param metadataSource the technique that will be used to populate the metadata node
     * @param metadataSourceInput details on how to populate the metdata node
     * @throws MissingCustomNodeException if missing node
     */
    public static void buildCustomMetadataNode(ActionNode tree, String originalNodeId, String nodeName,
            String criteriaMetadataNodeIds[], String criteriaOperators[], String criteriaValueTypes[],
            String criteriaValues[], String criteriaValueMetadataNodeIds[], String metadataSource,
            String metadataSourceInput[]) throws MissingCustomNodeException {
        if (logger.isDebugEnabled()) {
            logger.debug("buildCustomMetadataNode [" + nodeName + "]");
            if (criteriaMetadataNodeIds != null) {
                logger.debug("   criteriaMetadataNodeIds: " + Arrays.asList(criteriaMetadataNodeIds));
            }
            if (criteriaOperators != null) {
                logger.debug("   criteriaOperators: " + Arrays.asList(criteriaOperators));
            }
            if (criteriaValueTypes != null) {
                logger.debug("   criteriaValueTypes: " + Arrays.asList(criteriaValueTypes));
            }
            if (criteriaValues != null) {
                logger.debug("   criteriaValues: " + Arrays.asList(criteriaValues));
            }
            if (criteriaValueMetadataNodeIds != null) {
                logger.debug("   criteriaValueMetadataNodeIds: " + Arrays.asList(criteriaValueMetadataNodeIds));
            }
        }
        // Gives either an existing condition node with its actions cleared, or a new node attached
        // directly under Custom. A new node is therefore always moved by the parent check below
        // unless nodeName is "Custom".
        ActionNode conditionNode = getActionNode(tree, originalNodeId);
        // Stored criteria must be a LogicalOperator, otherwise this cast throws
        // ClassCastException.
        LogicalOperator criteria = (LogicalOperator) conditionNode.getSelectionCriteria();
        // A node without criteria gets freshly built ones; existing criteria go through
        // modifyCriteria and the result is stored back.
        if (criteria == null) {
            criteria = LogicalOperationBuilder.buildCriteria(criteriaMetadataNodeIds, criteriaValueTypes,
                    criteriaValues, criteriaValueMetadataNodeIds, criteriaOperators);
            conditionNode.setSelectionCriteria(criteria);
        } else {
            conditionNode.setSelectionCriteria(LogicalOperationBuilder.modifyCriteria(criteria,
                    criteriaMetadataNodeIds, criteriaValueTypes, criteriaValues, criteriaValueMetadataNodeIds,
                    criteriaOperators));

        }
        // Actions were cleared by getActionNode, so with a null source the node keeps criteria
        // only.
        if (metadataSource != null) {
            conditionNode.addAction(createCustomProcessingAction(metadataSource, metadataSourceInput, nodeName));
        }
        // Groups the condition node under a node named after the metadata, creating that group
        // under Custom if it does not exist yet.
        if (!conditionNode.getParent().getName().equals(nodeName)) {
            moveNodeInTree(tree, conditionNode, nodeName);
        }
    }

    /**
     * This method creates a Custom Processing Action item. If the type of
     * input is known to be XPath, then a ParseXMLAction is created. If the type
     * is known to be Constant, then a AssignMetadataAction is created
     * @param metadataSource the technique that will be used to populate the metadata node
     * @param metadataSourceInput details on how to populate the metadata node
     * @param nodeId Custom Metadata Node
     * @return Action
     */
    public static Action createCustomProcessingAction(String metadataSource,
        String metadataSourceInput[], String nodeId) {
        // metadataSourceInput is positional: index 0 holds the XPath expression and index 1 the
        // constant value. The array must be long enough for the chosen source. Matching is
        // case-sensitive, and a null metadataSource throws NullPointerException.
        if (isXPath(metadataSource)) {
            return new ParseXMLAction(nodeId, metadataSourceInput[0]);
        } else if (isSetMetadata(metadataSource)) {
            return new AssignMetadataAction(nodeId, metadataSourceInput[1]);
        }
        // Any other source name yields no action.
        return null;
    }

    /**
     * Determines if source is in XPath form
     * @param metadataSource
     * @return boolean
     */
    private static boolean isXPath(String metadataSource) {
        return metadataSource.equals("xpath");
    }

    /**
     * Determines if source is in Constant form
     * @param metadataSource
     * @return boolean
     */
    private static boolean isSetMetadata(String metadataSource) {
        return metadataSource.equals("constant");
    }

    /**
     * Moves the specifed node in the tree, removing it from its current
     * parent and placing it as a child of the
     * parent node specified with the nodeId.
     * @param tree the action tree
     * @param node The node in the tree to move
     * @param nodeId The node name of the node to
     * move the association to.
     * @throws MissingCustomNodeException
     */
    public static void moveNodeInTree(ActionNode tree, ActionNode node, String nodeId)
        throws MissingCustomNodeException {
        // The node must have a parent; an old parent other than Custom left with no children is
        // removed from its own parent.
        removeFromParent(node);

        // Searched only within Custom. The first node named nodeId becomes the parent; otherwise a
        // new group node of that name is created directly under Custom.
        DecisionNode parent = findNodeInCustomMetadataTree(tree, nodeId);
        if (null == parent) {
            DecisionNode custom = getCustomMetadataNode(tree);
            parent = new ActionNode(nodeId);
            custom.addChildNode(parent);
        }
        parent.addChildNode(node);
    }

    /**
     * Remove the node from the tree and cleans up the node it had as the
     * parent.
     * @param node the node to remove from the parent node
     */
    private static void removeFromParent(ActionNode node) {
        DecisionNode parent = node.getParent();
        parent.removeChildNode(node);
        // clean up the tree
        if (parent.getChildNodeCount() == 0 && !parent.getName().equals("Custom")) {
            // An emptied parent other than Custom is removed, which requires it to have a parent
            // of its own.
            parent.getParent().removeChildNode(parent);
        }
    }

    /**
     * This method creates n number of entries in a tree at the given node.
     * @param nodeIds - a list of strings denoting the metadata names to create
     * @throws MissingCustomNodeException if missing node
     */
    public static void buildNewCustomMetadataNodes(List nodeIds) throws MissingCustomNodeException {
        // Status messages go to a discarded ImportExportDetails, and the mode is UPDATE.
        buildNewCustomMetadataNodes(nodeIds, new ImportExportDetails(), ImportMode.UPDATE);
    }

    /**
     * This method creates n number of entries in a tree at the given node.
     * @param nodeIds - a list of strings denoting the metadata names to create.
     * @param details an instance of ImportExportDetails to contain any status messages.
     * @param importMode the import mode.
     * @throws MissingCustomNodeException if missing node
     */
    public static void buildNewCustomMetadataNodes(List nodeIds, ImportExportDetails details,
        ImportMode importMode) throws MissingCustomNodeException {
        // Each non-blank name gets its own checkout and commit, so a failure on one name leaves
        // earlier names already committed. Elements must be Strings or the cast throws
        // ClassCastException; null and blank entries are skipped.
        for (Object nodeId : nodeIds) {
            String strNodeId = (String) nodeId;
            ActionNode actionTree = null;
            if (StringUtils.isNotBlank((strNodeId))) {
                try {
                    actionTree = ActionManager.getInstance().getActionTreeForUpdate();
                    buildNewCustomMetadataNode(actionTree, strNodeId, details);
                    ActionManager.getInstance().updateActionTree(actionTree);
                } catch (MissingCustomNodeException exception) {
                    // The checked-out tree is handed back through releaseActionTree instead of
                    // being committed, and then the exception is rethrown.
                    if (actionTree != null) {
                        ActionManager.getInstance().releaseActionTree(actionTree);
                    }
                    throw exception;
                }
            }
        }
    }

    /**
     * This method creates a new entry in the tree at the given node.
     * @param parentId - the unique string ID of the metadata entry.
     * @return the unique string ID of the new node.
     * @throws MissingCustomNodeException if missing node
     */
    public static String buildNewCustomMetadataNode(ActionNode tree, String parentId)
        throws MissingCustomNodeException {
        // Status messages go to a discarded ImportExportDetails.
        return buildNewCustomMetadataNode(tree, parentId, new ImportExportDetails());
    }

    /**
     * This method creates a new entry in the tree at the given node.
     * @param parentId - the unique string ID of the metadata entry.
     * @param details an instance of ImportExportDetails to contain any status messages.
     * @return the unique string ID of the new node.
     * @throws MissingCustomNodeException if missing node
     */
    public static String buildNewCustomMetadataNode(ActionNode tree, String parentId,
            ImportExportDetails details) throws MissingCustomNodeException {

        // The group node named parentId is looked up only within Custom and is created there if
        // absent.
        DecisionNode parent = findNodeInCustomMetadataTree(tree, parentId);
        if (null == parent) {
            parent = new ActionNode(parentId);
            getCustomMetadataNode(tree).addChildNode(parent);
        }
        // The child takes the name given by the no-argument ActionNode constructor, and that name
        // is what this method returns.
        ActionNode node = new ActionNode();
        parent.addChildNode(node);

        details.info("added child node [" + node.getName() + "] to ActionNode [" + parent.getName() + "]");

        return node.getName();
    }

    /**
     * This method removes a custom metadata node from the action tree.
     * @param metadataName The name of the metadata to remove
     * @throws MissingCustomNodeException if missing node
     */
    public static void removeDefinition(String metadataName) throws MissingCustomNodeException {
        // The tree is checked out for update, so every exit must either commit it with
        // updateActionTree or hand it back with releaseActionTree.
        ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
        DecisionNode node;
        try {
            node = findNodeInCustomMetadataTree(tree, metadataName);
        } catch (MissingCustomNodeException exception) {
            ActionManager.getInstance().releaseActionTree(tree);
            throw exception;
        }
        if (node == null) {
            // Hand the tree back before throwing; nothing has been changed.
            ActionManager.getInstance().releaseActionTree(tree);
            throw new MissingCustomNodeException("collaboration.MissingNode", "Missing node '" + metadataName
                    + "");
        }
        DecisionNode parent = node.getParent();
        parent.removeChildNode(node);

        // clean up the tree
        if (parent.getChildNodeCount() == 0 && !parent.getName().equals("Custom")) {
            // An emptied group node is pruned, but Custom is kept even when empty because
            // getCustomMetadataNode throws once it cannot find it.
            parent.getParent().removeChildNode(parent);
        }
        ActionManager.getInstance().updateActionTree(tree);
    }

    /**
     * This method removes a custom metadata node from the action tree.
     * @param metadataName The name of the metadata to remove
     */
    public static void removeDefinition(ActionNode tree, String metadataName) throws MissingCustomNodeException {
        // Same as removeDefinition(String) but on a caller-owned tree: nothing is checked out,
        // committed or released here.
        DecisionNode node = findNodeInCustomMetadataTree(tree, metadataName);
        if (node == null) {
            throw new MissingCustomNodeException("collaboration.MissingNode", "Missing node '" + metadataName
                    + "");
        }
        DecisionNode parent = node.getParent();
        parent.removeChildNode(node);

        // clean up the tree
        if (parent.getChildNodeCount() == 0 && !parent.getName().equals("Custom")) {
            parent.getParent().removeChildNode(parent);
        }
    }

    /**
     * This method return an array of metadata node names, that are under the
     * custom metadata node, 'Custom'. It will build a list from all the metadata
     * nodes that are found.
     * @return a String array of the unique node names in the custom metadata node
     * in the action tree.
     */
    public static String[] getAllUniqueNames() {
        List<String> resultNames = new ArrayList<String>();
        // Takes the first node named "Custom" anywhere in the tree from getActionTree; without one
        // the result is an empty array.
        DecisionNode decisionNode = getDecisionNode("Custom");
        if (decisionNode != null) {
            DecisionNode nodes[] = decisionNode.getChildNodes();
            for (DecisionNode node : nodes) {
                String nodeName = node.getName();
                // Group names may repeat, so each is listed once, in first-seen order.
                if (!resultNames.contains(nodeName)) {
                    resultNames.add(nodeName);
                }
            }
        }
        return resultNames.toArray(new String[resultNames.size()]);
    }

    /**
     * Returns the current ActionTree for this instance.
     * @return the current ActionTree
     */
    public static ActionNode getActionTree() {
        return ActionManager.getInstance().getActionTree();
    }

    /**
     * Returns a decision node from the collaboration's tree
     * @param nodeId The node name of the node to find.
     * @return the desired node if found, otherwise <code>null</code>;
     * the whole tree if <code>nodeId</code> is blank.
     */
    public static DecisionNode getDecisionNode(String nodeId) {
        ActionNode tree = getActionTree();

        // A blank name (null, empty or whitespace) returns the root itself.
        if (StringUtils.isBlank(nodeId)) {
            return tree;
        } else {
            return tree.findFirstNode(nodeId);
        }
    }
    
    /**
     * This method returns an array of all decision nodes from the collaboration's
     * action tree with the given node name. If the node name is blank, the
     * returned array holds only the root node of the tree.
     * @param nodeId The node name of the nodes to return
     * @return an array of decision nodes from the collaboration as specified
     * criteria.
     */
    public static DecisionNode[] getDecisionNodes(String nodeId) {
        DecisionNode treeNode[];
        ActionNode tree = getActionTree();

        // A blank name yields the root wrapped in a one-element array; otherwise the result is
        // whatever findNode returns.
        if (StringUtils.isBlank(nodeId)) {
            treeNode = new DecisionNode[] {tree};
        } else {
            DecisionNode resultNodes[] = tree.findNode(nodeId);
            treeNode = resultNodes;
        }
        return treeNode;
    }

    /**
     * This method returns the first node in the 'Custom' decision node branch
     * with the given name. The branch sits in the tree like:
     * <br>
     * CustomMetadataNodes
     * <br>
     * Custom
     * <br>
     * --&lt;found decision node&gt;
     * @param tree the action tree
     * @param nodeId The node name of the node to find.
     * @return the desired node if found, otherwise <code>null</code>.
     * @throws MissingCustomNodeException if missing node
     */
    public static DecisionNode findNodeInCustomMetadataTree(ActionNode tree, String nodeId)
        throws MissingCustomNodeException {
        // Throws if CustomMetadataNodes or Custom is missing; returns null if only nodeId is
        // absent.
        return getCustomMetadataNode(tree).findFirstNode(nodeId);
    }

    /**
     * This method either creates a new node if given no originalNodeId,
     * or returns the node based on the given originalNodeId with all its
     * actions removed.
     * @param tree the action tree
     * @param originalNodeId The unique string ID of the node to find
     * @return the updated ActionNode
     * @throws MissingCustomNodeException if missing node
     */
    public static ActionNode getActionNode(ActionNode tree, String originalNodeId)
        throws MissingCustomNodeException {
        ActionNode actionNode;
        if (originalNodeId != null) {
            // The cast requires nodes found in the Custom branch to be ActionNodes.
            actionNode = (ActionNode) findNodeInCustomMetadataTree(tree, originalNodeId);
            if (actionNode == null) {
                throw new MissingCustomNodeException("collaboration.MissingNode", "Missing node '"
                        + originalNodeId + "' from tree '");
            }
            // Existing actions are dropped so the caller can attach the new one without
            // duplicates.
            actionNode.removeAllActions();
        } else {
            actionNode = new ActionNode();
            getCustomMetadataNode(tree).addChildNode(actionNode);
        }
        return actionNode;
    }

    /**
     * This method returns the first node in the 'CustomActionNodes' decision node
     * branch with the given name. The branch sits in the tree like:
     * <br>
     * CustomActionNodes
     * <br>
     * --&lt;found decision node&gt;
     * <br>
     * @param nodeId The node name of the node to find.
     * @return the desired node if found, otherwise <code>null</code>.
     * @throws MissingCustomNodeException if missing node
     */
    public static DecisionNode findNodeInCustomActionTree(ActionNode tree, String nodeId)
        throws MissingCustomNodeException {
        return getCustomActionNode(tree).findFirstNode(nodeId);
    }

    /**
     * This method returns the 'CustomActionNodes' decision node of the
     * current action tree.
     * @return the desired node.
     * @throws MissingCustomNodeException if missing node
     */
    public static DecisionNode getCustomActionNode() throws MissingCustomNodeException {
        return getCustomActionNode(getActionTree());
    }

    /**
     * This method returns the 'CustomActionNodes' decision node of the
     * given tree.
     * @param tree the action tree
     * @return the desired node.
     * @throws MissingCustomNodeException if missing node
     */
    public static DecisionNode getCustomActionNode(ActionNode tree) throws MissingCustomNodeException {
        DecisionNode node = getCustomActionNodeParent(tree);
        if (node == null) {
            throw new MissingCustomNodeException("collaboration.MissingNode", "Missing node 'Custom' "
                + "from tree '");
        }
        return node;
    }

    /**
     * This method looks up the 'CustomActionNodes' decision node.
     * @param tree the action tree to parse
     * @return the desired node if found, otherwise <code>null</code>.
     */
    private static DecisionNode getCustomActionNodeParent(ActionNode tree) {
        // Searched anywhere in the tree; the first match wins.
        return tree.findFirstNode("CustomActionNodes");
    }

    /**
     * This method returns the 'Custom' decision node in 
     * metadata. The branch sits in the tree like:
     * <br>
     * CustomMetadataNodes
     * <br>
     * Custom
     * <br>
     * --&lt;child(ren) decision node(s)&gt;
     * <br>
     * @param tree the action tree
     * @return the desired node.
     * @throws MissingCustomNodeException if missing node
     */
    public static DecisionNode getCustomMetadataNode(ActionNode tree) throws MissingCustomNodeException {
        DecisionNode node = null;
        // Custom is looked up only beneath CustomMetadataNodes. A missing CustomMetadataNodes
        // throws with code collaboration.MissingRequiredNode, and a missing Custom throws with
        // collaboration.MissingNode.
        node = getCustomMetadataNodeParent(tree).findFirstNode("Custom");
        if (node == null) {
            throw new MissingCustomNodeException("collaboration.MissingNode", "Missing node 'Custom' "
                    + "from tree.");
        }
        return node;
    }

    /**
     * This method returns the 'CustomMetadataNodes' node, the parent of the
     * 'Custom' decision node branch.
     * @param tree the action tree
     * @return the desired node.
     * @throws MissingCustomNodeException if missing node
     */
    private static DecisionNode getCustomMetadataNodeParent(ActionNode tree)
            throws MissingCustomNodeException {
        DecisionNode node;
        node = tree.findFirstNode("CustomMetadataNodes");
        if (node == null) {
            throw new MissingCustomNodeException("collaboration.MissingRequiredNode",
                    "Missing node 'CustomMetadataNodes'");
        }

        return node;
    }

    /**
     * @param nodeId The node name of the node
     * @return the names of the decision nodes that meet the specifed
     * criteria. Will have no elements if none match.
     */
    public static String[] getDecisionNodeNamesWithCriteriaOrAction(String nodeId) {
        List<String> resultNames = new ArrayList<String>();
        DecisionNode customNode = getDecisionNode("Custom");
        // Only the direct children of the first node named nodeId under the first "Custom" are
        // examined.
        DecisionNode splitNodes = customNode == null ? null : customNode.findFirstNode(nodeId);
        if (splitNodes != null) {
            DecisionNode nodes[] = splitNodes.getChildNodes();
            for (DecisionNode node : nodes) {
                String nodeName = node.getName();
                if (doesNodeContainCriteriaOrAction(node) && !resultNames.contains(nodeName)) {
                    resultNames.add(nodeName);
                }
            }
        }
        return resultNames.toArray(new String[resultNames.size()]);
    }

    /**
     * This method returns all of the decision nodes which have selection
     * criteria set or at least one action associated with them. If no
     * results are found, an array of size 0 will be returned.
     * @param nodeId - the name of the nodes to find.
     * @return an array of node matches.
     */
    public static DecisionNode[] getDecisionNodesWithCriteriaOrAction(String nodeId) {
        List<DecisionNode> results = new ArrayList<DecisionNode>();
        DecisionNode customNode = getDecisionNode("Custom");
        // Same search as getDecisionNodeNamesWithCriteriaOrAction, but every matching node is
        // kept, including nodes that share a name.
        DecisionNode dnArray = customNode == null ? null : customNode.findFirstNode(nodeId);
        if (dnArray != null) {
            DecisionNode nodes[] = dnArray.getChildNodes();
            for (DecisionNode node : nodes) {
                if (doesNodeContainCriteriaOrAction(node)) {
                    results.add(node);
                }
            }
        }
        return results.toArray(new DecisionNode[] {});
    }

    /**
     * This method returns all of the children of the first decision node which
     * matches the given metadataName.
     * @param metadataName - the of the nodes to find.
     * @return an array of node matches.
     */
    public static DecisionNode[] getDecisionNodeChildren(String metadataName) {
        DecisionNode[] nodes = getDecisionNodes(metadataName);
        // Only the first match's children are returned; a blank name means the root's children.
        if (nodes.length > 0) {
            return nodes[0].getChildNodes();
        } else {
            return new DecisionNode[0];
        }
    }

    /**
     * @param node The node to test
     * @return <code>true</code> if contains criteria or one or more actions.
     */
    public static boolean doesNodeContainCriteriaOrAction(DecisionNode node) {
        boolean hasCriteriaOrAction = false;
        if (node.getSelectionCriteria() != null) {
            hasCriteriaOrAction = true;
        }
        // Actions count only for ActionNode instances; other DecisionNodes qualify through
        // criteria alone.
        if (node instanceof ActionNode) {
            ActionNode aNode = (ActionNode) node;
            if (aNode.getActionCount() != 0) {
                hasCriteriaOrAction = true;
            }
        }
        return hasCriteriaOrAction;
    }
}
