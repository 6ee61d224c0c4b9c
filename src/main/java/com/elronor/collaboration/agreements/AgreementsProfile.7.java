package com.elronor.collaboration.agreements;
import com.elronor.collaboration.Party;
import com.elronor.collaboration.RoutingId;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.messagingprofile.DocumentServiceApi;
import com.elronor.collaboration.partyconfiguration.PartyManagerFactory;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ImportMode;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;
import com.elronor.collaboration.transport.ExchangePointManager;
import com.elronor.util.TuningParameters;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Handles the conversion of agreements to and from their XML profile representation.
 */
public final class AgreementsProfile {
    /** The log4j logger instance for logging debug statements to a log file. */
    private static Logger logger = Logger.getLogger(AgreementsProfile.class);

    /**
     * Utility class to handle common profile export/import tasks.
     *
     * @see com.elronor.collaboration.profile.ProfileIoUtil
     */
    private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

    /**
     * Calls the appropriate Get methods to set the parameters common to an inbound HL7 agreement.
     * @param hl7Agreement the inbound HL7 agreement.
     * @param agreementStandardElement the inbound HL7 agreement element.
     */
    private void setHL7InboundParams(HL7Agreement hl7Agreement, Element agreementStandardElement) {

        // sequence check parameters
        String sequenceCheckOnSequenceNumber = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_SEQUENCE_CHECK_ON_SEQUENCE_NUMBER, false);

