package com.elronor.collaboration.rules;

import com.dalrolia.util.StringUtil;
import com.elronor.collaboration.metadata.management.CustomMetadataHelper;
import com.elronor.collaboration.metadata.management.MissingCustomNodeException;
import com.elronor.collaboration.metadatatemplate.MetadataTemplateException;
import com.elronor.collaboration.rules.actions.Action;
import com.elronor.collaboration.rules.actions.AddressMessageAction;
import com.elronor.collaboration.rules.actions.AddressMessageViaExpressionAction;
import com.elronor.collaboration.rules.actions.AssignProductionFilenameAction;
import com.elronor.collaboration.rules.actions.CopyMessageAction;
import com.elronor.collaboration.rules.actions.DoNotRerouteMessageAction;
import com.elronor.collaboration.rules.actions.FileFormatTransformationAction;
import com.elronor.collaboration.rules.actions.MetadataTemplateApplicationAction;
import com.elronor.collaboration.rules.actions.MetadataTemplatePatternApplicationAction;
import com.elronor.collaboration.rules.actions.ProcessMessageAction;
import com.elronor.collaboration.rules.actions.RejectMessageAction;
import com.elronor.collaboration.util.UserDefStringParser;
import com.elronor.tradingengine.transport.virtualrecordfile.RecordFileAccess;
import com.elronor.util.codec.HexadecimalCodec;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for manipulating action nodes.
 *
 */
public class ActionNodeBuilder {
    /**
     * Helper method for building or updating an action node of the tree based on the supplied
     * parameters.
     * 
     */
    public static void buildActionNode(
        ActionNode rootNode, String nodeID, int[] criteriaRowsToDelete,
        String[] criteriaNodeIDs, String[] operators, String[] types,
        String[] values, String[] valueNodeIDs, String actionType, List<String> copyToParty, String redirectPartyID,
        String rerouteExpression, boolean forceRID, boolean rejectOnError, String rejectReason, String className,
        String classParameter, String renamePattern, String srcRecordFormat, String srcRecordLength,
        String srcPaddingCode, String srcCharSet, String dstRecordFormat, String dstRecordLength, String dstPaddingCode,
        String dstCharSet, String applyTemplateOperation, String metadataTemplateName, String metadataTemplatePattern,
        String actionWhenNoMatchingPattern) throws MissingNodeException, RejectReasonException, CopyMessagePartyIdException,
        RedirectPartyIdException, ProcessMessageException, FileRenameException, FileFormatTransformationException,
        MetadataTemplateException {

        // get the appropriate action node & add an action to it
        ActionNode actionNode = getActionNode(rootNode, nodeID);

        // Set operator for action node
        LogicalOperator logicalOperator = (LogicalOperator)actionNode.getSelectionCriteria();
        // With no criteria yet a fresh LogicalOperator is built; otherwise the existing one is
        // updated in place, so rows not mentioned in the arrays are kept.
        if (logicalOperator == null) {
            actionNode.setSelectionCriteria(LogicalOperationBuilder.buildCriteria(
                criteriaNodeIDs, types, values, valueNodeIDs, operators));
        } else {
            actionNode.setSelectionCriteria(LogicalOperationBuilder.modifyCriteria(
                logicalOperator, criteriaNodeIDs, types, values, valueNodeIDs, operators));
        }

        // Rows are removed from the last array entry back to the first. When the indices are
        // ascending and a removal shifts later operands down, an earlier removal then cannot move
        // a row still waiting to be removed. The cast assumes the criteria set above is a
        // LogicalOperator.
        if (criteriaRowsToDelete != null) {
            // Remove any criteria deleted
            for (int i = criteriaRowsToDelete.length; i > 0; i--) {
                ((LogicalOperator)actionNode.getSelectionCriteria()).removeOperand(criteriaRowsToDelete[i - 1]);
            }
        }

        // Add a new action
        if ("actionCopy".equals(actionType)) {
            // copyToParty must be non-null. A list holding only blank IDs raises
            // CopyMessagePartyIdException.
            actionNode.addAction(buildCopyAction(copyToParty));
        } else if ("actionReroute".equals(actionType)) {
            actionNode.addAction(buildRerouteAction(redirectPartyID));
        } else if ("actionExpressionReroute".equals(actionType)) {
            actionNode.addAction(buildExpressionRerouteAction(rerouteExpression, forceRID, rejectOnError));
        } else if ("actionReject".equals(actionType)) {
            actionNode.addAction(buildRejectAction(rejectReason));
        } else if ("actionNoRerouting".equals(actionType)) {
            // This action takes no parameters, so nothing is validated.
            actionNode.addAction(new DoNotRerouteMessageAction());
        } else if ("actionJavaClass".equals(actionType)) {
            actionNode.addAction(buildProcessMessageAction(className, classParameter));
        } else if ("actionRenameFile".equals(actionType)) {
            actionNode.addAction(buildFileRenameAction(renamePattern));
        } else if ("actionTransformFile".equals(actionType)) {
            actionNode.addAction(buildFileFormatTransformationAction(srcRecordFormat, srcRecordLength, srcPaddingCode,
                srcCharSet, dstRecordFormat, dstRecordLength, dstPaddingCode, dstCharSet));
        } else if ("actionApplyMetadataTemplate".equals(actionType)) {
            // Any other operation value adds no action. For an existing node, getActionNode has
            // already cleared its old actions, so the node ends up with none.
            if ("directApply".equals(applyTemplateOperation)) {
                // actionWhenNoMatchingPattern must be non-null, because
                // buildMetadataTemplateAction calls equals on it.
                actionNode.addAction(buildMetadataTemplateAction(metadataTemplateName, actionWhenNoMatchingPattern,
                    false));
            } else if ("patternApply".equals(applyTemplateOperation)) {
                actionNode.addAction(buildMetadataTemplateAction(metadataTemplatePattern, actionWhenNoMatchingPattern,
                    true));
            }
        }
    }

