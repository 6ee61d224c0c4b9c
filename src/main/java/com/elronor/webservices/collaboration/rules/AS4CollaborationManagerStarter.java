/*
 * Registers AS4 processing in the shared rule trees, but only when the AS4 message protocol is
 * licensed. start first adds a wait-for-pull action node to the action tree, then adds a default
 * AS4 business protocol block and an AS4 MDN node to the collaboration tree. Each tree is checked
 * out for update and then either saved or released in a finally block, depending on whether
 * anything was added. Nodes or blocks that already exist are left as they are, so existing
 * configuration takes precedence over these defaults. stop resets both manager singletons.
 */
package com.elronor.webservices.collaboration.rules;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.clustercontroller.license.LicenseManager;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.util.PersistableMap;
import com.elronor.webservices.collaboration.as4.AS4;
import com.elronor.webservices.collaboration.as4.AS4MessageSecurity;
import com.elronor.webservices.collaboration.rules.actions.WaitingProcessingStateAction;

import org.apache.log4j.Logger;

/**
 * A starter service that sets up the AS4 data building blocks
 */
public class AS4CollaborationManagerStarter implements ServiceStarter
{
	/** A logging utility */
	private static final Logger logger = Logger.getLogger(AS4CollaborationManagerStarter.class
			.getName());

	/** The name that will be used for the node representing wait for pull requests */
	public static final String NODE_WAITING_PROCESSING = "CheckWaitProcessing";
	
	/** The name that will be used for the node representing As4 MDNs */
	public static final String NODE_AS4_MDNS = "As4Mdns";
	
	/**
	 * {@inheritDoc}
	 */
	public void start()
	{
		// Without the license, start returns before either tree is checked out, so nothing is
		// registered.
		if (!LicenseManager.getInstance().isProtocolLicensed("messageProtocolAs4"))
		{
			return;
		}
		
		logger.info("Starting AS4 Collaboration Manager");
		
		// The action tree is handled first, then the collaboration tree; each method checks out
		// and hands back its own tree.
		createAS4ActionNode();
		createAS4CollaborationNode();
		
		logger.info("Done starting AS4 Collaboration Manager");
	}

	
	/**
	 * {@inheritDoc}
	 */
	public void stop()
	{
		logger.info("Stopping AS4 Collaboration Manager");
		CollaborationManager.resetInstance();
		ActionManager.resetInstance();
	}
	
	private void createAS4ActionNode()
	{
		// The tree checked out here must be handed back exactly once, through either
		// updateActionTree or releaseActionTree; the finally block does this even when node
		// creation throws.
		ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();
		
		boolean treeUpdated = false;
		
		try
		{
			// If this call throws, treeUpdated stays false, so the tree is released rather than
			// saved.
			treeUpdated = createWaitForProcessingNode(actionTree);
		}
		finally
		{
			if (treeUpdated)
			{
				ActionManager.getInstance().updateActionTree(actionTree);
			}
			else
			{
				ActionManager.getInstance().releaseActionTree(actionTree);
			}
		}
	}
	
	private boolean createWaitForProcessingNode(ActionNode actionTree)
	{
		// Any node with this name anywhere under the root stops the insert, so running start again
		// adds no duplicate.
		if (nodeExists(actionTree, NODE_WAITING_PROCESSING))
		{
			// expect the user to manage the nodes
			return false;
		}
		
		logger.info("Creating CheckWaitProcessing action node");
		ActionNode waitProcessingChecker = new ActionNode(NODE_WAITING_PROCESSING);
		// Matches messages whose message.WaitForPull metadata equals the string "true".
		CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS, new ValueOperand(
				"true"), new MetadataOperand("message.WaitForPull"));
		waitProcessingChecker.setSelectionCriteria(selectionCriteria);
		waitProcessingChecker.addAction(new WaitingProcessingStateAction());
		
