/*
 * Builds the consumption settings and the sender/receiver parse actions for an ExchangePoint being
 * created. Every setting is read by key through getValueFromParametersOrContext, and the outcome
 * is reported as a FinalStatus rather than thrown. setConsumptionProperties fills a fresh
 * ConsumptionProperties and attaches it to the exchange point only after all values check out.
 * setParseActions takes the shared action tree for update and finds or adds a child under
 * "SenderReceiver" named by the exchange point id. setSenderParseActions and
 * setReceiverParseActions then rebuild that child's "sender" and "receiver" nodes, and each path
 * out ends with updateActionTree or releaseActionTree.
 */
package com.elronor.provisioning.runtime.chores;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.MetadataOperand;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ValueOperand;
import com.elronor.collaboration.rules.actions.AddressMessageAction;
import com.elronor.collaboration.rules.actions.ParseEdiAction;
import com.elronor.collaboration.rules.actions.ParseXMLAction;
import com.elronor.collaboration.transport.ConsumptionProperties;
import com.elronor.collaboration.transport.ExchangePoint;
import com.elronor.jobengine.AbstractChore;
import com.elronor.jobengine.ErrorStatus;
import com.elronor.jobengine.FinalStatus;
import com.elronor.jobengine.SuccessStatus;
import com.elronor.util.UnitOfTime;

import org.apache.log4j.Logger;

/**
 * Base Chore to set consumption properties and parse actions
 * on an ExchangePoint being created
 *
 */
public abstract class BaseCreateExchangePointChore extends AbstractChore {

	private static final Logger logger = Logger.getLogger(BaseCreateExchangePointChore.class);
	
	/**
	 * All options are optional except the business protocol type. A present numeric option that
	 * fails to parse returns an ErrorStatus before the exchange point is touched.
	 */
	public FinalStatus setConsumptionProperties(ExchangePoint exchangePoint){
		ConsumptionProperties props = new ConsumptionProperties();

		String pollingInterval = getValueFromParametersOrContext("Consumption_Props_Polling_Interval");
		if (!StringUtil.isNullEmptyOrBlank(pollingInterval)) {
			try {
				if(logger.isDebugEnabled()){
					logger.debug("Consumption Properties - Setting polling interval to: "+pollingInterval);
				}
				// The value is a whole number of seconds, so "30" becomes
				// UnitOfTime.createSeconds(30). Text such as "30s" or "1.5" throws
				// NumberFormatException and ends in an ErrorStatus.
				props.setPollingInterval(UnitOfTime.createSeconds(Long.parseLong(pollingInterval)));
			} catch (NumberFormatException nfe) {
				logger.error("Invalid Consumption Properties Polling Interval", nfe);
				return new ErrorStatus( "Invalid Consumption Properties Polling Interval specified");
			}
		}

		String maxXfers = getValueFromParametersOrContext("Consumption_Props_MaxXfersPerPollingInterval");
		if (!StringUtil.isNullEmptyOrBlank(maxXfers)) {
			try {
				if(logger.isDebugEnabled()){
					logger.debug("Consumption Properties - Setting max transfers to: "+maxXfers);
				}
				// Integer.parseInt turns "10" into 10. Non-digits or values beyond
				// Integer.MAX_VALUE throw and return an ErrorStatus.
				props.setMaxXfersPerPollingInterval(Integer.parseInt(maxXfers));
			} catch (NumberFormatException nfe) {
				logger.error("Invalid Consumption Properties Max Trasfers per Polling", nfe);
				return new ErrorStatus( "Invalid Consumption Properties Max Transfers per Polling specified");
			}
		}

		// Sender and receiver party ids stay unset when absent, and nothing beyond being non-blank
		// is checked.
		String senderPartyId = getValueFromParametersOrContext("Consumption_Props_SenderPartyId");
		if (!StringUtil.isNullEmptyOrBlank(senderPartyId)) {
			if(logger.isDebugEnabled()){
				logger.debug("Consumption Properties - Setting sender party id to: "+senderPartyId);
			}
			props.setSender(new PartyId(senderPartyId));
		}

		String receiverPartyId = getValueFromParametersOrContext("Consumption_Props_ReceiverPartyId");
		if (!StringUtil.isNullEmptyOrBlank(receiverPartyId)) {
			if(logger.isDebugEnabled()){
				logger.debug("Consumption Properties - Setting receiver party id to: "+receiverPartyId);
			}
			props.setReceiver(new PartyId(receiverPartyId));
		}

		String busProtType = getValueFromParametersOrContext("Consumption_Props_Business_Protocol_Type");
		// The type is required, so a missing or blank value discards the props built so far and
		// leaves the exchange point's consumption properties unchanged.
		if (StringUtil.isNullEmptyOrBlank(busProtType)) {
			return new ErrorStatus("Business Protocol Type is Required");
		}
		if(logger.isDebugEnabled()){
			logger.debug("Consumption Properties - Setting Business Protocol Type to: "+busProtType);
		}
		props.setBusinessProtocolType(busProtType);

		String busProtVersion = getValueFromParametersOrContext("Consumption_Props_Business_Protocol_Version");
		// A missing or blank version falls back to "1.0" instead of failing.
		if (StringUtil.isNullEmptyOrBlank(busProtVersion)) {
			//if not there set to default
			props.setBusinessProtocolVersion("1.0");
		}else{
			if(logger.isDebugEnabled()){
				logger.debug("Consumption Properties - Setting Business Protocol Version to: "+busProtVersion);
			}
			props.setBusinessProtocolVersion(busProtVersion);
		}

		// This is reached only after every check has passed, so the exchange point changes on the
		// success path alone.
		exchangePoint.setConsumptionProps(props);
		return new SuccessStatus();
	}    