    /**
     * Both record descriptions are validated before the action is created. An invalid field on
     * either side throws before any action state is set.
     */
    private static Action buildFileFormatTransformationAction(String srcRecordFormat, String srcRecordLength,
        String srcPaddingCode, String srcCharSet, String dstRecordFormat, String dstRecordLength, String dstPaddingCode,
        String dstCharSet) throws FileFormatTransformationException {
        //
        // Validate input parameters
        //

        // Validate the source file record attributes
        RecordFileAccess.RecordAttributes srcRecAttrs = checkRecordAttributes(true, srcRecordFormat, srcRecordLength,
            srcPaddingCode, srcCharSet);

        // Validate the target file record attributes
        RecordFileAccess.RecordAttributes dstRecAttrs = checkRecordAttributes(false, dstRecordFormat, dstRecordLength,
            dstPaddingCode, dstCharSet);

        // Complete validation, declare the action state
        FileFormatTransformationAction formatTransformationAction = new FileFormatTransformationAction();
        formatTransformationAction.setSrcRecFormat(srcRecAttrs.getRecFmt());
        formatTransformationAction.setSrcRecLength(srcRecAttrs.getRecLen());
        formatTransformationAction.setSrcPaddingCode(srcRecAttrs.getPaddingCode());
        formatTransformationAction.setSrcCharSet(srcRecAttrs.getCharSet());
        formatTransformationAction.setDstRecFormat(dstRecAttrs.getRecFmt());
        formatTransformationAction.setDstRecLength(dstRecAttrs.getRecLen());

        // If there is no target padding code specified, then specify the one in the original file.
        if (dstRecAttrs.getPaddingCode() == -1) {
            // -1 marks a blank target padding code, the only case in which checkRecordAttributes
            // returns -1 for padding. The source file's padding code is then reused for the
            // target.
            formatTransformationAction.setDstPaddingCode(srcRecAttrs.getPaddingCode());
        } else {
            formatTransformationAction.setDstPaddingCode(dstRecAttrs.getPaddingCode());
        }

        formatTransformationAction.setDstCharSet(dstRecAttrs.getCharSet());

        return formatTransformationAction;
    }

    /**
     * The same non-blank string is stored as the template name whether it holds a literal name or
     * a pattern. Only the action class differs. Only "logWarn" turns on the warning; any other
     * value keeps the action's default.
     */
    private static Action buildMetadataTemplateAction(String metadataTemplateNameOrPattern,
        String actionWhenNoMatchingPattern, boolean usePatternApply) throws MetadataTemplateException {
        if (StringUtil.isNullEmptyOrBlank(metadataTemplateNameOrPattern)) {
            throw new MetadataTemplateException("The metadata template name cannot be null or empty");
        }

        // The pattern variant is a subclass, so one variable and one setter serve both cases.
        MetadataTemplateApplicationAction metadataTemplateApplicationAction =
            usePatternApply ? new MetadataTemplatePatternApplicationAction() : new MetadataTemplateApplicationAction();
        metadataTemplateApplicationAction.setMetadataTemplateName(metadataTemplateNameOrPattern);
        if (actionWhenNoMatchingPattern.equals("logWarn")) {
            metadataTemplateApplicationAction.setLogWarnIfNoMatch(true);
        }

        return metadataTemplateApplicationAction;
    }

