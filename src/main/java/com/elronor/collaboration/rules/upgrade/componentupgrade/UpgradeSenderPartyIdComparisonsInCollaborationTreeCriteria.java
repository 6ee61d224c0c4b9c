/*
 * Rewrites equality tests in the collaboration tree's selection criteria so that a match on a
 * sender party also matches a message whose SenderSponsorPartyId holds the same value.
 * executeUpgrade takes the tree for update and walks the MdnProcessing and NormalMessageProcessing
 * subtrees. It descends only through child nodes whose names are existing Party ids, which it
 * looks up through the entity manager stored on the instance. Each node's criteria is rebuilt
 * recursively and replaced when anything changed, and the count of replaced nodes decides whether
 * the tree is saved or only released. A criteria tree that already compares SenderSponsorPartyId
 * is left as it is, so running the upgrade again changes nothing.
 */
package com.elronor.collaboration.rules.upgrade.componentupgrade;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.Conjunctor;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.persistence.LegacyQuery;
import com.elronor.persistence.upgrade.componentupgrade.ComponentUpgradeItem;
import com.elronor.persistence.util.PersistenceUtil;

import java.sql.Connection;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;

public class UpgradeSenderPartyIdComparisonsInCollaborationTreeCriteria extends ComponentUpgradeItem
{
    /**
     * Set at the start of executeUpgrade and read by isPartyId; it is null before that, so the
     * helper methods only work during an upgrade run.
     */
    private EntityManager entityManager = null;
    private static final Logger logger =
        Logger
            .getLogger("com.elronor.collaboration.rules.upgrade.componentupgrade.UpgradeSenderPartyIdComparisonsInCollaborationTreeCriteria");
    
    public UpgradeSenderPartyIdComparisonsInCollaborationTreeCriteria()
    {
        super();
        
    }
    
    public String getSchemaName()
    {
        return "Collaboration";
    }
    
    public String getVersion()
    {
        return "5.9.0.0.0.4219";
    }
    
    public void executeUpgrade(EntityManager entityManager, Connection connection) throws Exception
    {
        logger.info("Upgrading SenderPartyId comparisons in collaboration tree criteria");
        this.entityManager  = entityManager;
        CollaborationManager manager = CollaborationManager.getInstance();
        CollaborationNode tree = manager.getCollaborationTreeForUpdate();
        
        // Counts nodes whose criteria were replaced, not single comparisons: a node with three
        // rewritten comparisons adds 1.
        int changesMade = 0;
        boolean done = false;
        try
        {
            // When findFirstNode finds no such subtree and returns null, processSubtree
            // contributes 0.
            changesMade += processSubtree(tree.findFirstNode("MdnProcessing"));
            changesMade += processSubtree(tree.findFirstNode("NormalMessageProcessing"));
            // done becomes true only after both subtrees finish. An exception from isPartyId
            // leaves it false, so the finally block releases the tree instead of saving it while
            // the exception still propagates.
            done = true;
        }
        finally
        {
            // Log the results
            logger.info("Upgraded " + changesMade + " SenderPartyId comparisons in collaboration tree criteria");
            if(!done)
            {
                logger.warn("Upgrade of SenderPartyId comparisons in collaboration tree criteria did not complete successfully, all changes will be rolled back");
            }
            // The tree is saved only when at least one node changed and nothing failed; every
            // other path releases it, so each run ends by either updating or releasing the tree it
            // took.
            if(changesMade > 0 && done)
            {
                // Changes made so update the tree
                manager.updateCollaborationTree(tree);
            }
            else
            {
                // No changes made so don't update the tree
                manager.releaseCollaborationTree(tree);
            }
        }
    }
    
    private int processSubtree(DecisionNode tree)
    {
        // The root node itself is never checked as a party node; its name starts the
        // colon-separated path used in log messages.
        return tree == null ? 0 : processSubtree(tree, tree.getName());
    }
    
    private int processSubtree(DecisionNode tree, String treeName)
    {
        if(tree == null)
        {
            return 0;
        }
        
        if(logger.isDebugEnabled())
        {
            logger.debug("Processing subtree " + treeName);
        }
        
        int changesMade = 0;
        // Only children whose names are existing party ids are visited, and the recursion
        // continues from them alone, so anything below a non-party child is never examined. Each
        // child name costs one database query.
        for(DecisionNode child : tree.getChildNodes())
        {
            if(isPartyId(child.getName()))
            {
                changesMade += processPartyNode(child, treeName + ':' + child.getName());
            }
        }
        return changesMade;
    }
    
    private int processPartyNode(DecisionNode node, String nodeName)
    {
        if(logger.isDebugEnabled())
        {
            logger.debug("Processing party node " + nodeName);
        }
        
        // The node's own criteria is handled before its children and the counts add up; for
        // example, a changed node with two changed party children yields 3.
        int changesMade = processCriteria(node, nodeName);
        changesMade += processSubtree(node, nodeName);
        return changesMade;
    }
    
    private int processCriteria(DecisionNode node, String nodeName)
    {
        SelectionCriteria criteria = node.getSelectionCriteria();
        
        if(criteria == null)
        {
            return 0;
        }
        
        if(logger.isDebugEnabled())
        {
            logger.debug("Processing selection criteria for node " + nodeName + ": " + criteria);
        }
        
        // Null means nothing needed changing, either because no comparison matched or because the
        // criteria was already upgraded.
        SelectionCriteria newCriteria = processCriteria(criteria);
        
        if(newCriteria == null)
        {
            return 0;
        }
        
        if(logger.isDebugEnabled())
        {
            logger.debug("Replacing selection criteria for node " + nodeName + ": " + newCriteria);
        }
        
        node.setSelectionCriteria(newCriteria);
        
        return 1;
    }
    