	//if new consumption exchange point, add actions to the action tree
	//only add parse actions if parse sender/reciever is true
	@SuppressWarnings("unchecked")
	public FinalStatus setParseActions(ExchangePoint exchangePoint){
		FinalStatus status = null;

		//Add actions to the action tree
		ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate();
		// The tree fetched for update is edited in place. Any exception in this block, including a
		// NullPointerException when no "SenderReceiver" node exists, releases the tree and yields
		// an ErrorStatus.
		try{
			ActionNode addressNode = (ActionNode) tree.findFirstNode("SenderReceiver");

			// Transport nodes are keyed by the exchange point's id string, so calling this again
			// for the same exchange point reuses that node rather than adding a second one.
			ActionNode transportNode = (ActionNode)addressNode.findFirstNode(exchangePoint.getIdAsString());
			if(transportNode == null){
				//if transport node doesnot exists, add one with exchangePoint id and set
				// selection criteria

				if(logger.isDebugEnabled()){
					logger.debug("Adding new Action node for ExchangePoint: "+exchangePoint.getIdAsString());
				}
				transportNode = new ActionNode(exchangePoint.getIdAsString());
				addressNode.addChildNode(transportNode);
				// The node's actions apply only to messages whose "ConsumptionExchangePointId"
				// metadata equals this exchange point's id.
				transportNode.setSelectionCriteria(new CompareOperator(Operation.EQUALS,
						new MetadataOperand("ConsumptionExchangePointId"), new ValueOperand(exchangePoint.getIdAsString())));
			}

			//sender parsing
			if(logger.isDebugEnabled()){
				logger.debug("Adding Sender Parsing Actions");
			}

			// The sender step runs before the receiver step. If it fails, the receiver node is not
			// touched and the tree is released rather than written back.
			status = setSenderParseActions(transportNode);
			if(status.isError()){
				ActionManager.getInstance().releaseActionTree(tree);
				return status;
			}

			//receiver parsing
			if(logger.isDebugEnabled()){
				logger.debug("Adding Receiver Parsing Actions");
			}
			status = setReceiverParseActions(transportNode);
			if(status.isError()){
				ActionManager.getInstance().releaseActionTree(tree);
				return status;
			}
			//now set the action tree
			if(logger.isDebugEnabled()){
				logger.debug("Setting the DecisionTree for ExchangePoint: "+exchangePoint.getIdAsString());
			}
			// The edited tree is written back only when both steps returned success.
			ActionManager.getInstance().updateActionTree(tree);
		}catch(Exception e){
			logger.error("Error setting parse actions for ExchangePoint", e);
			ActionManager.getInstance().releaseActionTree(tree);
			status = new ErrorStatus("Error setting parse actions for ExchangePoint");
		}

		return status;
	}    

