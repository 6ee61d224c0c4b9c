package com.elronor.collaboration.agreements;

import com.elronor.collaboration.messagingprofile.ProcessingStep;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileHelper;
import com.elronor.collaboration.profile.ProfileIoUtil;
import org.dom4j.Element;

import static com.elronor.collaboration.profile.ProfileConstant.*;

/**
 * Writes HL7, X12 and XML agreement settings into XML elements, including the transport receiver
 * settings for HL7 and X12 agreements.
 */
public final class AgreementsProfile {

    /**
     * Every element in this class is created through this one helper. Each AgreementsProfile
     * instance holds its own copy.
     */
    private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);


    /**
     * Helper method to add HL7 Agreement Identification elements
     */
    private void addHL7AgreementIdentificationElements(HL7Agreement hl7Element, Element parentElement) {

        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_NAMESPACE_ID_SENDER,
                Boolean.valueOf(hl7Element.isUseAppNIDSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_NAMESPACE_ID_RECEIVER,
                Boolean.valueOf(hl7Element.isUseAppNIDReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_UNIVERSAL_ID_SENDER,
                Boolean.valueOf(hl7Element.isUseAppUIDSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_UNIVERSAL_ID_RECEIVER,
                Boolean.valueOf(hl7Element.isUseAppUIDReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_UNIVERSAL_ID_TYPE_SENDER,
                Boolean.valueOf(hl7Element.isUseAppUIDTypeSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_APP_UNIVERSAL_ID_TYPE_RECEIVER,
                Boolean.valueOf(hl7Element.isUseAppUIDTypeReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_NAMESPACE_ID_SENDER,
                Boolean.valueOf(hl7Element.isUseFacNIDSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_NAMESPACE_ID_RECEIVER,
                Boolean.valueOf(hl7Element.isUseFacNIDReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_UNIVERSAL_ID_SENDER,
                Boolean.valueOf(hl7Element.isUseFacUIDSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_UNIVERSAL_ID_RECEIVER,
                Boolean.valueOf(hl7Element.isUseFacUIDReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_UNIVERSAL_ID_TYPE_SENDER,
                Boolean.valueOf(hl7Element.isUseFacUIDTypeSender())));
        parentElement.add(this.util.createAgreementsElement(HL7_USE_FAC_UNIVERSAL_ID_TYPE_RECEIVER,
                Boolean.valueOf(hl7Element.isUseFacUIDTypeReceiver())));
        parentElement.add(this.util.createAgreementsElement(HL7_PROCESSING_ID, hl7Element.getProcessingID()));
        parentElement.add(this.util.createAgreementsElement(HL7_PROCESSING_MODE, hl7Element.getProcessingMode()));
        parentElement.add(this.util.createAgreementsElement(HL7_CHAR_SET, hl7Element.getCharacterSet()));

    }


    /**
     * Helper method to add HL7 Outbound Agreement elements
     */
    private void addHL7AgreementOutboundElements(HL7Agreement hl7Element, Element parentElement) {

        parentElement.add(this.util.createAgreementsElement(HL7_USE_ACCEPT_ACKNOWLEDGEMENT,
                Boolean.valueOf(hl7Element.isUseAcceptAck())));
        // The accept-ack flag is always written first. The timeout appears only when the flag is
        // true, so a missing timeout means acks are off.
        if (hl7Element.isUseAcceptAck()) {
            parentElement.add(this.util.createAgreementsElement(HL7_ACK_TIMEOUT, hl7Element.getAckTimeout()));
        }
        parentElement.add(this.util.createAgreementsElement(HL7_SECURITY, hl7Element.getSecurity()));
        parentElement.add(this.util.createAgreementsElement(HL7_ALLOW_NON_DEFAULT_SEPARATOR,
                Boolean.valueOf(hl7Element.isAllowNonDefaultSeparators())));
        parentElement.add(this.util.createAgreementsElement(HL7_FIELD_SEPARATOR,
                hl7Element.getFieldSeparator()));
        parentElement.add(this.util.createAgreementsElement(HL7_COMPONENT_SEPARATOR,
                hl7Element.getComponentSeparator()));
        parentElement.add(this.util.createAgreementsElement(HL7_REPETITION_CHARACTER,
                hl7Element.getRepetitionCharacter()));
        parentElement.add(this.util.createAgreementsElement(HL7_ESCAPE_CHARACTER,
                hl7Element.getEscapeCharacter()));
        parentElement.add(this.util.createAgreementsElement(HL7_SUB_COMPONENT_SEPARATOR,
                hl7Element.getSubComponentSeparator()));
        parentElement.add(this.util.createAgreementsElement(HL7_MESSAGE_CONTROL_ID,
                hl7Element.getMessageCtrlID()));
        parentElement.add(this.util.createAgreementsElement(HL7_SEQUENCE_NUMBER_GENERATOR,
                hl7Element.getSeqNumGenerator()));
        parentElement.add(this.util.createAgreementsElement(HL7_APP_ACKNOWLEDGEMENT,
                hl7Element.getAppAcknowledgement()));
        parentElement.add(this.util.createAgreementsElement(HL7_COUNTRY_CODE,
                hl7Element.getCountryCode()));
    }

    /**
     * Helper method to add HL7 Inbound Agreement elements
     */
    private void addHL7AgreementInboundElements(HL7Agreement hl7Element, Element parentElement) {

        // Inbound repeats the control ID and app acknowledgement also written by the outbound
        // helper. Each goes only under the parent passed in.
        parentElement.add(this.util.createAgreementsElement(HL7_MESSAGE_CONTROL_ID,
                hl7Element.getMessageCtrlID()));
        parentElement.add(this.util.createAgreementsElement(HL7_APP_ACKNOWLEDGEMENT,
                hl7Element.getAppAcknowledgement()));
        parentElement.add(this.util.createAgreementsElement(HL7_REJECTION_RULE,
                hl7Element.getRejectionRule()));
        parentElement.add(this.util.createAgreementsElement(HL7_CUSTOM_REJECTION_TYPES,
                hl7Element.getCustomRejectionTypes()));
        parentElement.add(this.util.createAgreementsElement(HL7_SEQUENCE_CHECK_ON_SEQUENCE_NUMBER,
                Boolean.valueOf(hl7Element.isSeqCheckOnSeqNum())));

        // In HL7 the out-of-sequence action, duplicate action and next expected number all depend
        // on the one sequence-check flag. There is no separate duplicate-check flag as in X12.
        if (hl7Element.isSeqCheckOnSeqNum()) {
            parentElement.add(this.util.createAgreementsElement(HL7_OUT_OF_SEQUENCE_ACTION,
                    hl7Element.getOutOfSeqAction()));
            parentElement.add(this.util.createAgreementsElement(HL7_DUP_ACTION,
                    hl7Element.getDupAction()));
            // The int is boxed to fit the object parameter, so zero is written as a value rather
            // than omitted.
            parentElement.add(this.util.createAgreementsElement(HL7_NEXT_EXPECTED_SEQUENCE_NUMBER,
                    Integer.valueOf(hl7Element.getNextExpectedSeqNum())));
        }
        // A null document service omits this element entirely. The two enveloping elements below
        // are written as "" instead, so they are always present.
        if (null != hl7Element.getDocumentService()) {
            parentElement.add(this.util.createAgreementsElement(MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC,
                    hl7Element.getDocumentService().getName()));
        }
        // A null outbound agreement is written as an empty string, so the element is always
        // present.
        parentElement.add(this.util.createAgreementsElement(AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT,
                hl7Element.getOutboundAgreementForAckEnvelope() != null ? hl7Element.getOutboundAgreementForAckEnvelope().getName() : ""));
        // The delivery exchange is identified by its friendly name, not its name. When it is null
        // the element is written empty.
        parentElement.add(this.util.createAgreementsElement(AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE,
                hl7Element.getAckDeliveryExchange() != null ? hl7Element.getAckDeliveryExchange().getFriendlyName() : ""));
        // The transport receiver elements come after the enveloping elements, so they are the last
        // children written for inbound HL7.
        addTransportReceiverElements(hl7Element, parentElement);
    }

    /**
     * The override flag is always written as "true" or "false". The receiver party and routing id
     * follow only when the flag is true, and each is written as an empty string when its object is
     * null.
     */
    public void addTransportReceiverElements(HL7Agreement hl7, Element elem) {
        elem.add(this.util.createAgreementsElement(
                ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, String.valueOf(hl7.isOverrideAckTransportReceiver())));

        // Returning early leaves the receiver elements absent, not empty, when override is off. A
        // reader must check the flag before looking for them.
        if (!hl7.isOverrideAckTransportReceiver()) {
            return;
        }
        elem.add(this.util.createAgreementsElement(TRANSPORT_RECEIVER, hl7.getAckTransportReceiver() == null ? "" : hl7.getAckTransportReceiver().getPartyName()));
        elem.add(this.util.createAgreementsElement(TRANSPORT_RECEIVER_ROUTING_ID, hl7.getAckTransportReceiverRoutingId() == null ? "" : hl7.getAckTransportReceiverRoutingId().getId()));
    }

    /**
     * Helper method to export the given X12Agreement
     */
    private void exportX12Agreement(AgreementStandard as, Element standardElement) {
        // This throws ClassCastException unless the caller passes an X12Agreement.
        X12Agreement x12Element = (X12Agreement) as;

        /* Export Identification element */
        addX12AgreementIdentificationElements(x12Element, standardElement);

        /* Export Outbound element */
        addX12AgreementOutboundElements(x12Element, standardElement);

        /* Export Inbound element */
        addX12AgreementInboundElements(x12Element, standardElement);
    }

    /**
     * Helper method to add X12 Agreement Identification elements
     */
    private void addX12AgreementIdentificationElements(X12Agreement x12Element, Element standardElement) {
        /* gs only mode attribute */
        standardElement.addAttribute(GS_ONLY_MODE_ATT.getValue(),
                String.valueOf(x12Element.isGsOnlyMode()));
        // GS-only mode is stored as an attribute on the standard element, not as a child. The
        // outbound and inbound writers branch on the same flag.
        standardElement.add(this.util.createAgreementsElement(USE_INTERCHANGE_SENDER_ID_QUALIFIER,
                String.valueOf(x12Element.isUseInterchangeSenderIdQualifier())));
        standardElement.add(this.util.createAgreementsElement(USE_INTERCHANGE_RECEIVER_ID_QUALIFIER,
                String.valueOf(x12Element.isUseInterchangeReceiverIdQualifier())));
        standardElement.add(this.util.createAgreementsElement(USE_INTERCHANGE_SENDER_ID,
                String.valueOf(x12Element.isUseInterchangeSenderId())));
        standardElement.add(this.util.createAgreementsElement(USE_INTERCHANGE_RECEIVER_ID,
                String.valueOf(x12Element.isUseInterchangeReceiverId())));
        standardElement.add(this.util.createAgreementsElement(X12_USE_TEST_INDICATOR, Boolean.valueOf(x12Element.isUseX12TestIndicator())));
        // The test indicator is written whether or not the use flag is set.
        standardElement.add(this.util.createAgreementsElement(X12_TEST_INDICATOR, String.valueOf(x12Element.getX12TestIndicator())));
    }


    /**
     * Helper method to add X12 Agreement Outbound elements
     */
    private void addX12AgreementOutboundElements(X12Agreement x12Element, Element standardElement) {
        // The eight interchange fields below are left out in GS-only mode. Separators, group
        // settings and the 997 request are still written in either mode.
        if (!x12Element.isGsOnlyMode()) //Element should only be exported if the agreement is not in GS only mode
        {
            standardElement.add(this.util.createAgreementsElement(AUTH_CODE_QUALIFIER, x12Element.getAuthCodeQualifier()));
            standardElement.add(this.util.createAgreementsElement(AUTH_CODE, x12Element.getAuthCode()));
            standardElement.add(this.util.createAgreementsElement(SECURITY_CODE_QUALIFIER, x12Element.getSecurityCodeQualifier()));
            standardElement.add(this.util.createAgreementsElement(SECURITY_CODE, x12Element.getSecurityCode()));
            standardElement.add(this.util.createAgreementsElement(REPETITION_SEPERATOR, x12Element.getRepetitionSeperator()));
            standardElement.add(this.util.createAgreementsElement(INTERCHANGE_CONTROL_VERSION, x12Element.getInterchangeControlVersion()));
            standardElement.add(this.util.createAgreementsElement(INTERCHANGE_CONTROL_NUMBER, x12Element.getInterchangeControlNumber()));
            standardElement.add(this.util.createAgreementsElement(REQUEST_TA1_ACKS, Boolean.valueOf(x12Element.isRequestTa1Acks())));
        }
        standardElement.add(this.util.createAgreementsElement(COMPOSITE_ELEMENT_SEPERATOR, x12Element.getCompositeElementSeperator()));
        standardElement.add(this.util.createAgreementsElement(ELEMENT_SEPERATOR, x12Element.getElementSeperator()));
        standardElement.add(this.util.createAgreementsElement(SEGMENT_SEPERATOR, x12Element.getSegmentSeperator()));
        standardElement.add(this.util.createAgreementsElement(ACCEPT_GROUPS, Boolean.valueOf(x12Element.isAcceptGroups())));
        // The group timeout and its action exist in the output only when accepting groups. The
        // flag is written just before them.
        if (x12Element.isAcceptGroups()) {
            standardElement.add(this.util.createAgreementsElement(GROUP_TIMEOUT, x12Element.getGroupTimeout()));
            standardElement.add(this.util.createAgreementsElement(GROUP_TIMEOUT_ACTION, x12Element.getGroupTimeoutAction()));
        }
        standardElement.add(this.util.createAgreementsElement(MAX_NUMB_DOCS, x12Element.getMaxNumbDocs()));
        standardElement.add(this.util.createAgreementsElement(ENVELOPE_TIMEOUT, x12Element.getEnvelopeTimeout()));
        standardElement.add(this.util.createAgreementsElement(GROUP_ACK_WAIT_TIME, x12Element.getGroupAckWaitTime()));
        standardElement.add(this.util.createAgreementsElement(TRANSACTION_SET_CONTROL_NUMB, x12Element.getTransSetControlNumb()));
        standardElement.add(this.util.createAgreementsElement(REQUEST_997_ACKS, Boolean.valueOf(x12Element.isRequest997Acks())));
    }


    /**
     * Helper method to add X12 Agreement Inbound elements
     */
    private void addX12AgreementInboundElements(X12Agreement x12Element, Element standardElement) {
        // Bypass goes out as an attribute on the same standard element that carries the GS-only
        // attribute.
        standardElement.addAttribute(BYPASS_EDI_PROCESSING.getValue(), String.valueOf(x12Element.isBypassEdiProcessing()));

        standardElement.add(this.util.createAgreementsElement(GENERATE_ACK_RULE, x12Element.getGenerateAckRule()));
        standardElement.add(this.util.createAgreementsElement(ACK_INTERCHANGE_CONTROL_NUMBER_GENERATOR, x12Element.getAckInterchangeCntrlNumberGenerator()));
        standardElement.add(this.util.createAgreementsElement(ACK_GROUP_TIME_FORMAT, x12Element.getAckGroupTimeFormat()));
        standardElement.add(this.util.createAgreementsElement(ACK_GROUP_CONTROL_NUMBER_GENERATOR, x12Element.getAckGroupCntrlNumberGenerator()));
        standardElement.add(this.util.createAgreementsElement(ACK_TRANS_SET_CONTROL_NUMBER_GENERATOR, x12Element.getAckTransSetCntrlNumberGenerator()));

        // GS-only mode swaps which inbound fields go out. It writes only the inbound composite
        // separator, and the interchange control number and its sequence and duplicate flags are
        // left out.
        if (x12Element.isGsOnlyMode()) {
            //inbound Composite Element Separator is only exported if the agreement is in GS Only mode
            standardElement.add(this.util.createAgreementsElement(COMPOSITE_ELEMENT_SEPERATOR_INBOUND, x12Element.getInboundCompositeElementSeperator()));
        } else {
            standardElement.add(this.util.createAgreementsElement(NEXT_SEQ_INTERCHANGE_CONTROL, x12Element.getNextInterchangeControl()));
            standardElement.add(this.util.createAgreementsElement(SEQ_CONTROL_NUMBS, Boolean.valueOf(x12Element.isSeqCheckControlNumbs())));
            standardElement.add(this.util.createAgreementsElement(DUPE_CONTROL_NUMBS, Boolean.valueOf(x12Element.isDupCheckControlNumbs())));
        }
        standardElement.add(this.util.createAgreementsElement(NEXT_SEQ_GROUP_CONTORL, x12Element.getNextGroupControl()));
        standardElement.add(this.util.createAgreementsElement(REJECTION_RULE, x12Element.getRejectionRule()));
        standardElement.add(this.util.createAgreementsElement(CUSTOM_REJECTION_TYPES, x12Element.getCustomRejectionTypes()));
        standardElement.add(this.util.createAgreementsElement(SEQ_GROUP_CONTROL_NUMBS, Boolean.valueOf(x12Element.isSeqCheckGroupControlNumbs())));
        // The action is written once for both interchange and group checks. In GS-only mode the
        // interchange flag is still read here even though it was not written above, so it can
        // cause this element to appear.
        if (x12Element.isSeqCheckControlNumbs() || x12Element.isSeqCheckGroupControlNumbs()) {
            standardElement.add(this.util.createAgreementsElement(OUT_OF_SEQUENCE_ACTION, x12Element.getOutOfSeqAction()));
        }
        standardElement.add(this.util.createAgreementsElement(DUPE_GROUP_CONTROL_NUMBS, Boolean.valueOf(x12Element.isDupCheckGroupControlNumbs())));
        // The duplicate action is shared the same way. It appears when either the interchange or
        // the group duplicate check is on, and the interchange flag counts even in GS-only mode.
        if (x12Element.isDupCheckControlNumbs() || x12Element.isDupCheckGroupControlNumbs()) {
            standardElement.add(this.util.createAgreementsElement(DUP_ACTION, x12Element.getDupAction()));
        }

        // Same rule as HL7: with no document service the element is left out, while the enveloping
        // elements below are always written.
        if (null != x12Element.getDocumentService()) {
            standardElement.add(this.util.createAgreementsElement(MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC,
                    x12Element.getDocumentService().getName()));
        }
        standardElement.add(this.util.createAgreementsElement(AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT,
                x12Element.getOutboundAgreementForAckEnvelope() != null ? x12Element.getOutboundAgreementForAckEnvelope().getName() : ""));
        standardElement.add(this.util.createAgreementsElement(AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE,
                x12Element.getAckDeliveryExchange() != null ? x12Element.getAckDeliveryExchange().getFriendlyName() : ""));

        // The transport receiver elements close the inbound section, as they do for HL7.
        addTransportReceiverElements(x12Element, standardElement);
    }

    /**
     * This mirrors the HL7 overload. The override flag is always written, the receiver elements
     * only when override is true, and a null receiver or routing id is written as "".
     */
    public void addTransportReceiverElements(X12Agreement x12, Element elem) {
        elem.add(this.util.createAgreementsElement(
                ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, String.valueOf(x12.isOverrideAckTransportReceiver())));

        if (!x12.isOverrideAckTransportReceiver()) {
            return;
        }
        elem.add(this.util.createAgreementsElement(TRANSPORT_RECEIVER, x12.getAckTransportReceiver() == null ? "" : x12.getAckTransportReceiver().getPartyName()));
        elem.add(this.util.createAgreementsElement(TRANSPORT_RECEIVER_ROUTING_ID, x12.getAckTransportReceiverRoutingId() == null ? "" : x12.getAckTransportReceiverRoutingId().getId()));
    }

    /**
     * Helper method to export an XML agreement
     */
    private void exportXmlAgreement(AgreementStandard as, Element standardElement) {
        // This throws ClassCastException unless the caller passes an XMLAgreement.
        XMLAgreement xmlAgreementElement = (XMLAgreement) as;
        standardElement.add(this.util.createAgreementsElement(USE_XML_IDENTIFICATION_SENDER, String.valueOf(xmlAgreementElement.isUseIdentificationSender())));
        standardElement.add(this.util.createAgreementsElement(USE_XML_IDENTIFICATION_RECEIVER, String.valueOf(xmlAgreementElement.isUseIdentificationReceiver())));
        standardElement.add(this.util.createAgreementsElement(XML_USE_TEST_FLAG, String.valueOf(xmlAgreementElement.isUseTestFlag())));
        // The test flag value is written even when the use flag is false.
        standardElement.add(this.util.createAgreementsElement(XML_TEST_FLAG, xmlAgreementElement.getTestFlag()));

        ProcessingStep enveloper = xmlAgreementElement.getEnveloper();
        // Without an enveloper, neither the enveloper element nor its parameter sets are written.
        if (enveloper != null) {
            Element enveloperElement =
                    this.util.createAgreementsElement(XML_ENVELOPER, enveloper.getName());
            standardElement.add(enveloperElement);
            // The parameter sets are nested inside the enveloper element, so they are added after
            // that element is attached. The cast object is the same one held in
            // xmlAgreementElement.
            new ProfileHelper().buildParameterSetsElement(
                    false, enveloperElement, ((XMLAgreement) as).getParameterSets());
        }
    }
}
