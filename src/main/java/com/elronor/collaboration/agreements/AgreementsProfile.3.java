package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileHelper;
import com.elronor.collaboration.profile.ProfileIoUtil;
import java.util.List;
import org.dom4j.Element;

/**
 * Builds dom4j elements for the standard-specific settings of an agreement. Each exporter appends
 * its children to the element the caller supplies, in a fixed order.
 */
public final class AgreementsProfile {
    /**
     * One helper instance builds every element this class writes.
     */
    private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

    /**
     * The caller must pass an InHouseAgreement; any other AgreementStandard fails the cast with
     * ClassCastException.
     */
    private void exportInHouseAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        InHouseAgreement inHouseAgreement = (InHouseAgreement) agreementStandard;
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_INHOUSE_IDENTIFICATION_SENDER, String
                        .valueOf(inHouseAgreement.isUseIdentificationSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_INHOUSE_IDENTIFICATION_RECEIVER,
                String.valueOf(inHouseAgreement.isUseIdentificationReceiver())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.INHOUSE_USE_TEST_FLAG,
                String.valueOf(inHouseAgreement.isUseTestFlag())));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.INHOUSE_TEST_FLAG, inHouseAgreement.getTestFlag()));
        // The enveloper is optional. Without one, neither the enveloper element nor its parameter
        // sets are written.
        ProcessingStep enveloper = ((InHouseAgreement) agreementStandard).getEnveloper();
        if (enveloper != null) {
            Element enveloperElement =
                    util.createAgreementsElement(ProfileConstant.INHOUSE_ENVELOPER, enveloper.getName());
            agreementStandardElement.add(enveloperElement);
            // The parameter sets are nested under the enveloper element, not under the standard
            // element, so they exist in the output only when an enveloper does.
            new ProfileHelper().buildParameterSetsElement(false, enveloperElement,
                    ((InHouseAgreement) agreementStandard).getParameterSets());
        }
    }

    /**
     * The caller must pass an IdocAgreement. The boolean flags come first as "true"/"false"
     * strings, then the plain string values.
     */
    private void exportIdocAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        IdocAgreement idocAgreement = (IdocAgreement) agreementStandard;
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_NUMBER_SENDER, String
                        .valueOf(idocAgreement.isUsePartnerNumberSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_NUMBER_RECEIVER, String
                        .valueOf(idocAgreement.isUsePartnerNumberReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_PORT_SENDER, String
                        .valueOf(idocAgreement.isUsePartnerPortSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_PORT_RECEIVER, String
                        .valueOf(idocAgreement.isUsePartnerPortReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_TYPE_SENDER, String
                        .valueOf(idocAgreement.isUsePartnerTypeSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_IDOC_PARTNER_TYPE_RECEIVER, String
                        .valueOf(idocAgreement.isUsePartnerTypeReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.IDOC_EDI_VERSION, idocAgreement.getEdiVersion()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.IDOC_EDI_STANDARD_FLAG,
                idocAgreement.getEdiStandardFlag()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.IDOC_CLIENT, idocAgreement.getClient()));
        // The element name says test flag, but the value comes from the test indicator getters.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.IDOC_USE_TEST_FLAG, String
                        .valueOf(idocAgreement.isUseTestIndicator())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.IDOC_TEST_FLAG, idocAgreement.getTestIndicator()));
    }

    /**
     * The caller must pass a VdaAgreement, or the cast throws.
     */
    private void exportVdaAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        VdaAgreement vdaAgreement = (VdaAgreement) agreementStandard;
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.VDA_ROLE_ATTRIBUTE, vdaAgreement.getRole()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.VDA_TRANSMISSION_NUMBER_GENERATOR,
                vdaAgreement.getTransmissionNumberGenerator()));
        // The "use old transmission number" element takes its value from isValidateTransNumOld.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.VDA_USE_OLD_TRANSMISSION_NUMBER, String
                        .valueOf(vdaAgreement.isValidateTransNumOld())));
    }

    /**
     * The caller must pass a TradacomsAgreement. The four sender/receiver flags come before the
     * reference and rule values.
     */
    private void exportTradacomsAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        TradacomsAgreement tradacomsAgreement = (TradacomsAgreement) agreementStandard;
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_USE_TRANS_CODE_SENDER, String
                        .valueOf(tradacomsAgreement.isUseTransmissionCodeSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_USE_TRANS_CODE_RECEIVER, String
                        .valueOf(tradacomsAgreement.isUseTransmissionCodeReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_USE_TRANS_NAME_SENDER, String
                        .valueOf(tradacomsAgreement.isUseTransmissionNameSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_USE_TRANS_NAME_RECEIVER, String
                        .valueOf(tradacomsAgreement.isUseTransmissionNameReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_TRANS_REF, tradacomsAgreement
                        .getTransmissionRef()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_APP_REF, tradacomsAgreement.getApplicationRef()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_SYNTAX_RULE_ID, tradacomsAgreement
                        .getSyntaxRuleId()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_SYNTAX_RULE_VERSION, tradacomsAgreement
                        .getSyntaxRuleVersion()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_SENDER_TRANS_REF, tradacomsAgreement
                        .getSenderTransmissionRef()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.TRADACOMS_TRANS_PRIORITY_CODE, tradacomsAgreement
                        .getTransmissionPriorityCode()));
    }

    /**
     * Writes the NACHA children in three groups: identification, then outbound, then inbound.
     * Reordering these calls changes the order of the children in the output.
     */
    private void exportNachaAgreement(AgreementStandard agreementStandard, Element agreementStandardElement) {
        NachaAgreement nachaAgreement = (NachaAgreement) agreementStandard;
        addNachaAgreementIdentificationElements(nachaAgreement, agreementStandardElement);
        addNachaAgreementOutboundElements(nachaAgreement, agreementStandardElement);
        addNachaAgreementInboundElements(nachaAgreement, agreementStandardElement);
    }

    /**
     * Unlike the other exporters, the NACHA methods pass boxed Boolean and Integer values instead
     * of String.valueOf. Java overload resolution therefore selects whichever
     * createAgreementsElement overload accepts those types.
     */
    private void addNachaAgreementIdentificationElements(NachaAgreement nachaAgreement,
                                                         Element agreementStandardElement) {
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_IMMEDIATE_ID_RECEIVER, Boolean
                        .valueOf(nachaAgreement.isUseImmediateIdReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_IMMEDIATE_ID_SENDER, Boolean
                        .valueOf(nachaAgreement.isUseImmediateIdSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_IMMEDIATE_NAME_RECEIVER, Boolean
                        .valueOf(nachaAgreement.isUseImmediateNameReceiver())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_IMMEDIATE_NAME_SENDER, Boolean
                        .valueOf(nachaAgreement.isUseImmediateNameSender())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_FILE_ID_MODIFIER, Boolean
                        .valueOf(nachaAgreement.isUseFileIdModifier())));
        // The file id modifier is written even when its use flag is false. The same holds for the
        // reference code below.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_FILE_ID_MODIFIER, nachaAgreement
                        .getFileIdModifier()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_USE_REFERENCE_CODE, Boolean
                        .valueOf(nachaAgreement.isUseReferenceCode())));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.NACHA_REFERENCE_CODE, nachaAgreement
                        .getReferenceCode()));
    }

    /**
     * Writes the NACHA outbound envelope settings.
     */
    private void addNachaAgreementOutboundElements(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        // getMaxNumbDocs is boxed with Integer.valueOf, so the element is built from an Integer,
        // not a String.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.MAX_NUMB_DOCS, Integer
                        .valueOf(nachaAgreement.getMaxNumbDocs())));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.ENVELOPE_TIMEOUT, nachaAgreement
                        .getEnvelopeTimeout()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.NACHA_SCHEDULE_TIME_TO_ENVELOPE,
                        nachaAgreement.getScheduleTimeToEnvelope()));
        // ACCEPT_GROUPS is always written, but the group timeout and timeout action below are
        // written only when it is true. Output with groups off therefore has two fewer children.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.ACCEPT_GROUPS, Boolean
                        .valueOf(nachaAgreement.isAcceptGroups())));
        if (nachaAgreement.isAcceptGroups()) {
            agreementStandardElement
                    .add(util.createAgreementsElement(ProfileConstant.GROUP_TIMEOUT, nachaAgreement.getGroupTimeout()));
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GROUP_TIMEOUT_ACTION,
                    nachaAgreement.getGroupTimeoutAction()));
        }
        // USE_TRIGGER_MESSAGE and the rest of this method do not depend on accept groups and are
        // always written.
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.USE_TRIGGER_MESSAGE, Boolean
                        .valueOf(nachaAgreement.isUseTriggerMessage())));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_PRIORITY_CODE, nachaAgreement.getPriorityCode()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_FORMAT_CODE, nachaAgreement.getFormatCode()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_COMPANY_NAME, nachaAgreement.getCompanyName()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_STD_ENTRY_CLASS_CODE, nachaAgreement
                        .getStdEntryClassCode()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_COMPANY_ENTRY_DESC, nachaAgreement
                        .getCompanyEntryDescription()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.NACHA_ORIGINATING_DFI_ID, nachaAgreement
                        .getOriginatingDFIId()));
    }

    /**
     * Writes the NACHA inbound rejection settings: file rule, batch rule, then custom rejection
     * types.
     */
    private void addNachaAgreementInboundElements(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.NACHA_FILE_REJECTION_RULE, nachaAgreement
                        .getFileRejectionRule()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.NACHA_BATCH_REJECTION_RULE, nachaAgreement
                        .getBatchRejectionRule()));
        agreementStandardElement.add(
                util.createAgreementsElement(ProfileConstant.CUSTOM_REJECTION_TYPES, nachaAgreement
                        .getCustomRejectionTypes()));
    }

    /**
     * Writes one wrapper element holding a child per grouping agreement of the standard, and
     * appends the wrapper only if at least one child was built. The branch is picked from the
     * class of the enclosing agreement, not of each grouping agreement, so every grouping
     * agreement under an EDIFACT or X12 agreement must be the matching grouping subtype or the
     * cast throws ClassCastException.
     */
    private void addGroupingAgreement(Agreement agreement, AgreementStandard agreementStandard,
                                      Element agreementStandardElement) {
        // The wrapper is created lazily inside the loop, so an empty list adds no empty
        // grouping-agreements element. A null list throws NullPointerException at the for-each.
        Element groupingAgreementsElement = null;
        List<GroupingAgreement> groupingAgreements = agreementStandard.getGroupingAgreements();
        for (GroupingAgreement groupingAgreement : groupingAgreements) {
            if (groupingAgreementsElement == null) {
                groupingAgreementsElement = util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENTS);
            }
            Element groupingAgreementElement = util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT);
            // The name, standard and type attributes are written for every grouping agreement,
            // whatever the agreement class. Other agreement classes get only these three
            // attributes and no child elements.
            groupingAgreementElement.addAttribute(ProfileConstant.NAME.getValue(), groupingAgreement.getName());
            groupingAgreementElement.addAttribute(ProfileConstant.GROUPING_AGREEMENT_STANDARD.getValue(),
                    groupingAgreement.getStandard());
            groupingAgreementElement.addAttribute(ProfileConstant.GROUPING_AGREEMENT_TYPE.getValue(),
                    groupingAgreement.getType());
            // The class name is given with the "class " prefix, the form that Class.toString()
            // produces, so this literal must keep that exact form.
            if (AgreementsApi.getInstance().testAgreementClass(agreement,
                    "class com.elronor.collaboration.agreements.EdifactAgreement")) {
                // Every EDIFACT value is written next to its "use" flag, and the value is exported
                // even when its flag is false.
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseFunctionalGroupId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_FUNC_GROUP_ID,
                                ((EdifactGroupingAgreement) groupingAgreement).getFunctionalGroupId()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDERS_ID,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseAppSendersId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_SENDER_ID,
                                ((EdifactGroupingAgreement) groupingAgreement).getAppSendersId()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_SENDER_ID_CODE_QUAL,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseSenderIdCodeQualifier())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_SENDER_ID_CODE_QUAL,
                                ((EdifactGroupingAgreement) groupingAgreement).getSenderIdCodeQualifier()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECIPIENT_ID,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseAppRecipientId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_RECIPIENT_ID,
                                ((EdifactGroupingAgreement) groupingAgreement).getAppRecipientId()));
                groupingAgreementElement.add(
                        util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_RECIPIENT_ID_CODE_QUAL,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseRecipientIdCodeQualifier())));
                groupingAgreementElement.add(
                        util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_RECIPIENT_ID_CODE_QUAL,
                                ((EdifactGroupingAgreement) groupingAgreement).getRecipientIdCodeQualifier()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_REF_NUM,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseReferenceNumber())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_REF_NUMB,
                                ((EdifactGroupingAgreement) groupingAgreement).getReferenceNumber()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_PASSWORD,
                                String.valueOf(((EdifactGroupingAgreement) groupingAgreement)
                                        .isUseAppPassword())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_PASSWORD,
                                ((EdifactGroupingAgreement) groupingAgreement).getAppPassword()));

            } else if (AgreementsApi.getInstance().testAgreementClass(agreement,
                    "class com.elronor.collaboration.agreements.X12Agreement")) {
                // The X12 branch mirrors the EDIFACT one: each "use" flag is written as a string
                // boolean, followed by the value it governs.
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseFunctionalGroupId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_ID,
                                (((X12GroupingAgreement) groupingAgreement).getFunctionalGroupId())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDER_CODE,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseAppSenderCode())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_SENDER_APP_ID_OPTION,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseSenderApplicationId())));
                // The sender messaging id is an object. Only its name is exported, and the element
                // is left out when the id is null, so the child count can vary between exports.
                if (((X12GroupingAgreement) groupingAgreement).getSenderMessagingId() != null) {
                    groupingAgreementElement
                            .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_APP_SENDER_CODE,
                                    ((X12GroupingAgreement) groupingAgreement).getSenderMessagingId().getName()));
                }
                // The custom sender application id is written whatever the messaging id holds, so
                // both can appear side by side.
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_CUSTOM_SENDER_APP_ID,
                                ((X12GroupingAgreement) groupingAgreement).getCustomSenderApplicationId()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECEIVER_CODE,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseAppReceiverCode())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_RECEIVER_APP_ID_OPTION,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseReceiverApplicationId())));
                // Same rule as the sender side: the receiver code element is present only when a
                // receiver messaging id is set.
                if (((X12GroupingAgreement) groupingAgreement).getReceiverMessagingId() != null) {
                    groupingAgreementElement.add(
                            util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_APP_RECEIVER_CODE,
                                    ((X12GroupingAgreement) groupingAgreement).getReceiverMessagingId().getName()));
                }
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_CUSTOM_RECEIVER_APP_ID,
                                ((X12GroupingAgreement) groupingAgreement).getCustomReceiverApplicationId()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_TIME_FORMAT,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseFunctionalGroupTimeFormat())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_TIME_FORMAT,
                                ((X12GroupingAgreement) groupingAgreement)
                                        .getFunctionalGroupTimeFormat()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_GROUP_CONTROL_NUMBER,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseGroupControlNumber())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_GROUP_CONTROL_NUMBER,
                                ((X12GroupingAgreement) groupingAgreement).getGroupControlNumber()));
                groupingAgreementElement.add(
                        util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_RESPONSIBLE_AGENCY_CODE,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseResponsibleAgencyCode())));
                groupingAgreementElement.add(
                        util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_RESPONSIBLE_AGENCY_CODE,
                                ((X12GroupingAgreement) groupingAgreement).getResponsibleAgencyCode()));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_USE_IDENTIFIER_CODE,
                                String.valueOf(((X12GroupingAgreement) groupingAgreement)
                                        .isUseIdentifierCode())));
                groupingAgreementElement
                        .add(util.createAgreementsElement(ProfileConstant.GROUPING_AGREEMENT_X12_IDENTIFIER_CODE,
                                ((X12GroupingAgreement) groupingAgreement).getIdentifierCode()));
            }
            // Each grouping element is filled completely before it joins the wrapper, so the
            // children keep the order in which they were added above.
            groupingAgreementsElement.add(groupingAgreementElement);
        }
        // The wrapper is still null when the list was empty. Appending it then would pass null to
        // add.
        if (groupingAgreementsElement != null) {
            agreementStandardElement.add(groupingAgreementsElement);
        }
    }
}