	/**
	 * Finds or creates the "sender" child and clears its actions, then refills it from the
	 * ExchangePoint_Sender_* keys. The parse type must be "Fixed" or "Always_Parse", matched
	 * ignoring case.
	 */
	private FinalStatus setSenderParseActions(ActionNode transportNode){
		//check to see if the sender node is there
		ActionNode actionNode = (ActionNode) transportNode.findFirstNode("sender");
		if(actionNode == null){
			if(logger.isDebugEnabled()){
				logger.debug("Adding a new sender action node");
			}
			actionNode = new ActionNode("sender");
			transportNode.addChildNode(actionNode);
		}
		// Clearing first makes a rerun replace earlier actions rather than add to them. If an
		// error follows, the caller releases the tree instead of passing it to updateActionTree.
		actionNode.removeAllActions();

		//now add parse actions
		String parseType = getValueFromParametersOrContext("ExchangePoint_Sender_Parse_Address_Type");
		if (StringUtil.isNullEmptyOrBlank(parseType)) {
			return new ErrorStatus("Sender Address Parse Type is required");
		}

		// "Fixed" removes any selection criteria, so every message on this node gets the
		// configured sender party id through one AddressMessageAction.
		if(parseType.equalsIgnoreCase("Fixed")){
			//set selection criteria to none and set identity 
			actionNode.setSelectionCriteria(null);

			String fixedId = getValueFromParametersOrContext("ExchangePoint_Sender_Parse_Fixed_Value");
			if (StringUtil.isNullEmptyOrBlank(fixedId)) {
				return new ErrorStatus("Fixed Sender Address is required");
			}
			if(logger.isDebugEnabled()){
				logger.debug("Using Fixed Sender Address for Parsing: "+fixedId);
			}
			AddressMessageAction fixedAction = new AddressMessageAction();
			fixedAction.setSenderPartyId(fixedId);
			actionNode.addAction(fixedAction);

		}else if(parseType.equalsIgnoreCase("Always_Parse")){
			boolean parseEdi = false;
			boolean parseXml = false;
			try{
				// Boolean.valueOf is true only for "true" in any case, so a missing value or "yes"
				// counts as false. At least one of EDI or XML must come out true.
				parseEdi = Boolean.valueOf(getValueFromParametersOrContext("ExchangePoint_Sender_Parse_Edi"));
				parseXml = Boolean.valueOf(getValueFromParametersOrContext("ExchangePoint_Sender_Parse_XML"));
				if(!parseEdi && !parseXml){
					return new ErrorStatus("ExchangePoint_Sender_Parse_Edi or ExchangePoint_Sender_Parse_XML when parsing is set to Always_Parse");
				}
			}catch(Exception e){
				logger.error("Error parsing parseEdi or parseXml values",e);
				return new ErrorStatus("Error parsing parseEdi or parseXml values");
			}

			//only set selection criteria if use protocol is yes
			String useProtocol = getValueFromParametersOrContext("ExchangePoint_Use_Protocol");
			boolean useProt = false;
			if (!StringUtil.isNullEmptyOrBlank(useProtocol)) {
				useProt = Boolean.valueOf(useProtocol);
			}

			// With the flag on, the node applies only when the SenderRoutingId metadata equals
			// ValueOperand.NONE; with it off, the node has no criteria at all.
			if(useProt){
				//Add Actions + selection criteria
				actionNode.setSelectionCriteria(new CompareOperator(Operation.EQUALS,
						new MetadataOperand("SenderRoutingId"), ValueOperand.NONE));
			}else{
				actionNode.setSelectionCriteria(null);
			}


			//now add parse actions
			if(parseEdi){
				if(logger.isDebugEnabled()){
					logger.debug("Creating Parse Sender EDI Action");
				}

				ParseEdiAction ediAction = new ParseEdiAction();
				// The EDI action parses only the sender routing id, leaving the receiver routing
				// id to the receiver node.
				ediAction.enableSenderRoutingIdParsing();
				ediAction.disableReceiverRoutingIdParsing();
				actionNode.addAction(ediAction);
			}

			if(parseXml){
				if(logger.isDebugEnabled()){
					logger.debug("Creating Parse Sender XML Action");
				}
				
				// Up to five XPath actions are added, each storing into SenderRoutingId metadata,
				// in order 5 down to 1. Blank keys are skipped, so setting only XPath_2 and
				// XPath_1 gives two actions, XPath_2 first.
				String xPath_5 = getValueFromParametersOrContext("ExchangePoint_Sender_Parse_XML_XPath_5");
				this.setParseXmlAction(actionNode, "SenderRoutingId", xPath_5);
				
				String xPath_4 = getValueFromParametersOrContext("ExchangePoint_Sender_Parse_XML_XPath_4");
				this.setParseXmlAction(actionNode, "SenderRoutingId", xPath_4);
				
				String xPath_3 = getValueFromParametersOrContext("ExchangePoint_Sender_Parse_XML_XPath_3");
				this.setParseXmlAction(actionNode, "SenderRoutingId", xPath_3);
				
				String xPath_2 = getValueFromParametersOrContext("ExchangePoint_Sender_Parse_XML_XPath_2");
				this.setParseXmlAction(actionNode, "SenderRoutingId", xPath_2);
				
				String xPath_1 = getValueFromParametersOrContext("ExchangePoint_Sender_Parse_XML_XPath_1");
				this.setParseXmlAction(actionNode, "SenderRoutingId", xPath_1);
							
			}
		}else{
			// Any parse type other than "Fixed" or "Always_Parse" is rejected after the node has
			// already been cleared.
			return new ErrorStatus( "Invalid Sender Address Parse Type");
		}

		return new SuccessStatus();
	}

