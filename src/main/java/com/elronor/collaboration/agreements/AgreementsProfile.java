package com.elronor.collaboration.agreements;
import com.elronor.collaboration.messagingprofile.B2BiException;
import com.elronor.collaboration.profile.ImportExportDetails;
import com.elronor.collaboration.profile.ProfileConstant;
import com.elronor.collaboration.profile.ProfileIoUtil;

import java.util.Collection;
import org.apache.log4j.Logger;
import org.dom4j.Element;

/**
 * Builds the dom4j XML export of agreements. A single instance is handed out through
 * getInstance(), and every export starts from a new root element.
 */
public final class AgreementsProfile {

    private static Logger logger = Logger.getLogger(AgreementsProfile.class);

    private static AgreementsProfile instance;

    private ProfileIoUtil util = new ProfileIoUtil(new ImportExportDetails(), false);

    /**
     * The instance is created on the first call, and later calls return that same object.
     */
    public static AgreementsProfile getInstance() {
        if (instance == null) {
            instance = new AgreementsProfile();
        }
        return instance;
    }

    /**
     * No-args, hidden constructor, typically instantiated through
     * {@linkplain #getInstance()}
     */
    private AgreementsProfile() {
    }

    /**
     * Each call makes a new root, so separate exports never share a tree.
     */
    private Element createRootElement() {
        return util.createAgreementsElement(ProfileConstant.AGREEMENTS_PROFILE);
    }

    /**
     * Export all agreements.
     * 
     * @return Root element.
     */
    public Element getAllAgreementsProfile() {

        // Create the root element for the XMl tree
        Element rootElement = createRootElement();
        // Add the root outbound and inbound agreement types to the tree
        addAllAgreementsProfilesOfTypeToElement(ProfileConstant.OUTBOUND.getValue(), rootElement);
        // Outbound agreements are appended before inbound ones, so the export always lists all
        // outbound agreements first.
        addAllAgreementsProfilesOfTypeToElement(ProfileConstant.INBOUND.getValue(), rootElement);
        return rootElement;
    }

    /**
     * Export all agreements of the given type (outbound or inbound) into
     * the given root element.
     * 
     * @return Root element.
     */
    public Element addAllAgreementsProfilesOfTypeToElement(final String type, final Element rootElement) {

        // This is reused for each agreement in the loop. It stays null if the type has no
        // agreements.
        Element element = null;
        Collection<Agreement> agreementCollection;

        // Get all the agreements of the given type
        agreementCollection = AgreementsApi.getInstance().getAllAgreementsByType(type);
        // Create an element for each agreement and add it to the root element
        for (Agreement agreement : agreementCollection) {
            // Each agreement gets its own element. An empty collection leaves the root untouched.
            element = createAgreementsElement(agreement);
            rootElement.add(element);
        }

        // The caller's root is returned, not a copy, so the caller can chain further additions
        // onto it.
        return rootElement;
    }

    /**
     * Export an agreement by the given name.
     * 
     * @param name
     *            The agreement name.
     * @return Root element.
     * @throws B2BiException
     *             If no agreement with the given name exists.
     */
    public Element getAllAgreementsProfile(final String name) throws B2BiException {

        // This is the only lookup that rejects a missing name. The String overload of
        // createAgreementsElement passes the lookup result straight on.
        Agreement agreement = AgreementsApi.getInstance().getAgreementByName(name);
        if (agreement == null) {
            // The message includes the requested name, so a failed export can be traced to the
            // name it asked for.
            throw new B2BiException("No agreement with name: " + name + " could be found");
        }

        Element rootElement = createRootElement();
        Element agreementElement = createAgreementsElement(agreement);
        rootElement.add(agreementElement);
        return rootElement;
    }

    /**
     * Create an element for the given agreement.
     * 
     * @param agreement
     *            Agreement for which this element is to be created.
     * @return The UAgreements Element.
     */
    public Element createAgreementsElement(final Agreement agreement) {

        // The child order is fixed here. Sender, receiver and attribute values come first, then
        // the standard element, so the export always has the same shape.
        Element agreementElement = util.createAgreementsElement(ProfileConstant.AGREEMENT);
        addCommonAgreementsElements(agreement, agreementElement);
        addAgreementStandard(agreement, agreementElement);
        return agreementElement;
    }

