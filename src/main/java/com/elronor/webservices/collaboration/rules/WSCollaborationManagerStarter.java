package com.elronor.webservices.collaboration.rules;

import com.elronor.clustercontroller.controlnode.startup.ServiceStarter;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.BuildingBlockType;
import com.elronor.collaboration.rules.CollaborationManager;
import com.elronor.collaboration.rules.CollaborationNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.Conjunctor;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.crossworks.AlgorithmIdentifier;
import com.elronor.persistence.util.PersistableMap;
import com.elronor.webservices.collaboration.autorec.recognizers.EbxmlMessageMetadataDocumentRecognizer;
import com.elronor.webservices.collaboration.autorec.recognizers.WSMessageMetadataDocumentRecognizer;
import com.elronor.webservices.collaboration.rules.actions.EbxmlMshSignalEater;
import com.elronor.webservices.collaboration.rules.actions.ParseEbxmlMsgMetadataDocAction;
import com.elronor.webservices.collaboration.rules.actions.ParseWSMsgMetadataDocAction;
import com.elronor.webservices.collaboration.rules.actions.SoapFaultEater;
import com.elronor.webservices.collaboration.ws.Webservices;
import com.elronor.webservices.collaboration.ws.WebservicesMessageSecurity;
import com.elronor.webservices.soap.SOAPConnectionFactoryImpl;
import com.elronor.webservices.soap.versions.ver1_1.SOAPFactory1_1Impl;
import com.elronor.webservices.soap.versions.ver1_1.SOAPMessageFactory1_1Impl;

import org.apache.log4j.Logger;

/**
 * Sets up the webservices building blocks for processing
 */
public class WSCollaborationManagerStarter implements ServiceStarter
{
	/** The name that will be used for the eater action node */
	public static final String NODE_EBXML_MSH_SIGNAL_EATER = "EbxmlMshSignalEater";
	
	/** The name that will be used for the eater action node */
	public static final String NODE_SOAP_FAULT_EATER = "SoapFaultEater";
	
	/** The name that will be used for the ebXML metadata document parser action node */
	public static final String NODE_PARSER_EBXML_MSG_METADATA_DOC = "ParserEbxmlMsgMetadataDoc";
	
	/** The name that will be used for the WS metadata document parser action node */
	public static final String NODE_PARSER_WS_MSG_METADATA_DOC = "ParserWSMsgMetadataDoc";

	/** A logging utility */
	private static final Logger logger = Logger.getLogger(WSCollaborationManagerStarter.class
			.getName());

	static
	{
		System.setProperty("javax.xml.soap.MessageFactory", SOAPMessageFactory1_1Impl.class
				.getName());
		System.setProperty("javax.xml.soap.SOAPFactory", SOAPFactory1_1Impl.class.getName());
		System.setProperty("javax.xml.soap.SOAPConnectionFactory", SOAPConnectionFactoryImpl.class
				.getName());
	}

	/**
	 * Private for the collaboration tree creation method (createCollaborationNodes(...))
	 * to indicate that we made changes.
	 */
	private boolean collaborationTreeModified = false;

	/**
	 * Private for the action tree creation method (createDefaultActionTree()) to indicate
	 * that we made changes.
	 */
	private boolean actionTreeModified = false;

	/**
	 * {@inheritDoc}
	 */
	public void start()
	{
		logger.info("Starting Webservices Collaboration Manager");

		createDefaultActionTree();
		createCollaborationNodes();

		logger.info("Done starting Webservices Collaboration Manager");
	}

	/**
	 * {@inheritDoc}
	 */
	public void stop()
	{
		logger.info("Stoping Webservices Collaboration Manager");

		CollaborationManager.resetInstance();
		ActionManager.resetInstance();
	}

	// ////////////////// CREATE ActionNodes //////////////

	private void createDefaultActionTree()
	{
		ActionNode actionTree = ActionManager.getInstance().getActionTreeForUpdate();
		try
		{
			// create the action nodes
			createEbxmlMshSignalEater(actionTree, "MDNEater");
			createSoapFaultEater(actionTree, "MDNEater");

			createParseEbxmlMsgMetadataDoc(
					actionTree, "ParseEdiControlId");
			
			createParseWSMsgMetadataDoc(
					actionTree, NODE_PARSER_EBXML_MSG_METADATA_DOC);
			
			if (actionTreeModified)
				ActionManager.getInstance().updateActionTree(actionTree);
			else
				ActionManager.getInstance().releaseActionTree(actionTree);
		}
		catch (Exception e)
		{
			ActionManager.getInstance().releaseActionTree(actionTree);
			logger.warn("Exception caught in createDefaultActionTree ", e);
		}
	}

	
	private void createParseEbxmlMsgMetadataDoc(ActionNode actionTree, String after)
	{
		if (nodeExists(actionTree, NODE_PARSER_EBXML_MSG_METADATA_DOC))
		{
			// the user is responsible for managing the nodes now
			return;
		}

		// Makes sure the processing has not been halted due to a critical error, ensure that the
		// document is relevant to the Ebxml Msh protocol.
		LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.AND);
		