    private SelectionCriteria processCriteria(SelectionCriteria criteria)
    {        
        if(criteria instanceof LogicalOperator)
        {
            return processLogicalOperator((LogicalOperator)criteria);
        }
        else if(criteria instanceof CompareOperator)
        {
            return processCompareOperator((CompareOperator)criteria);
        }
        else
        {
            // Criteria of any other kind are left unchanged.
            return null;
        }
    }
    
    /**
     * Returns a new operator with the same conjunctor, or null when no operand changed or the
     * subtree already holds a SenderSponsorPartyId comparison. Unchanged operands are added as
     * copies.
     */
    private SelectionCriteria processLogicalOperator(LogicalOperator operator)
    {
        // Check for already been upgraded    
        if(hasAlreadyBeenUpgraded(operator))
        {
            return null;
        }
        
        boolean changed = false;
        
        LogicalOperator newOperator = new LogicalOperator(operator.getConjunctor());
        for(int i = 0; i < operator.getOperandCount(); i++)
        {
            SelectionCriteria oldOperand = operator.getOperand(i);
            SelectionCriteria newOperand = processCriteria(operator.getOperand(i));
            if(newOperand != null)
            {
                changed = true;
                newOperator.addOperand(newOperand);
            }
            else
            {
                newOperator.addOperand((SelectionCriteria)oldOperand.copy());
            }
        }
        // Null when nothing changed, so the caller keeps the original criteria and does not count
        // the node.
        return changed ? newOperator : null;
    }
    
    private SelectionCriteria processCompareOperator(CompareOperator operator)
    {
        if(!operator.getOperation().equals(Operation.EQUALS))
        {
            return null;
        }
        
        Operand opA = operator.getOperandA();
        Operand opB = operator.getOperandB();

        SelectionCriteria newCriteria = null;
        // For value == metadata the rewritten comparison puts the metadata operand first. A
        // comparison of two metadata operands or two value operands yields null.
        if(opA instanceof MetadataOperand && opB instanceof ValueOperand)
        {
            newCriteria = checkCompare((MetadataOperand)opA, (ValueOperand)opB);
        }
        else if(opB instanceof MetadataOperand && opA instanceof ValueOperand)
        {
            newCriteria = checkCompare((MetadataOperand)opB, (ValueOperand)opA);
        }
        return newCriteria;
    }
    
    /**
     * Builds (metadata == value) OR (SenderSponsorPartyId == value); for example, SenderPartyId ==
     * P1 becomes SenderPartyId == P1 OR SenderSponsorPartyId == P1.
     */
    private SelectionCriteria checkCompare(MetadataOperand metadata, ValueOperand value)
    {
        
        // Make sure we have a compare on SenderPartyId or to a party id
        if(!"SenderPartyId".equals(metadata.getMetadataName()) &&
           !isPartyId(value.getValue()))
        {
            // Null only when the metadata name is not SenderPartyId and the value is not an
            // existing party id; either condition alone is enough for a rewrite, so OrderId == P1
            // is also rewritten when P1 is a party id.
            return null;
        }
        
        LogicalOperator criteria = new LogicalOperator(Conjunctor.OR);
        
        criteria.addOperand(
            new CompareOperator(
                Operation.EQUALS,
                (Operand)metadata.copy(),
                (Operand)value.copy()));
        criteria.addOperand(
            new CompareOperator(
                Operation.EQUALS,
                new MetadataOperand("SenderSponsorPartyId"),
                (Operand)value.copy()));
        return criteria;
    }
    
    private boolean isPartyId(String id)
    {
        try
        {
            // True when at least one Party has this id. Runtime failures are logged and rethrown,
            // which aborts the upgrade and releases the tree.
            LegacyQuery query = PersistenceUtil.createLegacyQuery(entityManager, Party.class);
            query.appendEQ("id", new PartyId(id));
            return query.execute().size() > 0;
        }
        catch(RuntimeException e)
        {
            logger.error("Caught exception while trying to determine if " + id + " is a party id", e);
            throw e;
        }
    }
    
    /**
     * Searches nested logical operators depth first and stops at the first comparison naming
     * SenderSponsorPartyId on either side. A bare top-level comparison is never checked here, but
     * once rewritten it becomes an OR operator that this method detects on the next run.
     */
    private boolean hasAlreadyBeenUpgraded(LogicalOperator operator)
    {
        boolean hasBeenUpgraded = false;
        for(int i = 0; i < operator.getOperandCount() && !hasBeenUpgraded; i++)
        {
            SelectionCriteria criteria = operator.getOperand(i);
            
            if(criteria instanceof LogicalOperator)
            {
                hasBeenUpgraded = hasAlreadyBeenUpgraded((LogicalOperator)criteria);
            }
            else if(criteria instanceof CompareOperator)
            {
                CompareOperator compareOperator = (CompareOperator)criteria;
                Operand operandA = compareOperator.getOperandA();
                Operand operandB = compareOperator.getOperandB();
                // If we have an operator comparing to sender sponsor party id 
                // assume it was previously upgraded
                if((operandA instanceof MetadataOperand &&
                   "SenderSponsorPartyId".equals(((MetadataOperand)operandA).getMetadataName()))
                  ||
                  (operandB instanceof MetadataOperand &&
                   "SenderSponsorPartyId".equals(((MetadataOperand)operandB).getMetadataName())))
                {
                    return true;
                }
            }
        }
        
        return hasBeenUpgraded;
    }
}