        // application acknowledgement parameters
        hl7Agreement.setAppAcknowledgement(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_APP_ACKNOWLEDGEMENT, false));
        String outboundAgreementForAck = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT, false);

        // outbound agreement used to envelope acknowledgements
        if (!StringUtils.isBlank(outboundAgreementForAck)) {
            // Must run before the mode selection below, which checks whether this lookup produced
            // an agreement.
            hl7Agreement.setOutboundAgreementForAckEnvelope(AgreementsApi.getInstance().getAgreementByName(
                outboundAgreementForAck));
        }

        // fall back to default enveloping if the outbound agreement cannot be found
        if (hl7Agreement.getOutboundAgreementForAckEnvelope() != null) {
            hl7Agreement.setAckEnvelopingMode(AckEnvelopingMode.OUTBOUND_AGREEMENT);
        } else {
            hl7Agreement.setAckEnvelopingMode(AckEnvelopingMode.DEFAULT);
        }

        // message control ID parameters
        String messageCtrlIDGenerator = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_MESSAGE_CONTROL_ID, false);
        // A blank inbound message control ID falls back to the "$MsgId:9$" generator pattern.
        messageCtrlIDGenerator = StringUtils.isBlank(messageCtrlIDGenerator) ? "$MsgId:9$" : messageCtrlIDGenerator;
        hl7Agreement.setMessageCtrlID(messageCtrlIDGenerator);

        hl7Agreement.setRejectionRule(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_REJECTION_RULE, false));
        hl7Agreement.setCustomRejectionTypes(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_CUSTOM_REJECTION_TYPES, false));
        // Defaults to on. Anything but the exact lowercase text "false", including a missing
        // value, enables sequence checking. The out-of-sequence action, duplicate action and next
        // expected number are read only when it is on.
        hl7Agreement.setSeqCheckOnSeqNum(!"false".equals(sequenceCheckOnSequenceNumber));
        if (hl7Agreement.isSeqCheckOnSeqNum()) {
            hl7Agreement.setOutOfSeqAction(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.HL7_OUT_OF_SEQUENCE_ACTION, false));
            hl7Agreement.setDupAction(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.HL7_DUP_ACTION, false));
            // Read only when sequence checking is on. The text goes straight to Integer.parseInt,
            // so a missing, blank or non-numeric value throws NumberFormatException out of this
            // method, and nothing here catches it.
            hl7Agreement.setNextExpectedSeqNum(Integer.parseInt(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.HL7_NEXT_EXPECTED_SEQUENCE_NUMBER, false)));
        }

        String documentService = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC, false);
        if (!StringUtils.isBlank(documentService)) {
            hl7Agreement.setDocumentService(DocumentServiceApi.getInstance().getDocumentServiceByName(
                documentService));
            // The flag follows the presence of a name, not the lookup result, so it is set
            // whatever the lookup above returns.
            hl7Agreement.setUseDocumentService(true);
        }
        String outboundExchangeForAck = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE, false);
        if (!StringUtils.isBlank(outboundExchangeForAck)) {
            hl7Agreement.setAckDeliveryExchange(ExchangePointManager.getInstance().getExchangePointByFriendlyName(
                outboundExchangeForAck));
        }

        // acknowledgement transport receiver
        addTransportReceiverSettings(hl7Agreement, agreementStandardElement);
    }

    /**
     * Reads the acknowledgement transport receiver override. The receiver party and its routing ID
     * are looked up only when the override flag is true.
     */
    private void addTransportReceiverSettings(final HL7Agreement hl7, final Element agreementStandardElement) {
        boolean overrideTransportReceiver = util.getChildElementBoolValue(agreementStandardElement,
            ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, false);
        // Stored before the early return, so a false flag is still recorded on the agreement.
        hl7.setOverrideAckTransportReceiver(overrideTransportReceiver);

        // if we aren't going to use an ack transport receiver, don't set it, and don't try to retrieve it.
        if (!hl7.isOverrideAckTransportReceiver()) {
            return;
        }

        try {
            String transportReceiver = util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.TRANSPORT_RECEIVER, true);
            Party receiver = PartyManagerFactory.getPartyManager().getPartyByName(transportReceiver);
            hl7.setAckTransportReceiver(receiver);

            // If this lookup or the routing ID conversion throws, the receiver set above is kept
            // without a routing ID.
            String transportReceiverRoutingId = util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.TRANSPORT_RECEIVER_ROUTING_ID, true);
            RoutingId routingId = RoutingId.getRoutingId(transportReceiverRoutingId);
            hl7.setAckTransportReceiverRoutingId(routingId);
        } catch (Exception e) {
            // Any failure in either lookup becomes a warning, and the rest of the agreement import
            // continues.
            util.warn("Error setting acknowledgement transport receiver. Agreement: "
                + hl7.getOwningAgreement().getName(), e);
        }
    }

    /**
     * Calls the appropriate Get methods to set the parameters common to an outbound HL7 agreement.
     * @param hl7Agreement the outbound HL7 agreement.
     * @param agreementStandardElement the outbound HL7 agreement element.
     */
    private void setHL7OutboundParams(HL7Agreement hl7Agreement, Element agreementStandardElement) {

        String useAcceptAcknowledgement = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_USE_ACCEPT_ACKNOWLEDGEMENT, false);
        String allowNonDefaultSeparators = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_ALLOW_NON_DEFAULT_SEPARATOR, false);
        // Defaults to on unless the text is exactly "false". The acknowledgement timeout is read
        // only when accept acknowledgements are used.
        hl7Agreement.setUseAcceptAck(!"false".equals(useAcceptAcknowledgement));

        if (hl7Agreement.isUseAcceptAck()) {
            hl7Agreement.setAckTimeout(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.HL7_ACK_TIMEOUT, false));
        }

        hl7Agreement.setSecurity(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_SECURITY, false));
        // Also on unless exactly "false". The separator and escape characters below are read
        // either way.
        hl7Agreement.setAllowNonDefaultSeparators(!"false".equals(allowNonDefaultSeparators));
        hl7Agreement.setFieldSeparator(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_FIELD_SEPARATOR, false));
        hl7Agreement.setComponentSeparator(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_COMPONENT_SEPARATOR, false));
        hl7Agreement.setRepetitionCharacter(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_REPETITION_CHARACTER, false));
        hl7Agreement.setEscapeCharacter(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_ESCAPE_CHARACTER, false));
        hl7Agreement.setSubComponentSeparator(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_SUB_COMPONENT_SEPARATOR, false));
        // Unlike the inbound reader, a blank value here is stored as read, with no default
        // pattern.
        hl7Agreement.setMessageCtrlID(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_MESSAGE_CONTROL_ID, false));
        hl7Agreement.setSeqNumGenerator(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_SEQUENCE_NUMBER_GENERATOR, false));
        hl7Agreement.setAppAcknowledgement(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_APP_ACKNOWLEDGEMENT, false));
        hl7Agreement.setCountryCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.HL7_COUNTRY_CODE, false));
    }

    /**
     * Calls the appropriate Get methods to set the identification parameters of a NACHA agreement.
     * @param nachaAgreement the NACHA agreement.
     * @param agreementStandardElement the NACHA agreement element.
     */
    private void setNachaIdentificationParams(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        // Unlike the HL7 and outbound NACHA flags, these default to off. Only the exact text
        // "true" enables each one.
        nachaAgreement.setUseImmediateIdReceiver("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_IMMEDIATE_ID_RECEIVER, false)));
        nachaAgreement.setUseImmediateIdSender("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_IMMEDIATE_ID_SENDER, false)));
        nachaAgreement.setUseImmediateNameReceiver("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_IMMEDIATE_NAME_RECEIVER, false)));
        nachaAgreement.setUseImmediateNameSender("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_IMMEDIATE_NAME_SENDER, false)));
        nachaAgreement.setUseFileIdModifier("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_FILE_ID_MODIFIER, false)));
        nachaAgreement.setFileIdModifier(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_FILE_ID_MODIFIER, false));
        nachaAgreement.setUseReferenceCode("true".equals(util.getChildElementText(agreementStandardElement,
            ProfileConstant.NACHA_USE_REFERENCE_CODE, false)));
        nachaAgreement.setReferenceCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_REFERENCE_CODE, false));
    }

    /**
     * Calls the appropriate Get methods to set the parameters common to an inbound NACHA agreement.
     * @param nachaAgreement the inbound NACHA agreement.
     * @param agreementStandardElement the inbound NACHA agreement element.
     */
    private void setNachaInboundParams(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        nachaAgreement.setFileRejectionRule(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_FILE_REJECTION_RULE, false));
        nachaAgreement.setBatchRejectionRule(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_BATCH_REJECTION_RULE, false));
        nachaAgreement.setCustomRejectionTypes(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.CUSTOM_REJECTION_TYPES, false));
    }

    /**
     * Calls the appropriate Get methods to set the parameters common to an outbound NACHA agreement.
     * @param nachaAgreement the outbound NACHA agreement.
     * @param agreementStandardElement the outbound NACHA agreement element.
     */
    private void setNachaOutboundParams(NachaAgreement nachaAgreement, Element agreementStandardElement) {
        nachaAgreement.setMaxNumbDocs(util.getChildElementIntValue(agreementStandardElement,
            ProfileConstant.MAX_NUMB_DOCS, 0));
        nachaAgreement.setEnvelopeTimeout(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.ENVELOPE_TIMEOUT, false));
        nachaAgreement.setScheduleTimeToEnvelope(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_SCHEDULE_TIME_TO_ENVELOPE, false));
        String acceptGroups = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.ACCEPT_GROUPS, false);
        // On unless exactly "false". The group timeout and its action are read only when groups
        // are accepted; otherwise they are left untouched.
        nachaAgreement.setAcceptGroups(!"false".equals(acceptGroups));
        if (nachaAgreement.isAcceptGroups()) {
            nachaAgreement.setGroupTimeout(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.GROUP_TIMEOUT, false));
            nachaAgreement.setGroupTimeoutAction(util.getChildElementTextTrim(agreementStandardElement,
                ProfileConstant.GROUP_TIMEOUT_ACTION, false));
        }

        String useTriggerMessage = util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.USE_TRIGGER_MESSAGE, false);
        // Also on unless the text is exactly "false".
        nachaAgreement.setUseTriggerMessage(!"false".equals(useTriggerMessage));
        nachaAgreement.setPriorityCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_PRIORITY_CODE, false));
        nachaAgreement.setFormatCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_FORMAT_CODE, false));
        nachaAgreement.setCompanyName(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_COMPANY_NAME, false));
        nachaAgreement.setStdEntryClassCode(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_STD_ENTRY_CLASS_CODE, false));
        nachaAgreement.setCompanyEntryDescription(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_COMPANY_ENTRY_DESC, false));
        nachaAgreement.setOriginatingDFIId(util.getChildElementTextTrim(agreementStandardElement,
            ProfileConstant.NACHA_ORIGINATING_DFI_ID, false));
    }

    /**
     * Sets all grouping agreements for an EDIFACT/X12 agreement during the import process.
     *
     * @param agreement the grouping agreement parent agreement
     * @param agreementStandard the standard
     * @param agreementStandardElement The XML Element for the standard
     * @param importMode the import mode
     * @param details the container for the imported strings, for building an import summary
     */
    private void importGroupingAgreements(Agreement agreement, AgreementStandard agreementStandard,
        Element agreementStandardElement, ImportMode importMode, ImportExportDetails details) {
        // A standard with no grouping agreements element imports nothing.
        Element groupingAgreements = agreementStandardElement.element(ProfileConstant.GROUPING_AGREEMENTS.getValue());
        if (groupingAgreements == null) {
            return;
        }

        for (Element groupingAgreementElement : groupingAgreements.elements(ProfileConstant.GROUPING_AGREEMENT
            .getValue())) {
            GroupingAgreement groupingAgreement = null;
            // Either attribute is null when absent, and both are passed unchanged to the grouping
            // agreement constructor.
            String name = groupingAgreementElement.attributeValue(ProfileConstant.NAME.getValue());
            String type = groupingAgreementElement.attributeValue(ProfileConstant.GROUPING_AGREEMENT_TYPE.getValue());
            Map<String, Object> groupData = new HashMap<String, Object>();

            // Every grouping entry carries the parent agreement's JPA ID as a string.
            groupData.put(ProfileConstant.GROUPING_AGREEMENT_AGREEMENT_ID.getValue(), String.valueOf(agreement.getJpaId()));

            // Only EDIFACT and X12 parents produce a grouping agreement. For any other class
            // groupingAgreement stays null and the element is skipped below.
            if (AgreementsApi.getInstance()
                .testAgreementClass(agreement, "class com.elronor.collaboration.agreements.EdifactAgreement")) {
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_FUNC_GROUP_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDERS_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_SENDER_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_SENDER_ID_CODE_QUAL,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_SENDER_ID_CODE_QUAL,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECIPIENT_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_RECIPIENT_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_RECIPIENT_ID_CODE_QUAL,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_RECIPIENT_ID_CODE_QUAL,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_REF_NUM, groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_REF_NUMB,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_PASSWORD,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_EDIFACT_APP_PASSWORD,
                    groupingAgreementElement);
                groupingAgreement = new EdifactGroupingAgreement(name, type);

            } else if (AgreementsApi.getInstance().testAgreementClass(agreement,
                                                                      "class com.elronor.collaboration.agreements.X12Agreement")) {
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_ID,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_SENDER_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_SENDER_APP_ID_OPTION,
                    groupingAgreementElement);
                // These use the four-argument overload with false, while the three-argument form
                // always passes true. The same holds for the custom sender ID, the receiver code
                // and the custom receiver ID.
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_APP_SENDER_CODE,
                    groupingAgreementElement, false);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_CUSTOM_SENDER_APP_ID,
                    groupingAgreementElement, false);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_APP_RECEIVER_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_RECEIVER_APP_ID_OPTION,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_APP_RECEIVER_CODE,
                    groupingAgreementElement, false);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_CUSTOM_RECEIVER_APP_ID,
                    groupingAgreementElement, false);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_FUNC_GROUP_TIME_FORMAT,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_FUNC_GROUP_TIME_FORMAT,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_GROUP_CONTROL_NUMBER,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_GROUP_CONTROL_NUMBER,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_RESPONSIBLE_AGENCY_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_RESPONSIBLE_AGENCY_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_USE_IDENTIFIER_CODE,
                    groupingAgreementElement);
                addPropertyToMap(groupData, ProfileConstant.GROUPING_AGREEMENT_X12_IDENTIFIER_CODE,
                    groupingAgreementElement);
                groupingAgreement = new X12GroupingAgreement(name, type);

            }
            if (groupingAgreement == null) {
                continue;
            }

            // Configured from groupData before the uniqueness test, which is given the configured
            // grouping agreement.
            GroupingAgreementApi.getInstance().configureGroupingAgreement(groupData, groupingAgreement);

            // A duplicate is always skipped, never replaced. IGNORE mode only suppresses the
            // summary message.
            if (!GroupingAgreementApi.getInstance().isGroupingAgreementUnique(agreementStandard, groupingAgreement)) {
                if (!ImportMode.IGNORE.equals(importMode)) {
                    details.info("An identical grouping agreement [" + groupingAgreement.getName()
                        + "] already exists");
                }
                continue;
            }

            // The grouping agreement is attached before the uniqueness check on the enabled parent
            // below. If that check throws, this grouping agreement stays attached to the standard
            // but is never persisted, and the remaining grouping elements are not imported.
            agreementStandard.addGroupingAgreement(groupingAgreement);
            // The cast holds only while a standard reporting "EDIFACT" is an EdifactAgreement;
            // otherwise it throws ClassCastException.
            if ("EDIFACT".equals((agreementStandard.getStandard()))) {
                ((EdifactAgreement) agreementStandard).setGroupingAction("used");
            }

            agreementStandard.setCompletionState(agreement.getType());
            if (agreement.isEnabled()) {
                try {
                    // The return value is ignored. Only a B2BiException matters, and it is
                    // rethrown as an IllegalArgumentException that ends the whole loop.
                    AgreementsApi.getInstance().isAgreementUnique(agreement);
                } catch (B2BiException b2biEx) {
                    throw new IllegalArgumentException("Unable to add functional group agreement.  "
                        + b2biEx.getMessage()
                        + " already provides the configuration you are trying to save.  Please verify both the"
                        + " agreement relationship and identification values are unique", b2biEx);
                }
            }

            // persist agreement identification hashcode
            agreement.setIdentificationHashCode(agreement.getIdentificationHashCode());

            // check id constraints on grouping agreement
            if (agreement.isEnabled()) {
                // A disabled message ID among the functional groups disables the parent agreement
                // instead of failing the import. The grouping agreement is still persisted below.
                boolean disabledMsgId = AgreementsApi.getInstance().functionalGroupsHasDisabledMsgId(agreement);
                if (disabledMsgId) {
                    agreement.setEnabled(false);
                    // The log line appears only when the verboseAgreementLogging tuning parameter
                    // is set; it is read with false as the fallback.
                    if (TuningParameters.getInstance().getBoolean("verboseAgreementLogging", false)) {
                        logger.info("Disabled agreement " + agreement.toString());
                    }
                }
            }
            // Reached only after the grouping uniqueness check and, for an enabled parent, the
            // agreement uniqueness check have passed, so skipped duplicates are never persisted.
            getEntityManager().persist(groupingAgreement);
            details.info("Imported grouping agreement [" + groupingAgreement.getName() + "]");
        }
    }

    /**
     * Adds a required property to a map from a supplied element.
     * @param groupData map to update
     * @param profileConstant property name to add to map as a key
     * @param element element to read from
     */
    private void addPropertyToMap(Map<String, Object> groupData, ProfileConstant profileConstant, Element element) {
        // The three-argument form always passes true.
        addPropertyToMap(groupData, profileConstant, element, true);
    }

}