    /**
     * Converts form strings into RecordAttributes. A null format means no explicit format. A
     * length of -1 means none given. A padding code of -1 means a blank target code; a source
     * padding code is always parsed, even when blank. A blank charset becomes null.
     */
    private static RecordFileAccess.RecordAttributes checkRecordAttributes(boolean isSourceFile, String recordFormat,
        String recordLength, String paddingCode, String charSet) throws FileFormatTransformationException {
        // The record format to return; null means no explicit format
        RecordFileAccess.RecordFormat recFormat = null;

        // Used in error messages to tell which file is concerned
        String filePrefix = (isSourceFile) ? "source" : "target";

        // Validate the record format
        try {
            // These two choices are not enum constants. Both map to "no explicit format", and a
            // null format also stays null.
            if (recordFormat != null
                && (recordFormat.equals("USE_PROTOCOL_VALUE") || recordFormat
                    .equals("USE_ORIGINAL_FORMAT_VALUE"))) {
                recFormat = null;
            } else if (recordFormat != null) {
                // valueOf needs the exact constant name, so a case mismatch or unknown name fails.
                // That failure is rethrown below as InvalidRecordFormat.
                recFormat = RecordFileAccess.RecordFormat.valueOf(recordFormat);
            }

        } catch (Exception e) {
            throw new FileFormatTransformationException("collaboration.InvalidRecordFormat", "The selected "
                + filePrefix + " record format is unsupported", e);
        }

        // Validate the record length, converting to int data type
        int recLength = -1;
        try {
            if (StringUtils.isBlank(recordLength)) {
                recLength = -1;
            } else {
                // Surrounding spaces are not trimmed, so " 80" is rejected as well as "abc" or
                // values outside the int range. Negative numbers other than blank are accepted as
                // given.
                recLength = Integer.parseInt(recordLength);
            }

        } catch (NumberFormatException e) {
            throw new FileFormatTransformationException("collaboration.InvalidRecordLength", "The provided "
                + filePrefix + " record length is invalid", e);
        }

        // Validate the padding code; a blank target padding code stays -1
        int modifiedPaddingCode = -1;
        try {
            // Only the target may leave its padding code blank. The source padding code is always
            // parsed, so a blank one goes to the codec as is.
            if (isSourceFile || StringUtils.isNotBlank(paddingCode)) {
                modifiedPaddingCode = new HexadecimalCodec().integerFromHexString(paddingCode);
            }
        } catch (Exception e) {
            throw new FileFormatTransformationException("collaboration.InvalidPaddingValue", "The provided "
                + filePrefix + " padding code is invalid", e);
        }

        // Validate the charset
        String validCharSet = charSet;
        // Blank and whitespace-only charsets are normalised to null, so callers test only for
        // null.
        if (StringUtil.isNullEmptyOrBlank(charSet)) {
            validCharSet = null;
        }

        // Everything is valid
        return new RecordFileAccess.RecordAttributes(recFormat, recLength, modifiedPaddingCode, validCharSet);
    }

    /**
     * Helper method for the setting actions that set a production filename.
     * 
     */
    private static AssignProductionFilenameAction buildFileRenameAction(String pattern) throws FileRenameException {
        // make sure a valid renaming pattern was supplied
        if (pattern == null || pattern.length() == 0 || !UserDefStringParser.testPattern(pattern, true)) {
            throw new FileRenameException("collaboration.InvalidFileRenamePattern",
                "You must supply a valid file renaming pattern");
        }

        // pull out the info relevant for a file rename action
        return new AssignProductionFilenameAction(pattern);
    }

    /**
     * Helper method for the setting actions that reject messages.
     * 
     */
    private static RejectMessageAction buildRejectAction(String reason) throws RejectReasonException {
        // make sure a reject reason was supplied
        if (reason == null || reason.length() == 0) {
            throw new RejectReasonException("collaboration.MissingRejectReason",
                "You must supply a reject reason");
        }

        // pull out the info relevant for a rejection action
        return new RejectMessageAction(reason);
    }

    /**
     * Helper method for the setting actions that process messages based on a user chosen Java class.
     * 
     */
    private static ProcessMessageAction buildProcessMessageAction(String className, String parameter)
        throws ProcessMessageException {
        // make sure a java class was supplied
        if (className == null || className.length() == 0) {
            throw new ProcessMessageException("collaboration.MissingJavaClass",
                "You must supply a java class name");
        }

        // pull out the info relevant for a java class message process action
        return new ProcessMessageAction(className, parameter);
    }

    /**
     * Helper method for the settings actions that reroute messsages.
     * 
     */
    private static AddressMessageAction buildRerouteAction(String redirectPartyID) throws RedirectPartyIdException {
        // make sure a valid redirect party was supplied
        if (redirectPartyID == null || redirectPartyID.length() == 0) {
            throw new RedirectPartyIdException("collaboration.MissingReroutePartyId",
                "You must supply a reroute party ID");
        }

        AddressMessageAction redirectMessageAction = new AddressMessageAction();
        redirectMessageAction.setRerouteToParty(redirectPartyID);
        return redirectMessageAction;
    }