    /**
     * Create an element for the given agreement name.
     * 
     * @param agreementName
     *            The agreement name.
     * @return The UAgreements Element.
     */
    public Element createAgreementsElement(final String agreementName) {
        Agreement agreement = AgreementsApi.getInstance().getAgreementByName(agreementName);

        return createAgreementsElement(agreement);
    }

    /**
     * Add the common agreement information (attributes, sender, receiver and
     * agreement attribute values) to the given UAgreement element.
     * 
     * @param agreement
     *            The agreement for which this information is to be exported.
     * @param agreementElement
     *            The parent UAgreement element.
     * @return The given agreement.
     */
    private Agreement addCommonAgreementsElements(final Agreement agreement, final Element agreementElement) {

        // The name, standard, type and enabled flag go on the agreement element as attributes. The
        // enabled flag is written as "true" or "false".
        agreementElement.addAttribute(ProfileConstant.NAME_ELEMENT.getValue(), agreement.getName());

        agreementElement.addAttribute(ProfileConstant.AGREEMENT_STANDARD_OBJECT.getValue(), agreement.getStandard());
        agreementElement.addAttribute(ProfileConstant.TYPE_ELEMENT.getValue(), agreement.getType());
        agreementElement.addAttribute(ProfileConstant.ENABLED_ELEMENT.getValue(), String.valueOf(agreement.isEnabled()));

        // Sender
        Element agreementSenderElement = util.createAgreementsElement(ProfileConstant.AGREEMENT_SENDER);
        // The any-partner flag is written as "true" or "false". When it is true, the element text
        // is empty rather than the sender name.
        agreementSenderElement.addAttribute(ProfileConstant.AGREEMENT_ANY_PARTNER.getValue(), agreement.isUseAnySender() ? "true" : "false");
        agreementSenderElement.addText(agreement.isUseAnySender() ? "" : agreement.getSender());
        // The messaging id attribute appears only when the sender has one. Otherwise it is omitted
        // rather than left empty.
        if (null != agreement.getSenderMessagingId()) {
            agreementSenderElement.addAttribute(ProfileConstant.AGREEMENT_SENDER_MSG_ID.getValue(), agreement.getSenderMessagingId().getName());
        }
        agreementElement.add(agreementSenderElement);

        // Receiver
        Element agreementReceiverElement = util.createAgreementsElement(ProfileConstant.AGREEMENT_RECEIVER);
        // This mirrors the sender block: the text is empty when any receiver is allowed, and the
        // messaging id attribute is written only when one is set.
        agreementReceiverElement.addAttribute(ProfileConstant.AGREEMENT_ANY_PARTNER.getValue(), agreement.isUseAnyReceiver() ? "true" : "false");
        agreementReceiverElement.addText(agreement.isUseAnyReceiver() ? "" : agreement.getReceiver());
        if (null != agreement.getReceiverMessagingId()) {
            agreementReceiverElement.addAttribute(ProfileConstant.AGREEMENT_RECEIVER_MSG_ID.getValue(), agreement.getReceiverMessagingId().getName());
        }
        agreementElement.add(agreementReceiverElement);

        // Add agreement properties
        addAgreementAttributes(agreement, agreementElement);

        // The same agreement that was passed in is returned, and it is not changed.
        return agreement;
    }

    /**
     * Add the agreement's attribute values as a child element of the given UAgreement element.
     * 
     * @param agreement
     *            The agreement for which this information is to be exported.
     * @param agreementElement
     *            The parent UAgreement element.
     */
    private void addAgreementAttributes(final Agreement agreement, final Element agreementElement) {

        // Adding the properties for the agreement.
        String nameElement = "DefaultAgreementAttributeTemplate";
        // The attribute values are exported under the fixed template name
        // "DefaultAgreementAttributeTemplate".
        agreementElement.add(util.createAttributesValueElement(nameElement, agreement));
    }

    /**
     * Add the agreement standard element, with its common, standard specific,
     * document and grouping fields, to the given UAgreement element.
     * 
     * @param agreement
     *            The agreement for which this information is to be exported.
     * @param agreementElement
     *            The parent UAgreement element.
     */
    private void addAgreementStandard(final Agreement agreement, final Element agreementElement) {
        // The standard element gets its common fields, then the standard-specific fields, then
        // document and grouping fields. It is attached to the agreement only after it is fully
        // built.
        AgreementStandard agreementStandard = agreement.getAgreementStandard();

        // Add general properties that are always the same for any standard
        // type.
        Element agreementStandardElement = util.createAgreementsElement(ProfileConstant.AGREEMENT_STANDARD);
        addAgreementStandardCommon(agreementStandard, agreementStandardElement);

        // Determine the standard of the agreement.
        buildAgreementStandard(agreementStandard, agreementStandardElement);

        // Add the fields for the document and grouping
        addDocumentAgreement(agreement, agreementStandard, agreementStandardElement);
        addGroupingAgreement(agreement, agreementStandard, agreementStandardElement);

        agreementElement.add(agreementStandardElement);
    }