	/**
	 * Mirrors setSenderParseActions for the "receiver" child and the ExchangePoint_Receiver_*
	 * keys, with the same Fixed and Always_Parse rules.
	 */
	private FinalStatus setReceiverParseActions(ActionNode transportNode){
		//check to see if the receiver node is there
		ActionNode actionNode = (ActionNode) transportNode.findFirstNode("receiver");
		if(actionNode == null){
			if(logger.isDebugEnabled()){
				logger.debug("Adding a new receiver action node");
			}
			actionNode = new ActionNode("receiver");
			transportNode.addChildNode(actionNode);
		}
		// Clearing before validation again means a rerun replaces actions, and an error leaves the
		// caller to release the tree unsaved.
		actionNode.removeAllActions();

		//now add parse actions
		String parseType = getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_Address_Type");
		if (StringUtil.isNullEmptyOrBlank(parseType)) {
			return new ErrorStatus("Receiver address Parse Type is Required");
		}

		if(parseType.equalsIgnoreCase("Fixed")){
			//set selection criteria to none and set identity 
			actionNode.setSelectionCriteria(null);

			String fixedId = getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_Fixed_Value");
			if (StringUtil.isNullEmptyOrBlank(fixedId)) {
				return new ErrorStatus( "Fixed Receiver Address is required");
			}
			if(logger.isDebugEnabled()){
				logger.debug("Using Fixed Receiver Address for Parsing: "+fixedId);
			}
			AddressMessageAction fixedAction = new AddressMessageAction();
			fixedAction.setReceiverPartyId(fixedId);
			actionNode.addAction(fixedAction);

		}else if(parseType.equalsIgnoreCase("Always_Parse")){
			boolean parseEdi = false;
			boolean parseXml = false;
			try{
				parseEdi = Boolean.valueOf(getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_Edi"));
				parseXml = Boolean.valueOf(getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_XML"));
				if(!parseEdi && !parseXml){
					return new ErrorStatus("ExchangePoint_Receiver_Parse_Edi or ExchangePoint_Receiver_Parse_XML when parsing is set to Always_Parse");
				}
			}catch(Exception e){
				logger.error("Error parsing parseEdi or parseXml values",e);
				return new ErrorStatus("Error parsing parseEdi or parseXml values");
			}

			//only set selection criteria if useProtocol is yes 
			String useProtocol = getValueFromParametersOrContext("ExchangePoint_Use_Protocol");
			boolean useProt = false;
			if (!StringUtil.isNullEmptyOrBlank(useProtocol)) {
				useProt = Boolean.valueOf(useProtocol);
			}

			// The same shared protocol flag here tests ReceiverRoutingId metadata against
			// ValueOperand.NONE.
			if(useProt){
				//Add Actions + selection criteria
				actionNode.setSelectionCriteria(new CompareOperator(Operation.EQUALS,
						new MetadataOperand("ReceiverRoutingId"), ValueOperand.NONE));
			}else{
				actionNode.setSelectionCriteria(null);
			}

			//now add parse actions
			if(parseEdi){
				if(logger.isDebugEnabled()){
					logger.debug("Creating Parse Receiver EDI Action");
				}

				ParseEdiAction ediAction = new ParseEdiAction();
				// The EDI action is flipped relative to the sender side: only the receiver routing
				// id is parsed.
				ediAction.disableSenderRoutingIdParsing();
				ediAction.enableReceiverRoutingIdParsing();
				actionNode.addAction(ediAction);
			}

			if(parseXml){
				if(logger.isDebugEnabled()){
					logger.debug("Creating Parse Receiver XML Action");
				}
				
				// XPath slots 5 down to 1 each add a ParseXMLAction into ReceiverRoutingId when
				// non-blank, in that order.
				String xPath_5 = getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_XML_XPath_5");
				this.setParseXmlAction(actionNode, "ReceiverRoutingId", xPath_5);
				
				String xPath_4 = getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_XML_XPath_4");
				this.setParseXmlAction(actionNode, "ReceiverRoutingId", xPath_4);
				
				String xPath_3 = getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_XML_XPath_3");
				this.setParseXmlAction(actionNode, "ReceiverRoutingId", xPath_3);
				
				String xPath_2 = getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_XML_XPath_2");
				this.setParseXmlAction(actionNode, "ReceiverRoutingId", xPath_2);
				
				String xPath_1 = getValueFromParametersOrContext("ExchangePoint_Receiver_Parse_XML_XPath_1");
				this.setParseXmlAction(actionNode, "ReceiverRoutingId", xPath_1);
							
			}
		}else{
			return new ErrorStatus( "Invalid Receiver Address Parse Type");
		}

		return new SuccessStatus();
	}

	/**
	 * A null, empty or blank XPath adds nothing, so unset slots leave no action behind.
	 */
	private void setParseXmlAction(ActionNode actionNode, String metadataDataName, String xPath){
		if (!StringUtil.isNullEmptyOrBlank(xPath)) {
			actionNode.addAction(new ParseXMLAction(metadataDataName, xPath));
		}
	}
	
}