    /**
     * Helper method for the settings actions that reroute messsages based on a user provided expression.
     * 
     */
    private static AddressMessageViaExpressionAction buildExpressionRerouteAction(String rerouteExpression,
        boolean forceRoutingID, boolean rejectOnError) throws RedirectPartyIdException {
        // validate the rerouteExpression
        if (StringUtil.isNullEmptyOrBlank(rerouteExpression) || !UserDefStringParser.testPattern(rerouteExpression, true)) {
            throw new RedirectPartyIdException("collaboration.InvalidRerouteExpression",
                "You must supply a valid re-route expression");
        }

        return new AddressMessageViaExpressionAction(rerouteExpression, rejectOnError, forceRoutingID);
    }

    /**
     * Helper method for the setting actions that copy messsages.
     * 
     */
    private static CopyMessageAction buildCopyAction(List<String> copyToPartyIds) throws CopyMessagePartyIdException {
        // collect the non-blank party IDs
        List<String> nonBlankIds = new LinkedList<String>();
        // Blank and null entries are skipped, so the form may send empty rows. copyToPartyIds
        // itself must be non-null.
        for (String copyToPartyId : copyToPartyIds) {
            if (!StringUtil.isNullEmptyOrBlank(copyToPartyId)) {
                nonBlankIds.add(copyToPartyId);
            }
        }
        // validate the party IDs
        if (nonBlankIds.size() == 0) {
            throw new CopyMessagePartyIdException("collaboration.MissingCopyToPartyId",
                "You must supply a copy-to party ID");
        }

        // pull out the info relevant for a message copy action
        CopyMessageAction copyMessageAction = new CopyMessageAction();
        // The count includes the original message at index 0. For example, [A, "", B] gives 2 IDs
        // and 3 copies: copy 0 is unchanged, copy 1 goes to A and copy 2 goes to B.
        copyMessageAction.setNumberOfCopies(nonBlankIds.size() + 1);

        // the first metadata doesn't change
        copyMessageAction.setMetadataPerCopy(0, new HashMap<>());

        // map "target party id" -> idx in the metadata map
        int metadataIdx = 1;
        Map<String, String> metadata;
        // Duplicate IDs are not removed; each one gets its own copy and index.
        for (String currentParty : nonBlankIds) {
            metadata = new HashMap<String, String>();
            metadata.put("ReceiverPartyId", currentParty);
            copyMessageAction.setMetadataPerCopy(metadataIdx, metadata);
            metadataIdx++;
        }
        return copyMessageAction;
    }

    /**
     * Helper method used to retrieve an action node from a given tree. This method determines if an existing node
     * should be retrieved or a new node should be created, and then retrieves the existing node, or builds and adds a
     * new one.
     */
    private static ActionNode getActionNode(ActionNode tree, String nodeID) throws MissingNodeException {
        ActionNode actionNode;
        // A null nodeID means "create a new node". A non-null ID must name a node already under
        // the custom subtree.
        if (nodeID != null) {
            // retrieve the existing node
            actionNode = (ActionNode)findNodeInCustomActionTree(tree, nodeID);
            if (actionNode == null) {
                throw new MissingNodeException("collaboration.MissingNode", "Missing node '"
                    + nodeID + "' from tree '");
            }
            // new action settings will now replace the old ones
            actionNode.removeAllActions();
        } else {
            // create a new one and add it to the user custom node of the tree
            actionNode = new ActionNode();
            // New nodes always go under the custom node. This throws MissingNodeException if the
            // tree has no custom node.
            getCustomActionNode(tree).addChildNode(actionNode);
        }
        return actionNode;
    }

    /**
     * Helper method for finding nodes in the action node tree.
     */
    public static DecisionNode findNodeInCustomActionTree(ActionNode rootNode, String nodeID)
        throws MissingNodeException {
        // The search covers only the custom subtree. getActionNode treats a null result as "not
        // found".
        return getCustomActionNode(rootNode).findFirstNode(nodeID);
    }

    /**
     * Helper method for retrieving the root custom action node.
     */
    public static DecisionNode getCustomActionNode(ActionNode rootNode) throws MissingNodeException {
        try {
            // The metadata-layer exception is translated so callers handle only
            // MissingNodeException.
            return CustomMetadataHelper.getCustomActionNode(rootNode);
        } catch (MissingCustomNodeException e) {
            throw new MissingNodeException("collaboration.MissingNode", "Missing node '"
                + "Custom" + "' from tree '");
        }
    }
}
