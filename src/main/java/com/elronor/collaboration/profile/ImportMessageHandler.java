/*
 * Imports message attribute definitions and message processing actions from a profile XML element
 * into the action tree held by ActionManager. importMessageHandler locks a tree for update, then
 * handles each section that is present. In REPLACE mode it clears the existing entries and
 * rebuilds them from the XML; in other modes it adds only entries that match no persisted node. It
 * then passes the tree to updateActionTree, or releases it if any step throws. Matching compares
 * selection criteria by their string forms, after rewriting persisted placeholder values into the
 * imported spelling. Every list of values is read through getValuesFromSubElements, which collects
 * each child's value attribute.
 */
package com.elronor.collaboration.profile;

import com.elronor.collaboration.Party;
import com.elronor.collaboration.metadata.management.CustomMetadataHelper;
import com.elronor.collaboration.metadata.management.MissingCustomNodeException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.webservice.framework.legacy4x.pmapi.b2bi.CommandException;
import com.elronor.collaboration.rules.ActionManager;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.ActionNodeBuilder;
import com.elronor.collaboration.rules.CopyMessagePartyIdException;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.FileFormatTransformationException;
import com.elronor.collaboration.rules.FileRenameException;
import com.elronor.collaboration.rules.LogicalOperationBuilder;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.MissingNodeException;
import com.elronor.collaboration.rules.Operation;
import com.elronor.collaboration.rules.ProcessMessageException;
import com.elronor.collaboration.rules.RedirectPartyIdException;
import com.elronor.collaboration.rules.RejectReasonException;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.AssignMetadataAction;
import com.elronor.collaboration.rules.actions.ParseXMLAction;
import com.elronor.cyclone.services.profileManagementService.legacy.faults.InvalidFormatException;
import com.elronor.util.codec.HexadecimalCodec;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ImportMessageHandler
{
	private static Logger logger = Logger.getLogger(ImportMessageHandler.class);

	/**
	 * The persisted and imported pairs are used only by areCriteriaEqual. Each persisted form
	 * follows the EQUALS text with a quoted tab-delimited marker, except the none form, which is
	 * unquoted. Each imported form follows it with a bare lowercase word.
	 */
	String persistedAnyValue = Operation.EQUALS.toString() + " \"" +
	"__\tANY\t__" + "\"";

	String persistedTrueValue = Operation.EQUALS.toString() + " \"" +
	"__\tTRUE\t__" + "\"";

	String persistedFalseValue = Operation.EQUALS.toString() + " \"" +
	"__\tFALSE\t__" + "\"";

	String persistedNoneValue = Operation.EQUALS.toString() + " " +
	"<NONE>";

	/**
	 * Imported spellings that the persisted placeholders above are rewritten into before two
	 * criteria strings are compared.
	 */
	String importedAnyValue = Operation.EQUALS.toString() + " " +
	"any";

	String importedTrueValue = Operation.EQUALS.toString() + " " +
	"true";

	String importedFalseValue = Operation.EQUALS.toString() + " " +
	"false";

	String importedNoneValue = Operation.EQUALS.toString() + " " +
	"none";

	/**
	 * Each absent section is logged and skipped. Any exception from the helpers propagates to the
	 * caller after the locked tree has been released.
	 */
	public void importMessageHandler(Element element, ImportExportDetails details, ImportMode importMode)
	throws MissingCustomNodeException,
	MissingNodeException,
	CopyMessagePartyIdException,
	RedirectPartyIdException,
	PartyManagerException,
	ProcessMessageException,
	FileRenameException,
	FileFormatTransformationException,
	RejectReasonException,
	MetadataTemplateException,
	CommandException,
	InvalidFormatException
	{
		Element msgAttrDefsElement =
			element.element(ProfileConstant.MESSAGE_ATTRIBUTE_DEFINITIONS.getValue());
		if (msgAttrDefsElement == null)
		{
			details.info("No message attribute definitions to import.");
		}

		Element msgProcessingActionsElement =
			element.element(ProfileConstant.MESSAGE_PROCESSING_ACTIONS.getValue());
		if (msgProcessingActionsElement == null)
		{
			details.info("No message processing actions to import.");
		}
		// Returning here, before getActionTreeForUpdate, means no tree is locked when there is
		// nothing to import.
		if (msgAttrDefsElement == null && msgProcessingActionsElement == null)
		{
			return;
		}
		// Get, lock and check out actionTree (it is released in the finally block on failure)
		ActionNode tree = ActionManager.getInstance().getActionTreeForUpdate(); 
		// The flag turns false only after updateActionTree returns. If updateActionTree itself
		// throws, the flag is still true, so the finally block releases the tree.
		boolean shouldReleaseTree = true;
		try
		{
			if (msgAttrDefsElement != null)
			{
				// REPLACE deletes every existing definition first and then builds each imported
				// one with no duplicate check. Any other mode merges into what is already there.
				if (ImportMode.REPLACE.equals(importMode)) {
					removeAttributeDefinitions(tree);
					setMessageAttributeDefinitions(tree, msgAttrDefsElement, details);
				} else {
					processMessageAttributeDefinitions(tree, msgAttrDefsElement, details, importMode);
				}
			}
	
			if (msgProcessingActionsElement != null)
			{
				// process message processing profile
				if (ImportMode.REPLACE.equals(importMode)) {
					removeProcessingActions(tree);
					setMessageProcessingActions(tree, msgProcessingActionsElement, details);
				} else {
					processMessageProcessingActions(tree, msgProcessingActionsElement,
						details, importMode);
				}
			}
			ActionManager.getInstance().updateActionTree(tree);
			shouldReleaseTree = false; // Everything succeeded, no need to release here
		} finally {
			if(shouldReleaseTree) {
				ActionManager.getInstance().releaseActionTree(tree); // Error somewhere, release the tree now
			}
		}
	}

	/**
	 * Merge path for attribute definitions. An entry is skipped when an identical persisted
	 * definition exists; otherwise a new node is built. In IGNORE mode the skip is logged, while
	 * other modes skip silently.
	 */
	private void processMessageAttributeDefinitions(ActionNode tree,
		Element msgAttrDefsElement,
		ImportExportDetails details, ImportMode importMode) throws MissingCustomNodeException,
		CommandException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("processMessageAttributeDefinitions");
		}

		// The names are fetched once, before the loop, so names added by this loop are never in
		// the list. Several imported entries sharing a name that was new at the start are
		// therefore all built.
		String[] customMetaDataNames = CustomMetadataHelper.getAllUniqueNames();
		List<String> customMessageAttributeNames = Arrays.asList(customMetaDataNames);
		Iterator iterator = msgAttrDefsElement.elements().iterator();

		while (iterator.hasNext())
		{
			Element msgAttrDefElement = (Element) iterator.next();

			// get name
			String nodeIdName = null;
			Element node = msgAttrDefElement.element(ProfileConstant.NODE_ID.getValue());
			if (node != null)
			{
				nodeIdName = node.attributeValue(ProfileConstant.VALUE.getValue());
			}
			if (StringUtils.isBlank(nodeIdName))
			{
				// The message says null, but a blank or whitespace-only value also lands here. The
				// exception aborts the whole import, and importMessageHandler then releases the
				// tree.
				throw new CommandException("nodeId cannot be null.");
			}

			// If message attribute name exists as a meta data node in action tree
			// Check existence of same message attribute for a match
			if (customMessageAttributeNames.contains(nodeIdName))
			{
				DecisionNode[] decisionNodes =
					CustomMetadataHelper.getDecisionNodeChildren(nodeIdName);
				boolean messageAttributeExists =
					doesMessageAttributeNodeExist(msgAttrDefElement, decisionNodes, nodeIdName);
				if (messageAttributeExists)
				{
					if(ImportMode.IGNORE.equals(importMode)) {
						details.info("Ignoring msg attribute def [" + nodeIdName + "], it already exists.");
					}
					continue;
				}
			}

			buildNewMetaDatNode(tree, msgAttrDefElement, nodeIdName);
		}

		details.info("Finished importing message attribute definitions");
	}

	/**
	 * Returns true at the first persisted child whose action and whose selection criteria both
	 * match. With an empty array it returns false. Criteria are built only for children whose
	 * actions already matched.
	 */
	private boolean doesMessageAttributeNodeExist(Element msgAttrDefElement,
		DecisionNode[] decisionNodes, String nodeIdName)
	{
		LogicalOperator importedOperator;
		boolean nodeExists = false;
		for (DecisionNode aDecisionNode : decisionNodes)
		{
			// process persisted actionNodes for a match
			ActionNode persistedActionNode = (ActionNode) aDecisionNode;

			// meta data and process actions are equal
			boolean processActionsAreEqual =
				areProcessingActionsEqual(persistedActionNode, msgAttrDefElement, nodeIdName);

			if (processActionsAreEqual)
			{
				// selection criteria are equal
				importedOperator = getLogicalOperator(msgAttrDefElement);
				boolean selectionCrietiraAreEqual =
					areSelectionCriteriaEqual(persistedActionNode, importedOperator);

				if (selectionCrietiraAreEqual)
				{
					// found exact match for this message attribute entry in the action tree
					nodeExists = true;
					break;
				}
			}
		}
		return nodeExists;
	}

	/**
	 * Reads five parallel value arrays, and any of them is null when its container element is
	 * missing. They are passed to buildCriteria in a different order from their reads: node ids,
	 * value types, values, xpath, operators.
	 */
	private LogicalOperator getLogicalOperator(Element messageElement)
	{
		String[] criteriaMetadataNodeIds;
		String[] criteriaOperators;
		String[] criteriaValueTypes;
		String[] criteriaXPath;
		String[] criteriaValues;

		// selection criteria
		criteriaMetadataNodeIds =
			getValuesFromSubElements(messageElement, ProfileConstant.CRITERIA_METADATA_NODE_IDS);
		criteriaOperators =
			getValuesFromSubElements(messageElement, ProfileConstant.CRITERIA_OPERATORS);
		criteriaValueTypes =
			getValuesFromSubElements(messageElement, ProfileConstant.CRITERIA_VALUE_TYPES);
		criteriaValues =
			getValuesFromSubElements(messageElement, ProfileConstant.CRITERIA_VALUES);
		criteriaXPath =
			getValuesFromSubElements(messageElement, ProfileConstant.CRITERIA_VALUE_METADATA_NODE_IDS);

		// process actions
		return LogicalOperationBuilder.buildCriteria(criteriaMetadataNodeIds,
			criteriaValueTypes,criteriaValues,criteriaXPath,criteriaOperators);
	}

	/**
	 * Only the persisted node's first action is examined. The import matches when nodeIdName
	 * equals the persisted metadata name, ignoring case, and the persisted value is among the
	 * imported source inputs. The source must also be constant or the XPATH constant. Example: for
	 * "region", a persisted AssignMetadataAction named "Region" with value EU, and an import with
	 * source constant and inputs [EU], the result is true; with inputs [US] it is false.
	 */
	private boolean areProcessingActionsEqual(ActionNode persistedActionNode,
		Element msgAttrDefElement, String nodeIdName)
	{
		String persistedMetaDataName;
		String persistedMetaDataValue;
		String importMetaDataSource;
		List<String> importMetaDataSourceInputs;

		persistedMetaDataName = null;
		persistedMetaDataValue = null;

		// get from persisted node, message attribute meta data node name and source input
		Action action = persistedActionNode.getAction(0);
		// assign direct value type
		if (action != null)
		{
			if (action instanceof AssignMetadataAction)
			{
				AssignMetadataAction assignMetadataAction = (AssignMetadataAction) action;
				persistedMetaDataName = assignMetadataAction.getMetadataName();
				persistedMetaDataValue = assignMetadataAction.getMetadataValue().toString();
			}			// xpath value type
			else
				if (action instanceof ParseXMLAction)
				{
					ParseXMLAction parseXMLAction = (ParseXMLAction) action;
					// For an XPath action only the first entry the map's iterator yields is
					// compared, so the match depends on that map's iteration order.
					Map<String, String> metaDataXPathMap = parseXMLAction.getAllMetadataXPaths();
					Iterator metaDataXPathIterator = metaDataXPathMap.entrySet().iterator();
					// only the first entry is compared
					if (metaDataXPathIterator.hasNext())
					{
						Map.Entry pair = (Map.Entry) metaDataXPathIterator.next();
						// now update the metaData name and source values
						persistedMetaDataName = (String) pair.getKey();
						persistedMetaDataValue = (String) pair.getValue();
					}
				}
		}

		importMetaDataSource = null;
		importMetaDataSourceInputs = null;
		if (msgAttrDefElement.element(ProfileConstant.METADATA_SOURCE.getValue()) != null)
		{
			// get from imported node, message attribute node name and source input
			importMetaDataSource =
				msgAttrDefElement.element(ProfileConstant.METADATA_SOURCE.getValue()).attributeValue
				(ProfileConstant.VALUE.getValue());
			String[] sourceInputs =
				getValuesFromSubElements(msgAttrDefElement, ProfileConstant.SOURCE_INPUTS);
			// When the SOURCE_INPUTS container is absent the inputs stay null. The import can then
			// match only through the all-null case below.
			importMetaDataSourceInputs = sourceInputs == null ? null : Arrays.asList(sourceInputs);
		}
		//
		// compare them
		//
		if (importMetaDataSource == null && importMetaDataSourceInputs == null &&
			persistedMetaDataName == null && persistedMetaDataValue == null)
		{
			// Both sides empty counts as equal: no source on the import, and a persisted action
			// that is neither of the two handled types, or is missing.
			return true;
		}

		// name
		if (!nodeIdName.equalsIgnoreCase(persistedMetaDataName))
		{
			// equalsIgnoreCase(null) is false, so when the persisted action supplied no name, any
			// import carrying a source fails here.
			return false;
		}

		// source
		if (importMetaDataSource == null || importMetaDataSourceInputs == null ||
			!importMetaDataSourceInputs.contains(persistedMetaDataValue))
		{
			// The persisted value need only appear somewhere in the imported inputs list, not at a
			// fixed position.
			return false;
		}

		// source type
		if (importMetaDataSource.equalsIgnoreCase
		("constant") ||
			importMetaDataSource.equalsIgnoreCase(ProfileConstant.XPATH.getValue()))
		{
		}
		else
		{
			// Any other source type is unequal, even when the name and the value matched.
			return false;
		}
		return true;
	}

	/**
	 * A criterion on one side only is unequal, and none on either side is equal. Otherwise the two
	 * toString forms go to areCriteriaEqual.
	 */
	private boolean areSelectionCriteriaEqual(ActionNode persistedActionNode,
		LogicalOperator importedOperator)
	{
		String persistedSelectionCriteriaString;
		String importedLogicalOperatorString;
		boolean areEqual;
		areEqual =
			!((persistedActionNode.getSelectionCriteria() != null && importedOperator == null) ||
			(persistedActionNode.getSelectionCriteria() == null && importedOperator != null));
		if (!areEqual)
			return false;

		if (persistedActionNode.getSelectionCriteria() == null)
			return true;

		persistedSelectionCriteriaString = persistedActionNode.getSelectionCriteria().toString();
		importedLogicalOperatorString = importedOperator.toString();

		return areCriteriaEqual(persistedSelectionCriteriaString, importedLogicalOperatorString);

	}

	private boolean areCriteriaEqual(String persistedSelectionCriteriaString,
		String importedLogicalOperatorString)
	{
		// Each placeholder kind present (any, true, false, none) is rewritten in turn.
		// String.replace rewrites every occurrence of that kind.
		if (persistedSelectionCriteriaString.contains(persistedAnyValue))
		{
			persistedSelectionCriteriaString =
				persistedSelectionCriteriaString.replace(persistedAnyValue, importedAnyValue);
		}
			if (persistedSelectionCriteriaString.contains(persistedTrueValue))
			{
				persistedSelectionCriteriaString =
					persistedSelectionCriteriaString.replace(persistedTrueValue, importedTrueValue);
			}
				if (persistedSelectionCriteriaString.contains(persistedFalseValue))
				{
					persistedSelectionCriteriaString =
						persistedSelectionCriteriaString.replace(persistedFalseValue, importedFalseValue);
				}
					// Unlike the other three placeholders, the none form has no quotes, so it
					// matches the literal text right after the EQUALS text and a space.
					if (persistedSelectionCriteriaString.contains(persistedNoneValue))
					{
						persistedSelectionCriteriaString =
							persistedSelectionCriteriaString.replace(persistedNoneValue, importedNoneValue);
					}

		// After rewriting, the comparison is exact and case-sensitive. Example: a persisted
		// criterion ending in the EQUALS text and the quoted TRUE marker now ends in the EQUALS
		// text, a space and true, so it equals an imported criterion written with true.
		if (persistedSelectionCriteriaString.equals(importedLogicalOperatorString))
			return true;

		return false;
	}

	// Used on REPLACE, after the existing definitions have been removed
	private void setMessageAttributeDefinitions(ActionNode tree, Element msgAttrDefsElement,
		ImportExportDetails details)
	throws MissingCustomNodeException, CommandException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("setMessageAttributeDefinitions");
		}

		// Every entry is built, including entries repeated in the XML, because the REPLACE path
		// already removed all persisted definitions and checks nothing here.
		Iterator iterator = msgAttrDefsElement.elements().iterator();

		while (iterator.hasNext())
		{
			Element msgAttrDefElement = (Element) iterator.next();

			// get name
			String nodeName = null;
			Element node = msgAttrDefElement.element(ProfileConstant.NODE_ID.getValue());
			if (node != null)
			{
				nodeName = node.attributeValue(ProfileConstant.VALUE.getValue());
			}
			if (StringUtils.isBlank(nodeName))
			{
				throw new CommandException("nodeName cannot be null.");
			}

			buildNewMetaDatNode(tree, msgAttrDefElement, nodeName);
		}

		details.info("Imported message attribute definitions");
	}

	/**
	 * Creates the node first because buildCustomMetadataNode needs the id that
	 * buildNewCustomMetadataNode returns. The node is then filled with the criteria arrays and the
	 * source. Missing containers give null arrays, which are passed on unchanged.
	 */
	private void buildNewMetaDatNode(ActionNode tree, Element msgAttrDefElement,
		String nodeName)
		throws MissingCustomNodeException
	{
		String[] criteriaMetadataNodeIds;
		String[] criteriaOperators;
		String[] criteriaValueTypes;
		String[] criteriaXPath;
		String[] criteriaValues;

		String metadataSource;
		String[] sourceInputs;

		String nodeId = CustomMetadataHelper.buildNewCustomMetadataNode(tree, nodeName);

		// selection criteria
		criteriaMetadataNodeIds =
			getValuesFromSubElements(msgAttrDefElement, ProfileConstant.CRITERIA_METADATA_NODE_IDS);
		criteriaOperators =
			getValuesFromSubElements(msgAttrDefElement, ProfileConstant.CRITERIA_OPERATORS);
		criteriaValueTypes =
			getValuesFromSubElements(msgAttrDefElement, ProfileConstant.CRITERIA_VALUE_TYPES);
		criteriaValues =
			getValuesFromSubElements(msgAttrDefElement, ProfileConstant.CRITERIA_VALUES);
		criteriaXPath =
			getValuesFromSubElements(msgAttrDefElement, ProfileConstant.CRITERIA_VALUE_METADATA_NODE_IDS);

		// process actions
		metadataSource = null;
		sourceInputs = null;
		if (msgAttrDefElement.element(ProfileConstant.METADATA_SOURCE.getValue()) != null)
		{
			metadataSource =
				msgAttrDefElement.element(ProfileConstant.METADATA_SOURCE.getValue()).attributeValue
				(ProfileConstant.VALUE.getValue());
			sourceInputs =
				getValuesFromSubElements(msgAttrDefElement, ProfileConstant.SOURCE_INPUTS);
		}

		//
		// now build definition
		//
		CustomMetadataHelper.buildCustomMetadataNode(tree, nodeId, nodeName, criteriaMetadataNodeIds,
			criteriaOperators, criteriaValueTypes, criteriaValues, criteriaXPath, metadataSource,
			sourceInputs);
	}

	/**
	 * Merge path for processing actions. Only the nine recognised operations are built; others
	 * produce a warning instead of failing. An imported action is skipped when any existing custom
	 * action has equal selection criteria, whatever its operation.
	 */
	private void processMessageProcessingActions(ActionNode tree,
		Element msgProcessingActionsElement, ImportExportDetails details, ImportMode importMode)
	throws PartyManagerException,
	MissingNodeException,
	RejectReasonException,
	CopyMessagePartyIdException,
	RedirectPartyIdException,
	ProcessMessageException,
	FileRenameException,
	FileFormatTransformationException,
	MetadataTemplateException
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("processMessageProcessingActions");
		}

		// reroute action : organization-Id | copy action: copyTo PartyIds
		String redirectOrganizationId = "";
		List<String> copyToIds = new LinkedList<String>();

		ActionNode actionNode = (ActionNode) ActionNodeBuilder.getCustomActionNode(tree);
		// The children are captured once, before the loop, so actions built by this loop are never
		// compared with later entries.
		DecisionNode[] customMessageProcessingActionNodes = actionNode.getChildNodes();

		Iterator iterator = msgProcessingActionsElement.elements().iterator();

		while (iterator.hasNext())
		{
			Element aMsgProcessingActionElement = (Element) iterator.next();

			// A missing operation attribute gives null, which matches no recognised operation and
			// is reported in the warning as null.
			final String operation = aMsgProcessingActionElement.attributeValue("operation");

			if ("actionReject".equals(operation) || "actionTransformFile".equals(operation) ||
				"actionCopy".equals(operation) || "actionReroute".equals(operation) ||
				"actionNoRerouting".equals(operation) || "actionApplyMetadataTemplate".equals(operation) ||
				"actionRenameFile".equals(operation) || "actionJavaClass".equals(operation) ||
				"actionExpressionReroute".equals(operation))
			{
				LogicalOperator importedOperator = getLogicalOperator(aMsgProcessingActionElement);
				boolean messageActionNodeExists =
					doesMessageActionNodeExist(customMessageProcessingActionNodes, importedOperator);
				// The skip is logged only in IGNORE mode. Other non-replace modes skip without a
				// message.
				if (messageActionNodeExists)
				{
					if (ImportMode.IGNORE.equals(importMode))
					{
						details.info("Ignoring a msg processing action, it already exists.");
					}
					continue;
				}

				if("actionReroute".equals(operation)) {
					// getPartyIdFromName gives an empty string for a blank name and null for a
					// name with no matching party. Either value is passed on to buildActionNode.
					redirectOrganizationId = getPartyIdFromName(
						aMsgProcessingActionElement.attributeValue("redirectOrganizationId"));
				} else if("actionCopy".equals(operation)) {
					copyToIds = getCopyToIds(aMsgProcessingActionElement);
				}
				
				buildNewActionNode(aMsgProcessingActionElement,
					tree, operation, redirectOrganizationId, copyToIds);
			}
			else
			{
				details.warn("Unknown Message Processing Action operation detected in imported XML file: " +
					operation);
			}
		}

		details.info("Finished importing message processing actions");
	}

	/**
	 * Existence depends only on selection criteria. Each child is cast to ActionNode, and an empty
	 * array yields false.
	 */
	private boolean doesMessageActionNodeExist(DecisionNode[] customMessageProcessingActionNodes,
		LogicalOperator importedOperator)
	{
		boolean nodeExists = false;
		for (DecisionNode aCustomMessageProcessingActionNode : customMessageProcessingActionNodes)
		{
			// process persisted actionNodes for a match
			ActionNode persistedActionNode = (ActionNode) aCustomMessageProcessingActionNode;

			// selection criteria are equal
			boolean selectionCriteriaAreEqual =
				areSelectionCriteriaEqual(persistedActionNode, importedOperator);

			if (selectionCriteriaAreEqual)
			{
				nodeExists = true;
				break;
			}
		}
		return nodeExists;
	}

	// Used on REPLACE, after the existing processing actions have been removed
	private void setMessageProcessingActions(ActionNode tree, Element msgProcessingActionsElement,
		ImportExportDetails details) 
	throws PartyManagerException, MissingNodeException,	RejectReasonException,
		CopyMessagePartyIdException, RedirectPartyIdException, ProcessMessageException, FileRenameException,
		FileFormatTransformationException, MetadataTemplateException 
	{

		// copy action: copyTo PartyIds
		List<String> copyToIds = new LinkedList<String>();
		// Unlike the merge path, no operation is validated here. Every element, including one with
		// an unknown or missing operation, goes to buildNewActionNode.
		Iterator iterator = msgProcessingActionsElement.elements().iterator();

		while (iterator.hasNext())
		{
			Element aMsgProcessingActionElement = (Element) iterator.next();

			final String operation = aMsgProcessingActionElement.attributeValue("operation");
			// reroute action : organization-Id
			String redirectOrganizationId = "";
			// The reroute id is reset to an empty string on each iteration, so only actionReroute
			// entries carry a party id.
			if("actionReroute".equals(operation)) {
				redirectOrganizationId = getPartyIdFromName(
					aMsgProcessingActionElement.attributeValue("redirectOrganizationId"));
			}
			if("actionCopy".equals(operation)) {
				copyToIds = getCopyToIds(aMsgProcessingActionElement);
			}
		
			buildNewActionNode(aMsgProcessingActionElement, tree, operation, redirectOrganizationId, 
				copyToIds);
		}
		details.info("Imported message processing actions");
	}

	/**
	 * Reads copyToName1, copyToName2 and copyToName3, in that order. Blank names give an empty
	 * string and unknown names give null, and both are dropped. Example: names A, blank, and an
	 * unknown B give a list holding only A's id.
	 */
	private List<String> getCopyToIds(Element aMsgProcessingActionElement) 
	throws PartyManagerException {
		List<String> copyToIds = new LinkedList<String>();
		String partyId = getPartyIdFromName(aMsgProcessingActionElement.attributeValue("copyToName1"));
		if(StringUtils.isNotBlank(partyId)) {
			copyToIds.add(partyId);
		}
		partyId = getPartyIdFromName(aMsgProcessingActionElement.attributeValue("copyToName2"));
		if(StringUtils.isNotBlank(partyId)) {
			copyToIds.add(partyId);
		}
		partyId = getPartyIdFromName(aMsgProcessingActionElement.attributeValue("copyToName3"));
		if(StringUtils.isNotBlank(partyId)) {
			copyToIds.add(partyId);
		}
		return copyToIds;
	}

	/**
	 * Reads every attribute an action kind might need, whatever the operation. Missing attributes
	 * are null, and the builder receives them all in one call.
	 */
	private void buildNewActionNode(Element msgProcessingAction, ActionNode tree,
		String operation, String redirectOrganizationId, List<String> copyToIds
	) throws PartyManagerException, MissingNodeException, RejectReasonException,
		CopyMessagePartyIdException, RedirectPartyIdException, ProcessMessageException,
		FileRenameException, FileFormatTransformationException, MetadataTemplateException 
	{

		String[] criteriaMetadataNodeIds;
		String[] criteriaOperators;
		String[] criteriaValueTypes;
		String[] criteriaXPath;
		String[] criteriaValues;

		String rerouteExpression;
		boolean forceDefaultRID;
		boolean rejectOnError;
		String rejectReason;
		String javaClass;
		String javaParam;
		String fileRenamePattern;
		String srcRecordFormat;
		String srcRecordLength;
		String srcPaddingCode;
		String srcCharSet;
		String dstRecordFormat;
		String dstRecordLength;
		String dstPaddingCode;
		String dstCharSet;
		String applyTemplateOperation;
		String metadataTemplateName;
		String metadataTemplatePattern;
		String messageStateOperation;

		// selection criteria
		criteriaMetadataNodeIds =
			getValuesFromSubElements(msgProcessingAction, ProfileConstant.CRITERIA_METADATA_NODE_IDS);
		criteriaOperators =
			getValuesFromSubElements(msgProcessingAction, ProfileConstant.CRITERIA_OPERATORS);
		criteriaValueTypes =
			getValuesFromSubElements(msgProcessingAction, ProfileConstant.CRITERIA_VALUE_TYPES);
		criteriaValues =
			getValuesFromSubElements(msgProcessingAction, ProfileConstant.CRITERIA_VALUES);
		criteriaXPath =
			getValuesFromSubElements(msgProcessingAction, ProfileConstant.CRITERIA_VALUE_METADATA_NODE_IDS);

		rerouteExpression = msgProcessingAction.attributeValue("rerouteExpression");
		// parseBoolean yields false for a missing attribute and for any text other than true in
		// any letter case.
		rejectOnError =
			Boolean.parseBoolean(msgProcessingAction.attributeValue("rejectOnError"));
		forceDefaultRID =
			Boolean.parseBoolean(msgProcessingAction.attributeValue("forceDefaultRID"));
		rejectReason = msgProcessingAction.attributeValue("rejectReason");
		javaClass = msgProcessingAction.attributeValue("javaClass");
		javaParam = msgProcessingAction.attributeValue("javaParam");
		fileRenamePattern = msgProcessingAction.attributeValue("renameFilePattern");
		srcRecordFormat = msgProcessingAction.attributeValue("srcRecordFormat");
		srcRecordLength = msgProcessingAction.attributeValue("srcRecordLength");
		srcPaddingCode = msgProcessingAction.attributeValue("srcPaddingCode");
		// A decimal padding code is converted to hex text by the codec. Without it, the HX
		// attribute is taken verbatim. A non-numeric decimal value throws NumberFormatException,
		// which still reaches importMessageHandler's finally block and releases the tree.
		if (srcPaddingCode == null)
		{
			srcPaddingCode = msgProcessingAction.attributeValue("srcPaddingCodeHX");
		}
		else
		{
			HexadecimalCodec codec = new HexadecimalCodec();
			srcPaddingCode = codec.toHexString(Integer.parseInt(srcPaddingCode));
		}
		srcCharSet = msgProcessingAction.attributeValue("srcCharSet");
		dstRecordFormat = msgProcessingAction.attributeValue("dstRecordFormat");
		dstRecordLength = msgProcessingAction.attributeValue("dstRecordLength");
		dstPaddingCode = msgProcessingAction.attributeValue("dstPaddingCode");
		// Same decimal-or-HX rule as the source padding code above.
		if (dstPaddingCode == null)
		{
			dstPaddingCode = msgProcessingAction.attributeValue("dstPaddingCodeHX");
		}
		else
		{
			HexadecimalCodec codec = new HexadecimalCodec();
			dstPaddingCode = codec.toHexString(Integer.parseInt(dstPaddingCode));
		}

		dstCharSet = msgProcessingAction.attributeValue("dstCharSet");
		applyTemplateOperation = msgProcessingAction.attributeValue("applyTemplateOperation");
		metadataTemplateName = msgProcessingAction.attributeValue("metadataTemplateName");
		metadataTemplatePattern = msgProcessingAction.attributeValue("metadataTemplatePattern");
		messageStateOperation = msgProcessingAction.attributeValue("messageStateOperation");

		//
		// now build action node
		//
		ActionNodeBuilder.buildActionNode(tree, null, null,
			criteriaMetadataNodeIds, criteriaOperators, criteriaValueTypes,
			criteriaValues, criteriaXPath, operation, copyToIds, redirectOrganizationId,
			rerouteExpression, forceDefaultRID, rejectOnError, rejectReason, javaClass, javaParam,
			fileRenamePattern, srcRecordFormat, srcRecordLength, srcPaddingCode, srcCharSet,
			dstRecordFormat, dstRecordLength, dstPaddingCode, dstCharSet,
			applyTemplateOperation, metadataTemplateName, metadataTemplatePattern,
			messageStateOperation);
	}

	/**
	 * Child names are listed through CustomMetadataHelper, but each one is removed from the tree
	 * passed in, by name.
	 */
	private void removeAttributeDefinitions(ActionNode tree)
	throws MissingCustomNodeException {
		String[] metadataList = CustomMetadataHelper.getAllUniqueNames();
		for (String metadataName : metadataList)
		{
			for (DecisionNode node : CustomMetadataHelper.getDecisionNodeChildren(metadataName))
			{
				if (logger.isDebugEnabled())
				{
					logger.debug("deleting definition [" + node.getName() + "]");
				}
				CustomMetadataHelper.removeDefinition(tree, node.getName());
			}
		}
	}

	/**
	 * Removes all custom processing actions from the tree, except the pedigree action.
	 *
	 * @param tree the action tree being updated
	 * @throws MissingCustomNodeException if a child cannot be found in the tree
	 */
	private void removeProcessingActions(ActionNode tree) throws MissingCustomNodeException
	{
		// get message- processing-actions node
		DecisionNode node = CustomMetadataHelper.getCustomActionNode();

		// Iterate the children getting their names, then remove the matching node from the tree
		for (DecisionNode childDecisionNode : node.getChildNodes())
		{
			DecisionNode actionNodeCached;
			// The pedigree action is kept by exact, case-sensitive name match. Every other child
			// is deleted.
			if("Te2ePedigreeAction".equals(childDecisionNode.getName())) {
				continue;
			}
			
			// Children come from the helper's custom action node but are looked up in the given
			// tree. If a name is missing there, the exception aborts the import.
			actionNodeCached =
				CustomMetadataHelper.findNodeInCustomActionTree(tree, childDecisionNode.getName());

			if (actionNodeCached == null)
			{
				throw new MissingCustomNodeException("collaboration.MissingRequiredNode",
					"Missing node 'CustomActionNodes'");
			}

			if (logger.isDebugEnabled())
			{
				logger.debug("deleting action [" + childDecisionNode.getName() + "]");
			}
			// Removal goes through the node's parent, because the node found is a descendant
			// inside the tree being updated.
			actionNodeCached.getParent().removeChildNode(actionNodeCached);
		}
	}

	/**
	 * Retrieve the Party Id from name
	 *
	 * @param name the name
	 * @return the party id
	 * @throws PartyManagerException if errors occur
	 */
	private String getPartyIdFromName(String name) throws PartyManagerException
	{
		// A blank name returns an empty string without a party lookup. An unknown party returns
		// null; getCopyToIds discards both, while a reroute passes them on.
		if (StringUtils.isBlank(name))
			return "";

		Party party = PartyManagerFactory.getPartyManager().getPartyByName(name);
		return party == null ? null : party.getId().toString();
	}


	/**
	 * Retrieve string values from sub element node
	 *
	 * @param rootElement the root element
	 * @param constant the sub element name
	 * @return string values
	 */
	public String[] getValuesFromSubElements(Element rootElement, ProfileConstant constant)
	{
		// Delegates with the constant's string value as the container element's name.
		return getValuesFromSubElements(rootElement, constant.getValue());
	}

	/**
	 * Returns null when the container element is absent, and an empty array when it has no
	 * children. Order is kept, and a child without a value attribute adds a null entry. Example:
	 * children with value a and with no value give [a, null].
	 */
	public String[] getValuesFromSubElements(Element rootElement, String constant)
	{
		Element element = rootElement.element(constant);
		if (element == null)
			return null;

		List<String> returnList = new LinkedList<String>();
		Iterator iterator = element.elements().iterator();
		while (iterator.hasNext())
		{
			Element subelement = (Element) iterator.next();
			returnList.add(subelement.attributeValue(ProfileConstant.VALUE.getValue()));
		}

		return returnList.toArray(new String[returnList.size()]);
	}
}
