/*
 * Registers a new local party in the two shared rule trees while it is being created. One step
 * adds a child node under the "NormalMessageProcessing" and "MdnProcessing" branches of the
 * collaboration tree. The other adds the party's message-validation actions to the action tree,
 * plus a duplicate-check action loaded by reflection when either of two license tags is present.
 * Each tree is checked out for update, changed, and written back; on failure it is released
 * instead. Subclasses call both from addSpecialPartyBits, which runs after
 * PartyBuilder.createParty has persisted theParty.
 */
package com.elronor.collaboration.partyBuilders;

import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.LocalParty;
import com.elronor.collaboration.MessageValidationConfig;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationManagerException;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.Conjunctor;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;

import java.lang.reflect.Method;

import org.apache.log4j.Logger;

public abstract class AbstractLocalPartyBuilder<T extends LocalParty> extends PartyBuilder<T>
{
	private static final Logger logger = Logger.getLogger(AbstractLocalPartyBuilder.class);

    /**
     * Adds a node for the new local party under the normal message processing
     * and the MDN processing branches of the collaboration tree.
     * 
     * @throws CollaborationManagerException
     */
	protected void createDefaultCollaborationTree() throws CollaborationManagerException
    {
        // Checking out the tree for update must end in either updateCollaborationTree or
        // releaseCollaborationTree, and the catch below supplies the release path.
        CollaborationNode collabTree = CollaborationManager.getInstance().getCollaborationTreeForUpdate();
        try{
            // If either lookup yields null, createPartyNode throws a NullPointerException, which
            // the catch turns into a release and rethrow.
            CollaborationNode payloadNode = (CollaborationNode)collabTree.findFirstNode("NormalMessageProcessing");
            CollaborationNode receiptNode = (CollaborationNode)collabTree.findFirstNode("MdnProcessing");
            
            createPartyNode(theParty, payloadNode);
            createPartyNode(theParty, receiptNode);
            CollaborationManager.getInstance().updateCollaborationTree(collabTree);
        }catch(Exception ex){
        	CollaborationManager.getInstance().releaseCollaborationTree(collabTree);
            // Java's precise rethrow lets the caught Exception escape under the method's throws
            // clause, since the try block can only raise CollaborationManagerException or
            // unchecked exceptions.
            throw ex;
        }
    }
    
    protected void createDefaultActionTree() throws CollaborationManagerException
    {
        ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();
        
        try
        {
        	// The validation configuration is keyed by the party ID as a string and is built
        	// against the checked-out tree.
        	MessageValidationConfig config = MessageValidationConfig.create(((LocalParty)theParty).getId().toString(), actionTree);
        	config.addActions(actionTree);
        	if (LicenseManager.getInstance().hasProductTag("csos-tetx") || LicenseManager.getInstance().hasProductTag("csos-tebasic")) {
                // The class is found by name at runtime, so ClassNotFoundException,
                // NoSuchMethodException and invocation failures land in the second catch and are
                // wrapped in a RuntimeException.
                final Class<?> csosMessageDuplicateCheckActionClass = LocalPartyBuilder.class.getClassLoader().loadClass("com.elronor.csos.actions.CsosMessageDuplicateCheckAction");
                if (csosMessageDuplicateCheckActionClass != null) {
                    final Method createMethod = csosMessageDuplicateCheckActionClass.getMethod("createDuplicateCheckForParty", new Class[]{ActionNode.class, String.class});
                    if (createMethod != null) {
                        // The target is null, so createDuplicateCheckForParty is invoked as a
                        // static method with the tree and the party ID.
                        createMethod.invoke(null, new Object[]{actionTree, ((LocalParty)theParty).getId().toString()});
                    }
        	    }
            }
        	ActionManager.getInstance().updateActionTree(actionTree);
        }
        catch (RuntimeException ex)
        {
        	// RuntimeExceptions are logged, the tree is released, and the exception is rethrown
        	// unchanged; the next catch handles only checked exceptions.
        	logger.error(ex.getMessage(), ex);
        	ActionManager.getInstance().releaseActionTree(actionTree);
            throw ex;
        }
        catch (Exception ex)
        {
        	logger.error(ex.getMessage(), ex);
        	ActionManager.getInstance().releaseActionTree(actionTree);
        	// CollaborationManagerException is declared by this method, so it passes through as
        	// is, and every other checked exception is wrapped.
        	if (ex instanceof CollaborationManagerException)
        	{
        		throw (CollaborationManagerException)ex;
        	}
        	throw new RuntimeException(ex);
        }
    }
    
    /**
     * Creates a node named by the party ID that selects messages where SenderPartyId or
     * SenderSponsorPartyId equals that ID. For example, party 42 gives node "42" with criteria
     * SenderPartyId = "42" OR SenderSponsorPartyId = "42". The caller must pass a non-null parent
     * node.
     */
    protected static void createPartyNode(Party party, CollaborationNode parentNode)
    {
        CollaborationNode node = new CollaborationNode(party.getId().toString());
        LogicalOperator criteria = new LogicalOperator(Conjunctor.OR);
        criteria.addOperand(new CompareOperator(Operation.EQUALS,
                                        new MetadataOperand("SenderPartyId"),
                                        new ValueOperand(party.getId().toString())));
        criteria.addOperand(new CompareOperator(Operation.EQUALS,
                                        new MetadataOperand("SenderSponsorPartyId"),
                                        new ValueOperand(party.getId().toString())));
        node.setSelectionCriteria(criteria);
        parentNode.addChildNode(node);
    }

	/**
	 * Overridden only to narrow the return type to T; the build itself is inherited.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T createParty() throws PartyBuilderException
	{
		return super.createParty();
	}
}
