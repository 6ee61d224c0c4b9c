/*
 * Builds the dom4j element that describes the custom message handling setup for a profile export.
 * getMessageHandler first turns the decision nodes under each unique custom metadata name into
 * message attribute definitions. Each definition gets source and criteria children. It then turns
 * the children of the custom action node into message processing actions, skipping the one named
 * "Te2ePedigreeAction". Every element comes from the ProfileIoUtil given to the constructor.
 * Containers are created only when a first entry exists, so the method returns null when there is
 * nothing to export.
 */
package com.elronor.collaboration.profile;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.PartyId;
import com.elronor.collaboration.metadata.management.CustomMetadataHelper;
import com.elronor.collaboration.metadata.management.MissingCustomNodeException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.partyconfiguration.PartyManagerException;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.rules.ActionNode;
import com.elronor.collaboration.rules.CompareOperator;
import com.elronor.collaboration.rules.DecisionNode;
import com.elronor.collaboration.rules.LogicalOperationBuilder;
import com.elronor.collaboration.rules.LogicalOperator;
import com.elronor.collaboration.rules.SelectionCriteria;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.AddressMessageAction;
import com.elronor.collaboration.rules.actions.AddressMessageViaExpressionAction;
import com.elronor.collaboration.rules.actions.AssignMetadataAction;
import com.elronor.collaboration.rules.actions.AssignProductionFilenameAction;
import com.elronor.collaboration.rules.actions.CopyMessageAction;
import com.elronor.collaboration.rules.actions.DoNotRerouteMessageAction;
import com.elronor.collaboration.rules.actions.FileFormatTransformationAction;
import com.elronor.collaboration.rules.actions.MetadataTemplateApplicationAction;
import com.elronor.collaboration.rules.actions.MetadataTemplatePatternApplicationAction;
import com.elronor.collaboration.rules.actions.ParseXMLAction;
import com.elronor.collaboration.rules.actions.ProcessMessageAction;
import com.elronor.collaboration.rules.actions.RejectMessageAction;
import com.elronor.util.codec.HexadecimalCodec;
import com.elronor.xml.util.XMLUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public class ExportMessageHandler
{
  /**
   * Shared by all instances; used for a debug dump of the finished element, info on failed party
   * lookups and a warning for incomplete reroute actions.
   */
  private static Logger logger = Logger.getLogger(ExportMessageHandler.class);
  /**
   * Factory for every element this class builds; set once by the constructor and never replaced.
   */
  private ProfileIoUtil util;

  public ExportMessageHandler(ProfileIoUtil util)
  {
    this.util = util;
  }

  /**
   * Returns a MESSAGE_HANDLER element holding up to two containers, definitions first and actions
   * second. It returns null if neither loop produced an entry.
   */
  public Element getMessageHandler()
	throws MetadataTemplateException, MissingCustomNodeException
  {
	Element rootElement = null;
    
    Element msgAttDefsElement = null;
    Element msgAttDefElement;

    // A unique name can own several decision nodes, and each node becomes its own definition. For
    // name "X" with two nodes, two definitions are built, both with NODE_ID "X" but each with its
    // own node's name as ORIGINAL_NODE_ID.
    for (Iterator it_names =  java.util.Arrays.asList(CustomMetadataHelper.getAllUniqueNames()).iterator(); it_names.hasNext();) {
      String name = (String)it_names.next();
      DecisionNode[] allNodes = CustomMetadataHelper.getDecisionNodeChildren(name);
      for (int i = 0; i < allNodes.length; i++)
      {
        DecisionNode node = allNodes[i];
        msgAttDefElement = this.util.createCopElement(ProfileConstant.MESSAGE_ATTRIBUTE_DEFINITION);
        msgAttDefElement.add(this.util.createCopElement(ProfileConstant.ORIGINAL_NODE_ID).addAttribute(ProfileConstant.VALUE.getValue(), node.getName()));
        msgAttDefElement.add(this.util.createCopElement(ProfileConstant.NODE_ID).addAttribute(ProfileConstant.VALUE.getValue(), name));
        // Source children are added before criteria children, so that is their order inside each
        // definition.
        createSourceXml(node, msgAttDefElement);
        createCriteriaXml(node, msgAttDefElement);
        // The container is created only when its first definition is ready, which lets the root
        // check below detect an empty result by null.
        if (msgAttDefsElement == null) msgAttDefsElement = this.util.createCopElement(ProfileConstant.MESSAGE_ATTRIBUTE_DEFINITIONS);
        msgAttDefsElement.add(msgAttDefElement);
      }
    }

    Element msgProcActionsElement = null;
    Element msgProcActionElement;
    Action action;
    DecisionNode node = CustomMetadataHelper.getCustomActionNode();
    for (Iterator i = java.util.Arrays.asList(node.getChildNodes()).iterator(); i.hasNext(); )
    {
      DecisionNode child = (DecisionNode)i.next();
      // Exact, case-sensitive name match; only this child is left out of the export.
      if (!"Te2ePedigreeAction".equals(child.getName()))
      {
        // Every other child is cast to ActionNode, and only its first action (index 0) is
        // exported; later actions on the same node are ignored.
        action = ((ActionNode)child).getAction(0);
        msgProcActionElement = this.util.createCopElement(ProfileConstant.MESSAGE_PROCESSING_ACTION);
        createActionsXml(action, msgProcActionElement);
        createCriteriaXml(child, msgProcActionElement);
        if (msgProcActionsElement == null) msgProcActionsElement = this.util.createCopElement(ProfileConstant.MESSAGE_PROCESSING_ACTIONS);
        msgProcActionsElement.add(msgProcActionElement);
      }
    }
    
    // The root is created by whichever container is non-null first, so an export with only actions
    // still gets a MESSAGE_HANDLER element.
    if (msgAttDefsElement != null) {
        rootElement = this.util.createCopElement(ProfileConstant.MESSAGE_HANDLER);
        rootElement.add(msgAttDefsElement);
    }

    if (msgProcActionsElement != null) {
        if (rootElement == null) rootElement = this.util.createCopElement(ProfileConstant.MESSAGE_HANDLER);
        rootElement.add(msgProcActionsElement);
    }

    // The null check avoids building a debug string for an empty result, and the isDebugEnabled
    // check skips the string conversion unless debug logging is on.
    if ((logger.isDebugEnabled()) && (null != rootElement))
    {
        logger.debug(XMLUtil.xmlToString("created MessageHandler element:", rootElement));
    }  
			  
    return rootElement;
  }
  
  /**
   * Picks the first matching instanceof branch and writes its operation name plus type-specific
   * attributes onto the element. An action matching no branch leaves the element without an
   * operation attribute.
   */
  private void createActionsXml(Action action, Element element)
  {
    if ((action instanceof RejectMessageAction)) {
      element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionReject");
      element.addAttribute("rejectReason", ((RejectMessageAction)action).getReason());
    } else if ((action instanceof AddressMessageAction)) {
        // A reroute is exported only when a target party is set. Otherwise just a warning is
        // logged and the element gets no operation attribute.
        if (null != ((AddressMessageAction)action).getRerouteToParty()) {
            element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionReroute");
            element.addAttribute("redirectOrganizationId", ((AddressMessageAction)action).getRerouteToParty().getPartyName());
        } else {
            logger.warn("Please verify that Messaging processing actions are complete and not missing any necessary configuration. Any future import of this backup may result in missing Messaging processing actions.  After import, very that no actions are Unknown");
        }
    } else if ((action instanceof CopyMessageAction)) {
      element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionCopy");  
      CopyMessageAction copyAction = (CopyMessageAction)action;
      int numberOfCopies = copyAction.getNumberOfCopies();
      // j numbers the copyToName attributes from 1, separately from the copy index i.
      int j = 1;
      // Copy index 0 is skipped, and one attribute is written per index from 1 up to
      // numberOfCopies - 1. Example: 3 copies give indices 1 and 2, so copyToName1 and copyToName2
      // are written here and copyToName3 by the padding loop.
      for (int i = 1; i < numberOfCopies; i++) {
        // String.valueOf below turns a missing ReceiverPartyId into the text "null" before the
        // lookup.
        Object value = copyAction.getMetadataPerCopy(i).get("ReceiverPartyId");
        String partyName = null;
        try {
            Party party = PartyManagerFactory.getPartyManager().getPartyById(new PartyId(String.valueOf(value)));
            if (party != null) partyName = party.getPartyName();
        } catch (PartyManagerException pme) {
            // A failed lookup is only logged at info level. partyName stays null and the attribute
            // becomes an empty string.
            if ((logger.isInfoEnabled()) && (StringUtil.isNullEmptyOrBlank(partyName))) logger.info("error getting party from id [" + value + "]: " + pme);
        }
        element.addAttribute("copyToName" + j++, null != partyName ? partyName : "");
      }
      // pad the remaining copy target attributes with empty values
      for (; j < 4; j++) {
          element.addAttribute("copyToName" + j, "");
      }
    } else {
        if ((action instanceof ProcessMessageAction)) {
            element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionJavaClass");
            element.addAttribute("javaClass", ((ProcessMessageAction)action).getClassName());
            element.addAttribute("javaParam", ((ProcessMessageAction)action).getParameters());
        } else if ((action instanceof DoNotRerouteMessageAction)) {
          element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionNoRerouting");          
        } else if ((action instanceof AssignProductionFilenameAction)) {
            element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionRenameFile");
            element.addAttribute("renameFilePattern", ((AssignProductionFilenameAction)action).getUserDefProductionFilename());
        } else if ((action instanceof FileFormatTransformationAction)) {
            element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionTransformFile");
            // When the source record format is null, null is passed as the attribute value instead
            // of calling name().
            element.addAttribute("srcRecordFormat", ((FileFormatTransformationAction)action).getSrcRecFormat() == null ? null : ((FileFormatTransformationAction)action).getSrcRecFormat().name());
            element.addAttribute("srcRecordLength", Integer.toString(((FileFormatTransformationAction)action).getSrcRecLength()));
            // The source padding code is written as hexadecimal text under an attribute whose name
            // ends in HX.
            String sourcePaddingCode = new HexadecimalCodec().toHexString(((FileFormatTransformationAction)action).getSrcPaddingCode());
            element.addAttribute("srcPaddingCodeHX", sourcePaddingCode);
            element.addAttribute("srcCharSet", ((FileFormatTransformationAction)action).getSrcCharSet());
            element.addAttribute("dstRecordFormat", ((FileFormatTransformationAction)action).getDstRecFormat() == null ? null : ((FileFormatTransformationAction)action).getDstRecFormat().name());
            element.addAttribute("dstRecordLength", Integer.toString(((FileFormatTransformationAction)action).getDstRecLength()));
            String destinationPaddingCode = new HexadecimalCodec().toHexString(((FileFormatTransformationAction)action).getDstPaddingCode());
            element.addAttribute("dstPaddingCodeHX", destinationPaddingCode);
            element.addAttribute("dstCharSet", ((FileFormatTransformationAction)action).getDstCharSet());
        } else if ((action instanceof MetadataTemplateApplicationAction)) {
            element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionApplyMetadataTemplate");
            // The pattern variant is checked inside the template-application branch, so it is
            // handled here only when the action is also a MetadataTemplateApplicationAction.
            if ((action instanceof MetadataTemplatePatternApplicationAction)) {
                element.addAttribute("applyTemplateOperation", "patternApply");
                element.addAttribute("metadataTemplatePattern", ((MetadataTemplatePatternApplicationAction)action).getMetadataTemplateName());
            } else {
                element.addAttribute("applyTemplateOperation", "directApply");
                element.addAttribute("metadataTemplateName", ((MetadataTemplateApplicationAction)action).getMetadataTemplateName());
            } 
            // True writes "logWarn" and false writes "fail".
            element.addAttribute("messageStateOperation", ((MetadataTemplateApplicationAction)action).isLogWarnIfNoMatch() ? "logWarn" : "fail");
        } else if ((action instanceof AddressMessageViaExpressionAction)) {
            element.addAttribute(ProfileConstant.OPERATION_ATT.getValue(), "actionExpressionReroute");
            element.addAttribute("rerouteExpression", ((AddressMessageViaExpressionAction)action).getExpression());
            // Booleans are written as the strings "true" or "false".
            element.addAttribute("rejectOnError", Boolean.toString(((AddressMessageViaExpressionAction)action).isRejectOnError()));
            element.addAttribute("forceDefaultRID", Boolean.toString(((AddressMessageViaExpressionAction)action).isForceDefaultRoutingID()));
        }
    }   
  }


  /**
   * Does nothing for a node without actions and casts the node to ActionNode. Otherwise it always
   * writes exactly two SOURCE_INPUT children: slot 0 holds an XPath and slot 1 a constant, with
   * the unused slot left null. An action that is neither kind gets no METADATA_SOURCE but still
   * two null inputs.
   */
  private void createSourceXml(DecisionNode node, Element msgAttDefElement)
  {
    if (((ActionNode)node).getActionCount() > 0)
    {
      String[] sourceInputs = new String[2];

      Action action = ((ActionNode)node).getAction(0);

      if ((action instanceof ParseXMLAction))
      {
        msgAttDefElement.add(this.util.createCopElement(ProfileConstant.METADATA_SOURCE).addAttribute(ProfileConstant.VALUE.getValue(), "xpath"));


        // Only the first value the map's iterator yields is kept, so with several XPaths the
        // exported one depends on the map's iteration order. An empty map leaves slot 0 null.
        Map map = ((ParseXMLAction)action).getAllMetadataXPaths();
        Iterator i = map.values().iterator();
        if (i.hasNext())
        {
          sourceInputs[0] = (String)i.next();
        }
      }
      else if ((action instanceof AssignMetadataAction))
      {
        msgAttDefElement.add(this.util.createCopElement(ProfileConstant.METADATA_SOURCE).addAttribute(ProfileConstant.VALUE.getValue(), "constant"));


        // The constant is stored through toString, so its type is not carried into the XML.
        sourceInputs[1] = ((AssignMetadataAction)action).getMetadataValue().toString();
      }

      Element sourceInputsElement = this.util.createCopElement(ProfileConstant.SOURCE_INPUTS);
      sourceInputsElement.add(this.util.createCopElement(ProfileConstant.SOURCE_INPUT).addAttribute(ProfileConstant.VALUE.getValue(), sourceInputs[0]));
      sourceInputsElement.add(this.util.createCopElement(ProfileConstant.SOURCE_INPUT).addAttribute(ProfileConstant.VALUE.getValue(), sourceInputs[1]));
      msgAttDefElement.add(sourceInputsElement);
    }
  }
  

  /**
   * Casts the node's criteria to LogicalOperator and each operand to CompareOperator. Each operand
   * is spread across five parallel lists, with one child per operand at the same position in every
   * list.
   */
  private void createCriteriaXml(DecisionNode node, Element element)
  {

    LogicalOperator selectionCriteria = (LogicalOperator)node.getSelectionCriteria();
    if (selectionCriteria != null)
    {
      if (logger.isDebugEnabled()) logger.debug("selectionCriteria (a LogicalOperator): " + selectionCriteria);

      Element criteriaMetadataNodeIdsElement = this.util.createCopElement(ProfileConstant.CRITERIA_METADATA_NODE_IDS);
      Element criteriaOperatorsElement = this.util.createCopElement(ProfileConstant.CRITERIA_OPERATORS);
      Element criteriaValueTypesElement = this.util.createCopElement(ProfileConstant.CRITERIA_VALUE_TYPES);
      Element criteriaValuesElement = this.util.createCopElement(ProfileConstant.CRITERIA_VALUES);
      Element criteriaValueMetadataNodeIdsElement = this.util.createCopElement(ProfileConstant.CRITERIA_VALUE_METADATA_NODE_IDS);

      for (int i = 0; i < selectionCriteria.getOperandCount(); i++) {
        SelectionCriteria operand = selectionCriteria.getOperand(i);
        if (logger.isDebugEnabled()) logger.debug("selectionCriteria.operand[" + i + "] (" + ((Object)operand).getClass() + "): " + operand);

        // Array indices map as follows: 0 is the metadata node id, 1 the value type, 2 the value,
        // 3 the value metadata node id and 4 the operator. The operator is added second although
        // it sits at index 4.
        String[] compareOp = LogicalOperationBuilder.exportCompareOperator((CompareOperator)operand);
        if (logger.isDebugEnabled()) logger.debug("exported compareOp values: " + Arrays.toString(compareOp));

        criteriaMetadataNodeIdsElement.add(this.util.createCopElement(ProfileConstant.CRITERIA_METADATA_NODE_ID).addAttribute(ProfileConstant.VALUE.getValue(), compareOp[0]));
        criteriaOperatorsElement.add(this.util.createCopElement(ProfileConstant.CRITERIA_OPERATORS).addAttribute(ProfileConstant.VALUE.getValue(), compareOp[4]));
        criteriaValueTypesElement.add(this.util.createCopElement(ProfileConstant.CRITERIA_VALUE_TYPES).addAttribute(ProfileConstant.VALUE.getValue(), compareOp[1]));
        criteriaValuesElement.add(this.util.createCopElement(ProfileConstant.CRITERIA_VALUES).addAttribute(ProfileConstant.VALUE.getValue(), compareOp[2]));
        criteriaValueMetadataNodeIdsElement.add(this.util.createCopElement(ProfileConstant.CRITERIA_VALUE_METADATA_NODE_IDS).addAttribute(ProfileConstant.VALUE.getValue(), compareOp[3]));
      }

      // The five containers are appended in a fixed order after the loop. With zero operands, all
      // five are still added empty.
      element.add(criteriaMetadataNodeIdsElement);
      element.add(criteriaOperatorsElement);
      element.add(criteriaValueTypesElement);
      element.add(criteriaValuesElement);
      element.add(criteriaValueMetadataNodeIdsElement);
    }
  }
}