    /**
     * Add the properties which are applicable for all standards to the
     * agreement standard element.
     * 
     * @param agreementStandard
     *            The agreement standard for which this information is to be exported.
     * @param agreementStandardElement
     *            The agreement standard element.
     */
    private void addAgreementStandardCommon(final AgreementStandard agreementStandard, final Element agreementStandardElement) {

        // The standard and its name are written again here, as attributes of the standard element,
        // separately from the copy on the agreement element.
        agreementStandardElement.addAttribute(ProfileConstant.AGREEMENT_STANDARD_OBJECT.getValue(), agreementStandard.getStandard());
        agreementStandardElement.addAttribute(ProfileConstant.AGREEMENT_STANDARD_NAME.getValue(), agreementStandard.getName());

        // The community element is always written, with empty text when no community is set. The
        // routing id below follows the same rule.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.COMMUNITY, agreementStandard.getCommunity() != null ? agreementStandard
                .getCommunity().getPartyName() : ""));

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.COMMUNITY_ROUTING_ID, agreementStandard.getCommunityRoutingId() != null ? agreementStandard.getCommunityRoutingId()
                .getId() : ""));
    }

    private void buildAgreementStandard(final AgreementStandard agreementStandard, final Element agreementStandardElement) {
        // The match is on the exact, case-sensitive standard string, so "HL7v2" must keep that
        // casing. If getStandard() returns null, the String switch throws a NullPointerException.
        switch (agreementStandard.getStandard()) {
            case "EDIFACT":
                exportEdifactAgreement(agreementStandard, agreementStandardElement);
                break;
            case "X12":
                exportX12Agreement(agreementStandard, agreementStandardElement);
                break;
            case "XML":
                exportXmlAgreement(agreementStandard, agreementStandardElement);
                break;
            case "INHOUSE":
                exportInHouseAgreement(agreementStandard, agreementStandardElement);
                break;
            case "IDOC":
                exportIdocAgreement(agreementStandard, agreementStandardElement);
                break;
            case "VDA":
                exportVdaAgreement(agreementStandard, agreementStandardElement);
                break;
            case "TRADACOMS":
                exportTradacomsAgreement(agreementStandard, agreementStandardElement);
                break;
            case "HL7v2":
                exportHL7Agreement(agreementStandard, agreementStandardElement);
                break;
            case "NACHA":
                exportNachaAgreement(agreementStandard, agreementStandardElement);
                break;
            default:
                // An unknown standard only logs a warning. The standard element still gets its
                // common, document and grouping parts, but no standard-specific fields.
                logger.warn("Unhandled agreement standard type " + "[" + agreementStandard.getStandard() + "]");
                break;
        }
    }

    private void exportEdifactAgreement(final AgreementStandard agreementStandard, final Element agreementStandardElement) {
        // The cast relies on an agreement whose standard is "EDIFACT" being an EdifactAgreement.
        // Any other class here throws a ClassCastException.
        EdifactAgreement edifactAgreement = (EdifactAgreement) agreementStandard;

        // Identification, outbound and inbound fields are added in this order, which sets the
        // order of the children in the exported XML.
        addEdifactAgreementIdentificationElements(edifactAgreement, agreementStandardElement);
        addEdifactAgreementOutboundElements(edifactAgreement, agreementStandardElement);
        addEdifactAgreementInboundElements(edifactAgreement, agreementStandardElement);
    }

    private void addEdifactAgreementIdentificationElements(final EdifactAgreement edifactAgreement, final Element agreementStandardElement) {

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_SENDER, String.valueOf(edifactAgreement.isUsePartnerIdSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_RECEIVER, String.valueOf(edifactAgreement.isUsePartnerIdReceiver())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_ID_CODE_QUALIFIER_SENDER, String.valueOf(edifactAgreement.isUseIdCodeQualifierSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_ID_CODE_QUALIFIER_RECEIVER, String.valueOf(edifactAgreement.isUseIdCodeQualifierReceiver())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_INTERNAL_ID_SENDER, String.valueOf(edifactAgreement.isUsePartnerIdInternalIdSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_INTERNAL_ID_RECEIVER, String.valueOf(edifactAgreement
                .isUsePartnerIdInternalIdReceiver())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_INTERNAL_SUB_ID_SENDER, String.valueOf(edifactAgreement
                .isUsePartnerIdInternalSubIdSender())));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_PARTNER_ID_INTERNAL_SUB_ID_RECEIVER, String.valueOf(edifactAgreement
                .isUsePartnerIdInternalSubIdReceiver())));
        // From here on, boolean flags are passed without String.valueOf, using a different
        // overload of createAgreementsElement from the flags above.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_VERSION, edifactAgreement.isUseSyntaxVersion()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.VERSION, edifactAgreement.getVersion()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.VERSION_GROUP, edifactAgreement.getVersionGroup()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_SYNTAX_IDENTIFIER, edifactAgreement.isUseSyntaxIdentifier()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.SYNTAX_IDENTIFIER, edifactAgreement.getSyntaxIdentifier()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_APP_REF, edifactAgreement.isUseApplicationReference()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.APP_REF, edifactAgreement.getAppRef()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_COMMUNICATIONS_AGREEMENT_ID, edifactAgreement.isUseCommunicationAgreementId()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.COMMUNICATIONS_AGREEMENT_ID, edifactAgreement.getCommunicationsAgreementId()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_TEST_INDICATOR, edifactAgreement.isUseTestIndicator()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.TEST_INDICATOR, edifactAgreement.getTestIndicator()));
    }

    private void addEdifactAgreementOutboundElements(final EdifactAgreement edifactAgreement, final Element agreementStandardElement) {

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.CONTROL_REFERENCE, edifactAgreement.getControlReference()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DOCUMENT_CONTROL_NUMBER, edifactAgreement.getDocumentControlNumber()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.USE_DEFAULT_SYNTAX, edifactAgreement.isUseDefaultSyntax()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.FORCE_GENERATION_UNA, edifactAgreement.isForceGenerateUNA()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.REQUEST_ACKS, edifactAgreement.isRequestAcks()));

        // The ack timeout element is present only when acks are requested. Importers must treat
        // its absence as "acks off".
        if (edifactAgreement.isRequestAcks()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.ACK_TIMEOUT, edifactAgreement.getAckTimeout()));
        }

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.ACCEPT_GROUPS, edifactAgreement.isAcceptgroups()));

        // The group timeout and timeout action are written only when groups are accepted.
        if (edifactAgreement.isAcceptgroups()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GROUP_TIMEOUT, edifactAgreement.getGroupTimeout()));
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GROUP_TIMEOUT_ACTION, (edifactAgreement.getGroupTimeoutAction())));
        }

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.MAX_NUMB_DOCS, edifactAgreement.getMaxNumbDocs()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.ENVELOPE_TIMEOUT, edifactAgreement.getEnvelopeTimeout()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.RECIPIENT_REF_PASSWORD, edifactAgreement.getRecipientRefPassword()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.RECIPIENT_REF_PASSWORD_QUALIFIER, edifactAgreement.getRecipientRefPasswordQualifier()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.PROCESSING_PRIORITY_CODE, edifactAgreement.getProcessingPriorityCode()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.SERVICE_CODE_DIR_NUMBER, edifactAgreement.getServiceCodeDirNumber()));
        // The character encoding is exported in its string form rather than its coded value.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.CHAR_ENCODING_CODED, edifactAgreement.getCharEncodingCodedAsString()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.COMPONENT_ELEMENT_SEPERATOR, edifactAgreement.getComponentElementSeperator()));

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.ELEMENT_SEPERATOR, edifactAgreement.getElementSeperator()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DECIMAL_MARK, edifactAgreement.getDecimalMark()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.RELEASE_CHAR, edifactAgreement.getReleaseChar()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.SEGMENT_SEPERATOR, edifactAgreement.getSegmentSeperator()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.REPEATING_ELEMENT_SEPERATOR, edifactAgreement.getRepeatingElementSeperator()));
    }

    private void addEdifactAgreementInboundElements(final EdifactAgreement edifactAgreement, final Element agreementStandardElement) {

        // The bypass flag goes on the standard element as an attribute rather than as a child
        // element, so its position among the children does not matter.
        agreementStandardElement.addAttribute(ProfileConstant.BYPASS_EDI_PROCESSING.getValue(), String.valueOf(edifactAgreement.isBypassEdiProcessing()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GENERATE_ACK_RULE, edifactAgreement.getGenerateAckRule()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GENERATE_ACK_TYPE, edifactAgreement.getGenerateAckType()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.NEXT_SEQ_INTERCHANGE_CONTROL, edifactAgreement.getNextInterchangeControl()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.NEXT_SEQ_GROUP_CONTORL, edifactAgreement.getNextGroupControl()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.REJECTION_RULE, edifactAgreement.getRejectionRule()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.CUSTOM_REJECTION_TYPES, edifactAgreement.getCustomRejectionTypes()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.SEQ_CONTROL_NUMBS, edifactAgreement.isSeqCheckControlNumbs()));
        agreementStandardElement
                .add(util.createAgreementsElement(ProfileConstant.SEQ_GROUP_CONTROL_NUMBS, edifactAgreement.isSeqCheckGroupControlNumbs()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.GROUP_ACTION, edifactAgreement.getGroupingAction()));

        // The out-of-sequence action is written when either the interchange or the group sequence
        // check is on, and omitted when both are off.
        if (edifactAgreement.isSeqCheckControlNumbs() || edifactAgreement.isSeqCheckGroupControlNumbs()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.OUT_OF_SEQUENCE_ACTION, edifactAgreement.getOutOfSeqAction()));
        }

        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DUPE_CONTROL_NUMBS, edifactAgreement.isDupCheckControlNumbs()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DUPE_GROUP_CONTROL_NUMBS, edifactAgreement.isDupCheckGroupControlNumbs()));

        // The duplicate action is written when either duplicate check is on, and omitted when both
        // are off.
        if (edifactAgreement.isDupCheckControlNumbs() || edifactAgreement.isDupCheckGroupControlNumbs()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.DUP_ACTION, edifactAgreement.getDupAction()));
        }

        // The document service element is left out entirely when no service is set. This differs
        // from the two elements below, which are always present and hold empty text when unset.
        if (null != edifactAgreement.getDocumentService()) {
            agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.MESSAGING_DOCUMENT_SERVICE_FOR_ACK_PROC, edifactAgreement.getDocumentService()
                    .getName()));
        }

        // If no outbound agreement is set for ack enveloping, the element holds empty text instead
        // of being omitted.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_OB_AGREEMENT,
                        edifactAgreement.getOutboundAgreementForAckEnvelope() != null ? edifactAgreement.getOutboundAgreementForAckEnvelope().getName() : ""));

        // The delivery exchange is identified by its friendly name. If none is set, the text is
        // empty.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.AGREEMENT_ACKNOWLEDGEMENT_ENVELOPING_DELIV_EXCHANGE,
                edifactAgreement.getAckDeliveryExchange() != null ? edifactAgreement.getAckDeliveryExchange().getFriendlyName() : ""));

        addTransportReceiverElements(edifactAgreement, agreementStandardElement);
    }

    private void addTransportReceiverElements(final EdifactAgreement edifact, final Element agreementStandardElement) {
        // The override flag is always written. The transport receiver and routing id elements
        // follow only when the flag is true.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.OVERRIDE_TRANSPORT_RECEIVER, String.valueOf(edifact.isOverrideAckTransportReceiver())));

        if (!edifact.isOverrideAckTransportReceiver()) {
            return;
        }

        // If override is on but no receiver or routing id is set, the element is still written
        // with empty text.
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.TRANSPORT_RECEIVER,
                edifact.getAckTransportReceiver() == null ? "" : edifact.getAckTransportReceiver().getPartyName()));
        agreementStandardElement.add(util.createAgreementsElement(ProfileConstant.TRANSPORT_RECEIVER_ROUTING_ID,
                edifact.getAckTransportReceiverRoutingId() == null ? "" : edifact.getAckTransportReceiverRoutingId().getId()));
    }

    private void exportHL7Agreement(final AgreementStandard agreementStandard, final Element agreementStandardElement) {
        // The cast relies on an agreement whose standard is "HL7v2" being an HL7Agreement.
        HL7Agreement hl7Agreement = (HL7Agreement) agreementStandard;

        // HL7 follows the same identification, outbound, inbound order as EDIFACT.
        addHL7AgreementIdentificationElements(hl7Agreement, agreementStandardElement);
        addHL7AgreementOutboundElements(hl7Agreement, agreementStandardElement);
        addHL7AgreementInboundElements(hl7Agreement, agreementStandardElement);
    }
}