		// The new node is inserted immediately after the child named MessageRerouting.
		actionTree.addChildNodeAfter(
				"MessageRerouting", waitProcessingChecker);
		return true;
	}
	
	private boolean nodeExists(DecisionNode root, String nodeName)
	{
		// A null root is treated as having no such node.
		return root != null && root.findFirstNode(nodeName) != null;
	}
	
	
	private void createAS4CollaborationNode()
	{		
		CollaborationNode collaborationTree = CollaborationManager.getInstance()
				.getCollaborationTreeForUpdate();
		
		boolean collaborationTreeModified = false;
		
		try
		{
			collaborationTreeModified = createNormalMessagingProcessingNode(collaborationTree);
			// The |= operator always runs the MDN step and keeps true from the first step. For
			// example, if the first step returns true and the second returns false, the result is
			// true and the tree is saved. With || the second call would be skipped whenever the
			// first returned true.
			collaborationTreeModified |= createAs4MdnProcessingNode(collaborationTree);
		}
		finally
		{
			if (collaborationTreeModified)
			{
				CollaborationManager.getInstance().updateCollaborationTree(collaborationTree);
			}
			else
			{
				CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
			}
		}		
	}
	
	private boolean createAs4MdnProcessingNode(CollaborationNode collaborationTree)
	{		
		CollaborationNode mdnProcessing = (CollaborationNode) collaborationTree
				.findFirstNode("MdnProcessing");
	
		// If an As4Mdns node already exists under MdnProcessing, it is left alone and this step
		// reports no change.
		if (nodeExists(mdnProcessing, NODE_AS4_MDNS))
		{
			// the user is responsible for managing the nodes now
			return false;
		}
		
		CollaborationNode as4Mdns = new CollaborationNode(NODE_AS4_MDNS);
		as4Mdns.addBuildingBlock(BuildingBlockType.BusinessProtocol, new AS4());
		
		// Matches messages whose BusinessProtocol metadata equals "AS4".
		CompareOperator selectionCriteria = new CompareOperator(Operation.EQUALS, 
				new ValueOperand("AS4"), new MetadataOperand("BusinessProtocol"));
		as4Mdns.setSelectionCriteria(selectionCriteria);
			
		// The new node is inserted right after As3Mdns among the children of MdnProcessing.
		mdnProcessing.addChildNodeAfter(
				"As3Mdns", as4Mdns);
		
		return true;		
	}
	
	
	private boolean createNormalMessagingProcessingNode(CollaborationNode collaborationTree)
	{		
		CollaborationNode normalMessageProcessing = (CollaborationNode) collaborationTree
				.findFirstNode("NormalMessageProcessing");
		
		return createDefaultAs4Node(normalMessageProcessing);
	}
	
	private boolean createDefaultAs4Node(CollaborationNode normalMessageProcessing)
	{
		PersistableMap buildingBlocks = (PersistableMap) normalMessageProcessing
				.getBuildingBlockValue(BuildingBlockType.BusinessProtocol);
		
		// An existing "AS4" entry means a block is already configured, so the defaults are not
		// applied and no change is reported.
		if (buildingBlocks.get("AS4") != null)
		{
			return false;
		}
		
		AS4 defaultAs4 = new AS4();
		defaultAs4.setEnabled(true);
		
		AS4MessageSecurity as4MsgSecurity = (AS4MessageSecurity)defaultAs4.getMessageSecurity();
			
		as4MsgSecurity.setEncryptMessage(true);
		as4MsgSecurity.setEncryptAttachments(true);
		as4MsgSecurity.setEncryptBody(true);
		// The defaults encrypt with triple-DES CBC at 168 bits, and sign with SHA-1 digests for
		// both messages and MDNs.
		as4MsgSecurity.setEncryptionAlgorithm(AlgorithmIdentifier.des_EDE3_CBC);
		as4MsgSecurity.setEncryptionStrength(168);
		as4MsgSecurity.setSignMessage(true);
		as4MsgSecurity.setSignAttachments(true);
		as4MsgSecurity.setSignBody(true);
		as4MsgSecurity.setDigestAlgorithm(AlgorithmIdentifier.sha1);
		as4MsgSecurity.setMdnDigestAlgorithm(AlgorithmIdentifier.sha1);
		
		// Returning true makes the caller save the collaboration tree instead of releasing it.
		buildingBlocks.put(defaultAs4.getType(), defaultAs4);
		return true;	
	}
	
}