		// Work On Clean Messages only
		selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS, new ValueOperand(
				"false"), new MetadataOperand("Rejected")));
		
		// Only work with metadata documents that are Ebxml Msh related
		EbxmlMessageMetadataDocumentRecognizer recognizer = new EbxmlMessageMetadataDocumentRecognizer();
		selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS, new ValueOperand(
				recognizer.getMimeType()), 
				new MetadataOperand("ContentMimeType")));

		ActionNode ebxmlMmdNode = new ActionNode(NODE_PARSER_EBXML_MSG_METADATA_DOC);
		ebxmlMmdNode.setSelectionCriteria(selectionCriteria);
		ParseEbxmlMsgMetadataDocAction action = new ParseEbxmlMsgMetadataDocAction();
		ebxmlMmdNode.addAction(action);

		actionTree.addChildNodeAfter(after, ebxmlMmdNode);

		// KEEP THIS!!!! Need to pass this boolean flag
		actionTreeModified = true;
	}
	
	private void createParseWSMsgMetadataDoc(ActionNode actionTree, String after)
	{
		if (nodeExists(actionTree, NODE_PARSER_WS_MSG_METADATA_DOC))
		{
			// the user is responsible for managing the nodes now
			return;
		}

		// Makes sure the processing has not been halted due to a critical error, ensure that the
		// document is relevant to the WSDL / WS protocol
		LogicalOperator selectionCriteria = new LogicalOperator(Conjunctor.AND);
		
		// Work On Clean Messages only
		selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS, new ValueOperand(
				"false"), new MetadataOperand("Rejected")));
		
		// Only work with metadata documents that are WSDL WS related
		WSMessageMetadataDocumentRecognizer recognizer = new WSMessageMetadataDocumentRecognizer();
		selectionCriteria.addOperand(new CompareOperator(Operation.EQUALS, new ValueOperand(
				recognizer.getMimeType()), 
				new MetadataOperand("ContentMimeType")));

		ActionNode wsMmdNode = new ActionNode(NODE_PARSER_WS_MSG_METADATA_DOC);
		wsMmdNode.setSelectionCriteria(selectionCriteria);
		ParseWSMsgMetadataDocAction action = new ParseWSMsgMetadataDocAction();
		wsMmdNode.addAction(action);

		actionTree.addChildNodeAfter(after, wsMmdNode);

		// KEEP THIS!!!! Need to pass this boolean flag
		actionTreeModified = true;
	}
	
	private void createEbxmlMshSignalEater(ActionNode parent, String after)
	{
		if (nodeExists(parent, NODE_EBXML_MSH_SIGNAL_EATER))
			return;

		ActionNode signalEater = new ActionNode(NODE_EBXML_MSH_SIGNAL_EATER);
		signalEater.addAction(new EbxmlMshSignalEater());
		parent.addChildNodeAfter(after, signalEater);

		// KEEP THIS!!!! Need to pass this boolean flag
		actionTreeModified = true;
	}
	
	private void createSoapFaultEater(ActionNode parent, String after)
	{
		if (nodeExists(parent, NODE_SOAP_FAULT_EATER))
			return;

		ActionNode signalEater = new ActionNode(NODE_SOAP_FAULT_EATER);
		signalEater.addAction(new SoapFaultEater());
		parent.addChildNodeAfter(after, signalEater);

		// KEEP THIS!!!! Need to pass this boolean flag
		actionTreeModified = true;
	}
	
	// ////////////////// CREATE CollaborationNodes //////////////

	/**
	 * Adds the webservices nodes to the collaboration tree.
	 */
	private void createCollaborationNodes()
	{
		CollaborationNode collaborationTree = CollaborationManager.getInstance()
				.getCollaborationTreeForUpdate();
		try
		{		
			createNormalMessagingProcessingNodes(collaborationTree);
			

			if (collaborationTreeModified)
				CollaborationManager.getInstance().updateCollaborationTree(collaborationTree);
			else
				CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
		}
		catch (Exception e)
		{
			CollaborationManager.getInstance().releaseCollaborationTree(collaborationTree);
			logger.warn("Exception thrown creating normal messaging processing nodes ", e);
		}
	}

	/**
	 * Creates the default Webservices nodes.
	 * 
	 * @param collaborationTree - the node containing all collaboration-related nodes.
	 */
	private void createNormalMessagingProcessingNodes(CollaborationNode collaborationTree)
	{
		CollaborationNode normalMessageProcessing = (CollaborationNode) collaborationTree.findFirstNode(
				"NormalMessageProcessing");
		createDefaultWebservicesNodes(normalMessageProcessing);
	}

	/**
	 * Adds an enabled webservices building block to the business protocol building blocks of
	 * the normal messaging processing node.
	 */
	private void createDefaultWebservicesNodes(CollaborationNode normalMessageProcessing)
	{
		PersistableMap buildingBlocks = (PersistableMap)normalMessageProcessing
				.getBuildingBlockValue(BuildingBlockType.BusinessProtocol);
	
		if (buildingBlocks.get("webservices") != null)
			return;
		
		WebservicesMessageSecurity webservicesSecurity = new WebservicesMessageSecurity();
		
		webservicesSecurity.setEncryptMessage(true);
		webservicesSecurity.setEncryptAttachments(true);
		webservicesSecurity.setEncryptBody(true);
		webservicesSecurity.setEncryptionAlgorithm(AlgorithmIdentifier.des_EDE3_CBC);
		webservicesSecurity.setEncryptionStrength(168);
		webservicesSecurity.setSignMessage(true);
		webservicesSecurity.setSignAttachments(true);
		webservicesSecurity.setSignBody(true);
		webservicesSecurity.setDigestAlgorithm(AlgorithmIdentifier.sha1);
		
		Webservices defaultWebservices = new Webservices();
		defaultWebservices.setMessageSecurity(webservicesSecurity);
		defaultWebservices.setEnabled(true);
		
		buildingBlocks.put(defaultWebservices.getType(), defaultWebservices);		
		collaborationTreeModified = true;
	}

	// ////////////////// private helper methods //////////////

	private boolean nodeExists(DecisionNode root, String nodeName)
	{
		return (root != null && root.findFirstNode(nodeName) != null);
	}
}
